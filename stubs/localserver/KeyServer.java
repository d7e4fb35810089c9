/*
 * Stand-in for the security key server (none can be reached here), on a LocalServer: it holds an
 * RSA key pair, serves the public key (X.509, hex) at /security/publickey (as {"result": hex} with
 * ?json), takes the app's RSA-OAEP-encrypted session key (hex) at /security/session and decrypts
 * it. With that key it encrypts and decrypts data the way the app does (ARIA/ECB, hex).
 */
package localserver;

import com.wellevel.mxp.module.bytes.ByteHexUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

import wellevel.crypto.MobileCryptoMJNI;

public final class KeyServer {
    private final KeyPair keys;
    private volatile byte[] sessionKey;

    public KeyServer(LocalServer server) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        server.handle("/security/publickey", exchange -> {
            String hex = ByteHexUtil.bytesToHex(keys.getPublic().getEncoded());
            try {
                byte[] body = exchange.getRequestURI().getQuery() != null
                        ? new JSONObject().put("result", hex).toString().getBytes(StandardCharsets.UTF_8)
                        : hex.getBytes(StandardCharsets.UTF_8);
                LocalServer.send(exchange, 200, "text/plain", body);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        server.handle("/security/session", exchange -> {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                sessionKey = rsa.doFinal(ByteHexUtil.hexToBytes(new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8).trim()));
                LocalServer.send(exchange, 200, "text/plain", new byte[0]);
            } catch (Exception e) {
                LocalServer.send(exchange, 400, "text/plain", new byte[0]);
            }
        });
    }

    /** The session key the app sent, as hex. */
    public String sessionKey() {
        return sessionKey == null ? null : ByteHexUtil.bytesToHex(sessionKey);
    }

    public String encrypt(String plain) {
        MobileCryptoMJNI crypto = new MobileCryptoMJNI();
        byte[] context = new byte[crypto.getCPUFamily()];
        crypto.cryptoInitialize(context, 278, 306);
        crypto.cryptoKeySet(context, sessionKey);
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[crypto.cryptoGetExpectEncSize(context, data.length)];
        crypto.cryptoEncryptData(context, data, out);
        crypto.cryptoFinalize(context);
        return ByteHexUtil.bytesToHex(out);
    }

    public String decrypt(String hex) {
        MobileCryptoMJNI crypto = new MobileCryptoMJNI();
        byte[] context = new byte[crypto.getCPUFamily()];
        crypto.cryptoInitialize(context, 278, 306);
        crypto.cryptoKeySet(context, sessionKey);
        byte[] data = ByteHexUtil.hexToBytes(hex);
        byte[] out = new byte[data.length];
        int result = crypto.cryptoDecryptData(context, data, out);
        crypto.cryptoFinalize(context);
        return result == 0 ? new String(out, 0, crypto.GetPlainDataLen(), StandardCharsets.UTF_8) : null;
    }
}
