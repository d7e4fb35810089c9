/*
 * Stand-in for the push servers the app registers with (none can be reached here), on a
 * LocalServer. The generic push server takes registrations at /push/register and answers the
 * feedback URL; it takes feedback at /push/feedback. The DMS console answers service info at
 * /dms/info: the registration and feedback URLs, the device id it makes and keeps for the app id
 * that asks, and the device attributes set on it; it takes registrations at /dms/register and
 * feedback at /dms/feedback. Every request is kept in the server's bodies(path).
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushServer {
    private final Map<String, String> deviceIds = new ConcurrentHashMap<String, String>();
    private volatile JSONArray deviceAttributes = new JSONArray();

    public PushServer(final LocalServer server) {
        server.handle("/push/register", exchange -> LocalServer.sendJson(exchange, 200,
                json("feedback-url", server.url() + "/push/feedback")));
        server.handle("/push/feedback", exchange -> LocalServer.sendJson(exchange, 200, new JSONObject()));
        server.handle("/dms/info", exchange -> {
            try {
                String appId = LocalServer.readJson(exchange).getString("appId");
                JSONObject info = json("code", "200");
                info.put("registrationUrl", server.url() + "/dms/register");
                info.put("feedbackUrl", server.url() + "/dms/feedback");
                info.put("deviceId", deviceIds.computeIfAbsent(appId, id -> UUID.randomUUID().toString()));
                info.put("deviceAttrList", deviceAttributes.toString());
                LocalServer.sendJson(exchange, 200, info);
            } catch (JSONException e) {
                LocalServer.sendJson(exchange, 400, json("code", "400"));
            }
        });
        server.handle("/dms/register", exchange -> LocalServer.sendJson(exchange, 200, json("code", "200")));
        server.handle("/dms/feedback", exchange -> LocalServer.sendJson(exchange, 200, json("code", "200")));
    }

    /** The device attributes the console answers from now on. */
    public void setDeviceAttributes(JSONArray attributes) {
        deviceAttributes = attributes;
    }

    /** The device id the console gave this app id, or null before it asked. */
    public String deviceId(String appId) {
        return deviceIds.get(appId);
    }

    private static JSONObject json(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
