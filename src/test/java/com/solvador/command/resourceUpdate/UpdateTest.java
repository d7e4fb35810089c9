/*
 * Runs the app update and resource patch commands against a LocalServer, with PatchServer holding
 * the latest app version and the patches the server answers with. setUp creates both plus an
 * activity with storage before each test, and tearDown stops the server. Each test points the
 * static MxpBaseProperties URL or flag at what it needs. The cases are the patch info request, the
 * patch list compared with the stored current patch version, a downloaded patch ending in the
 * decrypt error, the disabled-patching answer, and decrypting a resource whose bytes cannot be
 * decrypted.
 */
package com.solvador.command.resourceUpdate;

import static com.solvador.AppTestSupport.startWithStorage;
import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.solvador.command.MxpAppViewDelegator;
import com.solvador.command.MxpBaseProperties;
import com.solvador.util.PrefManager;
import com.wellevel.gmms.__Template__;

import localserver.LocalServer;
import localserver.PatchServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * One server per test, stopped in tearDown; its url() is the base of every request URL here.
     */
    private LocalServer server;
    /**
     * Wraps server, registering the patch routes and the data they answer with.
     */
    private PatchServer patchServer;
    private __Template__ activity;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        patchServer = new PatchServer(server);
        activity = startWithStorage();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theAppUpdateCheckAnswersTheServersJsonOrItsErrorCode() throws Exception {
        patchServer.setLatestVersion("2.0");
        // appPatchServerUrl is static, so it is set before the call and read by the plugin when
        // the command runs.
        MxpBaseProperties.appPatchServerUrl = server.url() + "/apppatch";
        JSONObject answer = result(call(activity, "BAppUpdate", "retrievePatchInfo", "[{\"bodyData\":\"x\"}]")).getJSONObject("message");
        assertEquals("2.0", answer.getString("latestVersion"));
        // The answer also echoes the request the plugin sent, including its appId.
        assertEquals("com.wellevel.gmms", answer.getJSONObject("request").getString("appId"));

        // The broken route fails the request; the test expects its HTTP status 500 in the error
        // payload's responseCode.
        MxpBaseProperties.appPatchServerUrl = server.url() + "/apppatch/broken";
        String js = call(activity, "BAppUpdate", "retrievePatchInfo", "[{}]");
        assertTrue(js.startsWith("cordova.callbackError("));
        assertEquals(500, result(js).getJSONObject("message").getInt("responseCode"));
    }

    @Test
    public void thePatchListHoldsThePatchesNewerThanTheAppsElse201() throws Exception {
        patchServer.addPatch("1", new byte[] {1});
        patchServer.addPatch("2", new byte[] {2});
        String request = "[{\"reqUrl\":\"" + server.url() + "/patch/info\"}]";

        // Both served patches are counted while no current patch version is stored.
        JSONObject list = result(call(activity, "ResourceUpdate", "retrievePatchList", request)).getJSONObject("message");
        assertEquals("2", list.getJSONObject("body").getJSONObject("appPatch").getString("patchCount"));

        // With 2 stored as the current patch version nothing is newer, so the same request answers
        // code 201 instead of a list.
        PrefManager.getInstance(activity).putString(PrefManager.PatchKey.currentPatchVersion.name(), "2");
        String none = call(activity, "ResourceUpdate", "retrievePatchList", request);
        assertEquals(201, result(none).getJSONObject("message").getInt("code"));
    }

    @Test
    public void aPatchIsDownloadedWithProgressAndEndsInTheDecryptError() throws Exception {
        patchServer.addPatch("2", "encrypted patch".getBytes(StandardCharsets.UTF_8));
        // A single patch entry for version 2 pointing at the served zip.
        String options = "{\"patchCount\":\"1\",\"appVersion\":\"1.0\",\"patchInformation\":[{\"patchUrl\":\"" + server.url() + "/file/patch2.zip\",\"patchVersion\":\"2\"}]}";

        // The first argument names a progress callback; the final answer is what call returns.
        String js = call(activity, "ResourceUpdate", "executePatch", "[\"onPatch\"," + options + "]");

        assertTrue(js.startsWith("cordova.callbackError("));
        assertEquals(301, result(js).getJSONObject("message").getInt("code"));
        // Exactly one download request shows the error comes after the patch was fetched, not
        // before.
        assertEquals(1, server.hits("/file/patch2.zip"));
    }

    @Test
    public void withoutResourcePatchingEveryCallAnswers600() throws Exception {
        // With useResourcePatch off, executeAutoPatch answers code 600.
        MxpBaseProperties.useResourcePatch = false;

        String js = call(activity, "ResourceUpdate", "executeAutoPatch", "[]");

        assertEquals(600, result(js).getJSONObject("message").getInt("code"));
    }

    @Test
    public void anEncryptedResourceEndsInTheDecryptErrorPath() throws Exception {
        File script = new File(activity.getFilesDir(), "www/secret.js");
        try (FileOutputStream out = new FileOutputStream(script)) {
            out.write(new byte[] {1, 2, 3});
        }

        // Bytes that cannot be decrypted come back as an empty string rather than as an exception.
        String text = ((MxpAppViewDelegator) activity.getMxpBaseDelegator()).decryptResource("file:///index.html", "www/secret.js");

        assertEquals("", text);
    }
}
