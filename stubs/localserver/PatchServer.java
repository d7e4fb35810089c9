/*
 * Stand-in for the app update server and the resource patch server (none can be reached here), on
 * a LocalServer. /apppatch answers the app's latest version together with what the app sent;
 * /apppatch/broken answers HTTP 500. /patch/info?count=N answers N patches, each downloadable from
 * /file/patchI.zip, which addPatches puts there.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class PatchServer {

    private PatchServer() {
    }

    public static void attach(final LocalServer server) {
        server.handle("/apppatch", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/broken")) {
                LocalServer.send(exchange, 500, "text/plain", new byte[0]);
                return;
            }
            try {
                JSONObject answer = new JSONObject().put("latestVersion", "2.0")
                        .put("request", new JSONObject(new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8)));
                LocalServer.sendJson(exchange, 200, answer);
            } catch (JSONException e) {
                LocalServer.send(exchange, 400, "text/plain", new byte[0]);
            }
        });
        server.handle("/patch/info", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int count = query != null && query.startsWith("count=") ? Integer.parseInt(query.substring(6)) : 1;
            try {
                JSONArray patches = new JSONArray();
                for (int i = 0; i < count; i++) {
                    patches.put(new JSONObject().put("patchUrl", server.url() + "/file/patch" + i + ".zip").put("patchVersion", String.valueOf(i + 1)));
                }
                JSONObject appPatch = new JSONObject().put("patchCount", String.valueOf(count)).put("appVersion", "1.0").put("patchInformation", patches);
                LocalServer.sendJson(exchange, 200, new JSONObject().put("body", new JSONObject().put("appPatch", appPatch)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Serves the given patch archives as /file/patch0.zip, /file/patch1.zip, ... */
    public static void addPatches(LocalServer server, byte[]... archives) {
        for (int i = 0; i < archives.length; i++) {
            server.addFile("patch" + i + ".zip", archives[i]);
        }
    }
}
