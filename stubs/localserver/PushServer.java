/*
 * Stand-in for the push servers the app registers with (none can be reached here), on a
 * LocalServer. The generic push server takes registrations at /push/register and answers the
 * feedback URL; it takes feedback at /push/feedback. The DMS console answers service info at
 * /dms/info (registration and feedback URLs, the device's server id, the device attributes) and
 * takes registrations at /dms/register and feedback at /dms/feedback. Every request is kept in the
 * server's bodies(path).
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushServer {

    private PushServer() {
    }

    public static void attach(final LocalServer server) {
        server.handle("/push/register", exchange -> LocalServer.sendJson(exchange, 200,
                json("feedback-url", server.url() + "/push/feedback")));
        server.handle("/push/feedback", exchange -> LocalServer.sendJson(exchange, 200, new JSONObject()));
        server.handle("/dms/info", exchange -> {
            JSONObject info = json("code", "200");
            try {
                info.put("registrationUrl", server.url() + "/dms/register");
                info.put("feedbackUrl", server.url() + "/dms/feedback");
                info.put("deviceId", "dms-device-1");
                info.put("deviceAttrList", new JSONArray().put("model").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            LocalServer.sendJson(exchange, 200, info);
        });
        server.handle("/dms/register", exchange -> LocalServer.sendJson(exchange, 200, json("code", "200")));
        server.handle("/dms/feedback", exchange -> LocalServer.sendJson(exchange, 200, json("code", "200")));
    }

    private static JSONObject json(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
