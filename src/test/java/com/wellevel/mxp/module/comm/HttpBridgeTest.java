/*
 * Tests the HTTP plugins through the Cordova bridge against a LocalServer. Each test gets a fresh
 * server and an activity started with storage. http() puts the options object third, after two
 * empty strings, calls a BHttpManager action and returns the callback JavaScript, which result()
 * parses. The tests cover echoed requests, downloads and their file names, uploads, cookies kept
 * as sessions, cancels, an unreachable host, and reuse of the native MHttpManager.
 */
package com.wellevel.mxp.module.comm;

import static com.solvador.AppTestSupport.startWithStorage;
import static com.solvador.AppTestSupport.waitFor;
import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.solvador.AppTestSupport;
import com.solvador.command.MxpBaseProperties;
import com.wellevel.gmms.__Template__;
import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.KeyValuePair;
import com.wellevel.mxp.module.comm.http.MHttpManager;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {
    private LocalServer server;
    private __Template__ activity;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        activity = startWithStorage();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String http(String action, String options) throws Exception {
        // The tests read the result right away, so call evidently returns only after the callback
        // JavaScript is evaluated, even for asynchronous actions.
        return call(activity, "BHttpManager", action, "[\"\",\"\"," + options + "]");
    }

    @Test
    public void aPostsJsonBodyComesBackInTheResponse() throws Exception {
        // bodyData is escaped twice, once for Java and once for JSON, so the server receives
        // {"a":1}; the echo reports header names in lowercase, such as "x-test".
        String js = http("requestAsynchronous", "{\"reqMethod\":\"POST\",\"reqUrl\":\"" + server.url() + "/echo\",\"reqHeaderValues\":{\"X-Test\":\"1\"},\"bodyData\":\"{\\\"a\\\":1}\"}");

        JSONObject echo = result(js).getJSONObject("message").getJSONObject("response");
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"a\":1}", echo.getString("body"));
        assertEquals("1", echo.getJSONObject("headers").getString("x-test"));
    }

    @Test
    public void theSecondHttpPluginDownloadsAfterItsStoragePrompt() throws Exception {
        // "always" forces the storage prompt. exec returns without waiting, so the file is still
        // missing until the granted result for request code 119917 is delivered.
        MxpBaseProperties.storageRequestUserPermission = "always";
        server.addFile("second.txt", "second".getBytes(StandardCharsets.UTF_8));
        File file = new File(activity.getFilesDir(), "second.txt");

        AppTestSupport.exec(activity, "BOkHttpManager", "requestAsynchronous", "[\"\",\"\",{\"reqMethod\":\"GET\",\"reqUrl\":\"" + server.url() + "/file/second.txt\",\"downLoadFilePath\":\"" + file.getParent() + "\",\"downLoadFileName\":\"\"}]");
        assertTrue(!file.exists());
        activity.onRequestPermissionsResult(119917, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The download runs only after the grant; waiting for a success callback means the file
        // has been written.
        waitFor(300, () -> shadowOf(activity.getAppView()).getLastEvaluatedJavascript().startsWith("cordova.callbackSuccess("));

        assertEquals("second", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aSynchronousRequestIsSentOnce() throws Exception {
        // A single hit on /echo shows the synchronous request went out once, and the echo reports
        // its query as "q=1".
        String js = http("requestSynchronous", "{\"reqMethod\":\"GET\",\"reqUrl\":\"" + server.url() + "/echo?q=1\"}");

        assertEquals("q=1", result(js).getJSONObject("message").getString("query"));
        assertEquals(1, server.hits("/echo"));
    }

    @Test
    public void aDownloadLandsUnderTheServersFileName() throws Exception {
        server.addFile("report.txt", "downloaded".getBytes(StandardCharsets.UTF_8));
        File dir = activity.getFilesDir();

        // An empty downLoadFileName makes the file take the server's name, report.txt, inside the
        // given folder.
        String js = http("requestAsynchronous", "{\"reqMethod\":\"GET\",\"reqUrl\":\"" + server.url() + "/file/report.txt\",\"downLoadFilePath\":\"" + dir + "\",\"downLoadFileName\":\"\"}");

        assertTrue(js.startsWith("cordova.callbackSuccess("));
        assertEquals("downloaded", new String(Files.readAllBytes(new File(dir, "report.txt").toPath()), StandardCharsets.UTF_8));

        // a name with folders in it lands in the chosen folder, by either request
        server.handle("/named", exchange -> {
            // The server proposes "../" plus the query as the file name, and the query is the
            // action's name; the file must land in down under that bare name, not one level up in
            // dir.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"../" + exchange.getRequestURI().getQuery() + "\"");
            LocalServer.send(exchange, 200, "text/plain", "kept".getBytes(StandardCharsets.UTF_8));
        });
        File down = new File(dir, "down");
        down.mkdirs();
        // Both the synchronous and the asynchronous action must strip the folders from the name.
        for (String action : new String[] {"requestSynchronous", "requestAsynchronous"}) {
            http(action, "{\"reqMethod\":\"GET\",\"reqUrl\":\"" + server.url() + "/named?" + action + "\",\"downLoadFilePath\":\"" + down + "\",\"downLoadFileName\":\"\"}");
            assertTrue(new File(down, action).exists());
            assertTrue(!new File(dir, action).exists());
        }
    }

    @Test
    public void anUploadReachesTheServerWithItsFieldAndFile() throws Exception {
        File dir = activity.getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "up.txt"))) {
            out.write("file content".getBytes(StandardCharsets.UTF_8));
        }

        // Each upLoadFiles entry gives the folder, the file name, the form key "doc" and the MIME
        // type; upLoadValues become plain form fields, which the server echoes back under fields
        // and files.
        String js = http("requestAsynchronous", "{\"reqMethod\":\"POST\",\"reqUrl\":\"" + server.url() + "/upload\",\"upLoadFiles\":[{\"path\":\"" + dir + "\",\"name\":\"up.txt\",\"key\":\"doc\",\"mimeType\":\"text/plain\"}],\"upLoadValues\":{\"title\":\"hello\"}}");

        JSONObject upload = result(js).getJSONObject("message").getJSONObject("response");
        assertEquals("hello", upload.getJSONObject("fields").getString("title"));
        assertEquals("up.txt", upload.getJSONObject("files").getJSONObject("doc").getString("filename"));
        assertEquals("file content", upload.getJSONObject("files").getJSONObject("doc").getString("content"));
    }

    @Test
    public void aCookieSetByOneRequestIsSentOnTheNextAndKeptAsSession() throws Exception {
        http("requestAsynchronous", "{\"reqMethod\":\"GET\",\"reqUrl\":\"" + server.url() + "/cookie?sid=abc\"}");
        String js = http("requestAsynchronous", "{\"reqMethod\":\"GET\",\"reqUrl\":\"" + server.url() + "/echo\"}");

        assertEquals("sid=abc", result(js).getJSONObject("message").getJSONObject("response").getJSONObject("headers").getString("cookie"));
        assertEquals("abc", result(call(activity, "BHttpManager", "getSession", "[\"127.0.0.1\"]")).getJSONObject("message").getString("sid"));
        assertTrue(call(activity, "BHttpManager", "deleteSession", "[\"127.0.0.1\"]").startsWith("cordova.callbackSuccess("));
        assertEquals(0, result(call(activity, "BHttpManager", "getSession", "[\"127.0.0.1\"]")).getJSONObject("message").length());
    }

    @Test
    public void cancelStopsASlowRequestWithCode5() throws Exception {
        // bridge.exec returns at once with "slow" as the callback id; the 300 ms sleep leaves the
        // 3000 ms request in flight when requestCommCancel names its reqUniqueId.
        org.apache.cordova.CordovaBridge bridge = (org.apache.cordova.CordovaBridge) shadowOf(activity.getAppView()).getJavascriptInterface(org.apache.cordova.CordovaBridge.NAME);
        bridge.exec("BHttpManager", "requestAsynchronous", "slow", "[\"\",\"\",{\"reqMethod\":\"GET\",\"reqUrl\":\"" + server.url() + "/slow?ms=3000\",\"reqUniqueId\":\"r1\"}]");
        Thread.sleep(300);

        assertTrue(http("requestCommCancel", "{\"reqUniqueId\":\"r1\"}").startsWith("cordova.callbackSuccess("));
        // String.valueOf covers the time before any JavaScript has been evaluated, when the last
        // script is null.
        waitFor(200, () -> String.valueOf(shadowOf(activity.getAppView()).getLastEvaluatedJavascript()).contains("\"slow\""));
        String js = shadowOf(activity.getAppView()).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("cordova.callbackError(\"slow\""));
        // A cancel ends in the error callback with responseCode 5.
        assertEquals(5, result(js).getJSONObject("message").getInt("responseCode"));
    }

    @Test
    public void cancelWhileTheBodyIsReadEndsTheRequestActionInTheErrorCallback() throws Exception {
        server.handle("/trickle", exchange -> {
            // A response length of 0 makes the HTTP server send the body chunked, with no set
            // length; "first" is flushed, then the handler sleeps 1.5 s before "second".
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("first".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write("second".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        // exec returns the callback id, which is used later to pick out this request's callback;
        // the cancel at about 500 ms lands while the body is still being read.
        String id = AppTestSupport.exec(activity, "BHttpManager", "request", "[\"\",\"\",{\"reqMethod\":\"GET\",\"reqUrl\":\"" + server.url() + "/trickle\",\"reqUniqueId\":\"r2\"}]");
        Thread.sleep(500);

        http("requestCommCancel", "{\"reqUniqueId\":\"r2\"}");
        waitFor(300, () -> String.valueOf(shadowOf(activity.getAppView()).getLastEvaluatedJavascript()).contains("\"" + id + "\""));
        String js = shadowOf(activity.getAppView()).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("cordova.callbackError("));
        // The cancelled request reports an error with no "body" key, so the part already read is
        // not handed to the page.
        assertTrue(!result(js).getJSONObject("message").has("body"));
    }

    @Test
    public void anUnreachableHostEndsInTheErrorCallback() throws Exception {
        // Nothing is expected to listen on loopback port 1, so the request fails; the error
        // message still carries a responseCode.
        String js = http("requestAsynchronous", "{\"reqMethod\":\"GET\",\"reqUrl\":\"http://127.0.0.1:1/none\"}");

        assertTrue(js.startsWith("cordova.callbackError("));
        assertTrue(result(js).getJSONObject("message").has("responseCode"));
    }

    @Test
    public void theNativeClientCanSendTwiceFromOneInstance() throws Exception {
        // Success and failure maps go into one list, so the loop below only counts answers and the
        // assertions tell which kind came back.
        final ArrayList<HashMap<?, ?>> results = new ArrayList<HashMap<?, ?>>();
        KeyValuePair.RequestListener listener = new KeyValuePair.RequestListener() {
            public void requestFailed(HashMap<?, ?> map) { results.add(map); }
            public void requestSuccessed(HashMap<?, ?> map) { results.add(map); }
            public void requestReceiveDataSize(HashMap<?, ?> map, int cur, int total, int code) { }
            public void requestSendDataSize(HashMap<?, ?> map, int cur, int total, int code) { }
        };
        // The same instance runs twice; for the nth run the inner loop waits up to 300 × 10 ms for
        // the nth answer, idling the main looper where the listener is called.
        MHttpManager http = new MHttpManager(new CallBackManager());
        http.setRequestMethod("GET");
        http.setRequestURL(server.url() + "/echo");
        for (int n = 1; n <= 2; n++) {
            http.execute(listener);
            for (int i = 0; i < 300 && results.size() < n; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        assertEquals(200, results.get(0).get("responseCode"));
        assertEquals(200, results.get(1).get("responseCode"));
    }
}
