/*
 * Stand-in for the report server (none can be reached here), on a LocalServer: /reportable.rest
 * answers the level at which the app is to report ("ERROR" unless answer(...) set another, or
 * "false" for none), and /report.rest takes the reports. Both keep what they receive in the
 * server's bodies(path).
 */
package localserver;

import java.nio.charset.StandardCharsets;

public final class ReportServer {
    private volatile String answer = "ERROR";

    public ReportServer(LocalServer server) {
        server.handle("/reportable.rest", exchange -> LocalServer.send(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8)));
        server.handle("/report.rest", exchange -> LocalServer.send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8)));
    }

    /** What /reportable.rest answers from now on. */
    public void answer(String level) {
        answer = level;
    }
}
