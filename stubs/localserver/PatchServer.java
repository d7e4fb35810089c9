/*
 * Stand-in for the app update server and the resource patch server (none can be reached here), on
 * a LocalServer. It holds the app's latest version and the patch archives, each with its patch
 * version, that a test or run gives it. /apppatch answers the latest version together with what
 * the app sent; /apppatch/broken answers HTTP 500. /patch/info answers, for the appVersion and
 * patchVersion the app sends, the held patches newer than that patch version, each downloadable
 * from /file/patch<version>.zip.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentSkipListSet;

public final class PatchServer {
    private final LocalServer server;
    private volatile String latestVersion = "";
    private final ConcurrentSkipListSet<String> patchVersions = new ConcurrentSkipListSet<String>(PatchServer::compareVersions);

    public PatchServer(final LocalServer server) {
        this.server = server;
        server.handle("/apppatch", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/broken")) {
                LocalServer.send(exchange, 500, "text/plain", new byte[0]);
                return;
            }
            try {
                JSONObject answer = new JSONObject().put("latestVersion", latestVersion).put("request", LocalServer.readJson(exchange));
                LocalServer.sendJson(exchange, 200, answer);
            } catch (JSONException e) {
                LocalServer.send(exchange, 400, "text/plain", new byte[0]);
            }
        });
        server.handle("/patch/info", exchange -> {
            try {
                JSONObject request = LocalServer.readJson(exchange);
                JSONArray list = new JSONArray();
                for (String version : patchVersions.tailSet(request.optString("patchVersion", "0"), false)) {
                    list.put(new JSONObject().put("patchUrl", server.url() + "/file/patch" + version + ".zip").put("patchVersion", version));
                }
                JSONObject appPatch = new JSONObject().put("patchCount", String.valueOf(list.length()))
                        .put("appVersion", request.optString("appVersion")).put("patchInformation", list);
                LocalServer.sendJson(exchange, 200, new JSONObject().put("body", new JSONObject().put("appPatch", appPatch)));
            } catch (JSONException e) {
                LocalServer.send(exchange, 400, "text/plain", new byte[0]);
            }
        });
    }

    /** The app version /apppatch answers as the latest. */
    public void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** Holds a patch archive of this patch version, served as /file/patch<version>.zip. */
    public void addPatch(String version, byte[] archive) {
        patchVersions.add(version);
        server.addFile("patch" + version + ".zip", archive);
    }

    /** Compares dotted version numbers part by part, so "10" comes after "9". */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
