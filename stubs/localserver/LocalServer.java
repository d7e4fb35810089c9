/*
 * Stand-in for the servers the app talks to (none can be reached here): one small HTTP server on
 * 127.0.0.1, started by the tests and the README's runs. It answers:
 *   /echo      the request's method, path, query, headers and body as JSON (and sets no cookie)
 *   /cookie    sets the cookie named in the query (name=value) and echoes like /echo
 *   /file/N    the bytes of the file added under N, as an attachment named N
 *   /upload    a multipart/form-data request's fields and files as JSON
 *   /slow      like /echo, after the query's ms milliseconds
 * Other paths can be added with handle(path, handler); hits(path) counts the requests of a path
 * and bodies(path) keeps their bodies.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class LocalServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    private final Map<String, List<String>> bodies = new ConcurrentHashMap<String, List<String>>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        handle("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendJson(exchange, 200, describe(exchange, readBody(exchange)));
            }
        });
        handle("/cookie", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Set-Cookie", exchange.getRequestURI().getQuery() + "; Path=/");
                sendJson(exchange, 200, describe(exchange, readBody(exchange)));
            }
        });
        handle("/file/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/file/".length());
                byte[] data = files.get(name);
                if (data == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
                send(exchange, 200, "application/octet-stream", data);
            }
        });
        handle("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendJson(exchange, 200, multipart(exchange.getRequestHeaders().getFirst("Content-Type"), readBody(exchange)));
            }
        });
        handle("/slow", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                try {
                    Thread.sleep(query != null && query.startsWith("ms=") ? Long.parseLong(query.substring(3)) : 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                sendJson(exchange, 200, describe(exchange, readBody(exchange)));
            }
        });
        server.start();
    }

    public void handle(String path, final HttpHandler handler) {
        server.createContext(path, exchange -> {
            String requestPath = exchange.getRequestURI().getPath();
            hits.merge(requestPath, 1, Integer::sum);
            byte[] body = readBody(exchange);
            bodies.computeIfAbsent(requestPath, k -> new java.util.concurrent.CopyOnWriteArrayList<String>()).add(new String(body, StandardCharsets.UTF_8));
            exchange.setStreams(new java.io.ByteArrayInputStream(body), null);
            handler.handle(exchange);
        });
    }

    /** How many requests came for this path. */
    public int hits(String path) {
        Integer count = hits.get(path);
        return count == null ? 0 : count;
    }

    /** The bodies of the requests that came for this path, in order. */
    public List<String> bodies(String path) {
        List<String> list = bodies.get(path);
        return list == null ? new java.util.ArrayList<String>() : list;
    }

    /** Serves these bytes at /file/name. */
    public void addFile(String name, byte[] data) {
        files.put(name, data);
    }

    /** The base URL, such as http://127.0.0.1:40000. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The request's body read as a JSON object. */
    public static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject describe(HttpExchange exchange, byte[] body) {
        JSONObject json = new JSONObject();
        try {
            json.put("method", exchange.getRequestMethod());
            json.put("path", exchange.getRequestURI().getPath());
            json.put("query", exchange.getRequestURI().getQuery());
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), String.join(", ", header.getValue()));
            }
            json.put("headers", headers);
            json.put("body", new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** The fields ({name: value}) and files ({name: {filename, content}}) of a multipart body. */
    private static JSONObject multipart(String contentType, byte[] body) {
        JSONObject fields = new JSONObject();
        JSONObject fileParts = new JSONObject();
        try {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String head = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (fileName != null) {
                    fileParts.put(name, new JSONObject().put("filename", fileName).put("content", value));
                } else if (name != null) {
                    fields.put(name, value);
                }
            }
            return new JSONObject().put("fields", fields).put("files", fileParts);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
