/*
 * Checks MSecurity's local encryption of strings and files under several cipher and mode ids, its
 * session key exchange with a KeyServer on a LocalServer, and the ByteHexUtil and CryptoHelper
 * helpers. Each test builds its own MSecurity. Local encryption returns the data along with a key,
 * and decryption needs only that key and the data. Session encryption only works after
 * sendSecureRequest has agreed a key with the server.
 */
package com.wellevel.mxp.module.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.wellevel.mxp.module.bytes.ByteHexUtil;
import com.wellevel.mxp.module.comm.engine.operation.CryptoHelper;

import localserver.KeyServer;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    private MSecurity security(String cipher, String mode) {
        // Passes only the cipher and mode ids; the last two nulls are the public-key and session
        // URLs, which only the key-exchange test fills in.
        return new MSecurity(context, cipher, mode, null, null, null, null, null, null);
    }

    @Test
    public void localDataRoundTripsAndASecondInstanceDecryptsIt() {
        MSecurity first = security(null, null);
        assertTrue(first.initLocalObject(null));
        MCryptoData encrypted = first.encryptLocalData("비밀 secret");
        // The encrypted bytes travel as hex, as decryptLocalData takes them.
        String hex = ByteHexUtil.bytesToHex(encrypted.data);

        // A second instance that never ran initLocalObject decrypts the data, so the returned key
        // and the hex are all it needs.
        MCryptoData decrypted = security(null, null).decryptLocalData(hex, encrypted.key);

        assertTrue(decrypted.result);
        assertEquals("비밀 secret", new String(decrypted.data));
    }

    @Test
    public void aesCbcAndSeedRoundTrip() throws Exception {
        // Each pair is a cipher id and a mode id: AES with CBC, and SEED with ECB.
        for (String[] algorithm : new String[][] {{"CIPHER_ID_AES", "MODE_ID_CBC"}, {"CIPHER_ID_SEED", "MODE_ID_ECB"}}) {
            MSecurity security = security(algorithm[0], algorithm[1]);
            security.initLocalObject("seed words");
            // Both strings are encrypted under one key, with one hex string per input in datas, in
            // order.
            MCryptoData encrypted = security.encryptStrings(new String[] {"one", "two"});

            String[] hexes = {encrypted.datas.getString(0), encrypted.datas.getString(1)};
            MCryptoData decrypted = security.decryptStrings(hexes, encrypted.key);

            assertEquals("[\"one\",\"two\"]", decrypted.datas.toString());
        }
    }

    @Test
    public void aFileOfThreeAndAHalfChunksRoundTrips() throws Exception {
        MSecurity security = security(null, "MODE_ID_CBC");
        security.initLocalObject(null);
        // 3 × 1024 + 512 bytes, so encryption has to handle a final partial chunk; a fixed Random
        // seed gives the same bytes on every run.
        byte[] original = new byte[1024 * 3 + 512];
        new Random(7).nextBytes(original);
        File plain = new File(context.getFilesDir(), "plain.bin");
        File encrypted = new File(context.getFilesDir(), "plain.enc");
        File restored = new File(context.getFilesDir(), "plain.out");
        Files.write(plain.toPath(), original);

        MCryptoData result = security.encryptFile(plain.getPath(), encrypted.getPath());
        security.decryptFile(encrypted.getPath(), restored.getPath(), result.key);

        assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void aFileOfWholeChunksRoundTrips() throws Exception {
        MSecurity security = security(null, null);
        security.initLocalObject(null);
        // 2048 = 2 × 1024, so no partial chunk is left over, unlike the previous test.
        byte[] original = new byte[2048];
        new Random(3).nextBytes(original);
        File plain = new File(context.getFilesDir(), "whole.bin");
        File encrypted = new File(context.getFilesDir(), "whole.enc");
        File restored = new File(context.getFilesDir(), "whole.out");
        Files.write(plain.toPath(), original);

        MCryptoData result = security.encryptFile(plain.getPath(), encrypted.getPath());
        // decryptFile needs only the key that encryptFile returned.
        security.decryptFile(encrypted.getPath(), restored.getPath(), result.key);

        assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void beforeAKeyExchangeEncryptingWithTheSessionKeyGivesNothing() {
        // Without sendSecureRequest there is no session key, and encryptWithSessionKey gives an
        // empty string instead of throwing.
        assertEquals("", security(null, null).encryptWithSessionKey("hello"));
    }

    @Test
    public void theServerHoldsTheSessionKeyAfterTheSecureRequest() throws Exception {
        LocalServer server = new LocalServer();
        KeyServer keyServer = new KeyServer(server);
        try {
            MSecurity security = new MSecurity(context, null, null, null, null, null, null,
                    server.url() + "/security/publickey?json", server.url() + "/security/session");

            // True once the session key has been agreed with KeyServer.
            assertTrue(security.sendSecureRequest(null, null));

            assertEquals("hello", keyServer.decrypt(security.encryptWithSessionKey("hello")));
            assertEquals("from the server", security.decryptWithSessionKey(keyServer.encrypt("from the server")));
            // An instance that never exchanged keys gets null when it decrypts, unlike encrypting,
            // which gives "" as shown above.
            assertNull(security(null, null).decryptWithSessionKey(keyServer.encrypt("x")));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void hexAndTextHelpersRoundTrip() throws Exception {
        // 0, 15 and -1 cover the zero, single-digit and high-bit byte cases of the hex conversion.
        assertArrayEquals(new byte[] {0, 15, -1}, ByteHexUtil.hexToBytes(ByteHexUtil.bytesToHex(new byte[] {0, 15, -1})));
        assertEquals("plain text", CryptoHelper.decrypt("seed", CryptoHelper.encrypt("seed", "plain text")));
    }
}
