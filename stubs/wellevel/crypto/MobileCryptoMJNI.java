/*
 * Stand-in for the native crypto module (libMobileCryptoX/M, not to be had here): the same calls
 * and return codes, in Java, with Bouncy Castle doing the work. Each context array holds the
 * handle of its state: the algorithm and mode it was initialized with, its key, and its cipher
 * while a file is processed in chunks. Ids: AES 276, SEED 277, ARIA 278; ECB 306, CBC 307;
 * SHA-1 291, SHA-256 292; random 293; RSAES-OAEP 296. Symmetric data is PKCS#7 padded (CBC with a
 * zero IV). Calls answer 0, or a negative error code.
 */
package wellevel.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class MobileCryptoMJNI {
    public static final int ERR_CONTEXT = -1;
    public static final int ERR_ALGORITHM = -2;
    public static final int ERR_KEY = -3;
    public static final int ERR_DATA = -4;

    private static final int BLOCK = 16;
    private static final Map<Integer, State> states = new HashMap<Integer, State>();
    private static int nextHandle = 1;
    private static final SecureRandom random = new SecureRandom();
    private static int plainDataLen;

    private static final class State {
        final int algorithm;
        final int mode;
        byte[] key;
        PublicKey publicKey;
        BlockCipher encryptor;
        BlockCipher decryptor;

        State(int algorithm, int mode) {
            this.algorithm = algorithm;
            this.mode = mode;
        }
    }

    public int cryptoLoadLibrary(byte[] soPath, byte[] datPath) {
        return 0;
    }

    /** The length of a context array: room for its handle. */
    public int getCPUFamily() {
        return 8;
    }

    public int cryptoInitialize(byte[] context, int algorithm, int mode) {
        if (context == null || context.length < 4) {
            return ERR_CONTEXT;
        }
        synchronized (states) {
            int handle = nextHandle++;
            states.put(handle, new State(algorithm, mode));
            ByteBuffer.wrap(context).putInt(handle);
        }
        return 0;
    }

    private static State state(byte[] context) {
        synchronized (states) {
            return context == null || context.length < 4 ? null : states.get(ByteBuffer.wrap(context).getInt());
        }
    }

    public int cryptoFinalize(byte[] context) {
        synchronized (states) {
            return context != null && context.length >= 4 && states.remove(ByteBuffer.wrap(context).getInt()) != null ? 0 : ERR_CONTEXT;
        }
    }

    private static MessageDigest digest(int hashId) throws Exception {
        if (hashId == 291) {
            return MessageDigest.getInstance("SHA-1");
        }
        if (hashId == 292) {
            return MessageDigest.getInstance("SHA-256");
        }
        return null;
    }

    public int cryptoHash(int hashId, byte[] data, byte[] digest) {
        try {
            MessageDigest md = digest(hashId);
            if (md == null) {
                return ERR_ALGORITHM;
            }
            byte[] hash = md.digest(data);
            if (digest.length < hash.length) {
                return ERR_DATA;
            }
            System.arraycopy(hash, 0, digest, 0, hash.length);
            return 0;
        } catch (Exception e) {
            return ERR_DATA;
        }
    }

    /** Derives key material from the data with the context's hash. */
    public int cryptoKeyGeneration(byte[] context, byte[] data, byte[] digest) {
        State state = state(context);
        return state == null ? ERR_CONTEXT : cryptoHash(state.algorithm, data, digest);
    }

    public int cryptoGetRandom(byte[] context, byte[] buffer, int length) {
        if (state(context) == null) {
            return ERR_CONTEXT;
        }
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, buffer, 0, length);
        return 0;
    }

    /** A symmetric key for a cipher context, or an X.509 RSA public key for the asymmetric one. */
    public int cryptoKeySet(byte[] context, byte[] key) {
        State state = state(context);
        if (state == null) {
            return ERR_CONTEXT;
        }
        try {
            if (state.algorithm == 296) {
                state.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
                return 0;
            }
            int length = state.algorithm == 277 ? 16 : key.length >= 32 ? 32 : key.length >= 24 ? 24 : 16;
            if (key.length < length) {
                return ERR_KEY;
            }
            state.key = Arrays.copyOf(key, length);
            return 0;
        } catch (Exception e) {
            return ERR_KEY;
        }
    }

    public int cryptoPublicEncrypt(byte[] context, byte[] publicKey, byte[] plain, byte[] encrypted) {
        State state = state(context);
        if (state == null) {
            return ERR_CONTEXT;
        }
        if (state.publicKey == null && cryptoKeySet(context, publicKey) != 0) {
            return ERR_KEY;
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, state.publicKey);
            byte[] out = rsa.doFinal(plain);
            if (encrypted.length < out.length) {
                return ERR_DATA;
            }
            System.arraycopy(out, 0, encrypted, 0, out.length);
            return 0;
        } catch (Exception e) {
            return ERR_DATA;
        }
    }

    public int cryptoGetExpectEncSize(byte[] context, int plainLength) {
        return (plainLength / BLOCK + 1) * BLOCK;
    }

    private static BlockCipher cipher(State state, boolean encrypt) {
        BlockCipher engine = state.algorithm == 276 ? AESEngine.newInstance()
                : state.algorithm == 277 ? new SEEDEngine()
                : state.algorithm == 278 ? new ARIAEngine() : null;
        if (engine == null || state.key == null || (state.mode != 306 && state.mode != 307)) {
            return null;
        }
        if (state.mode == 307) {
            BlockCipher cbc = CBCBlockCipher.newInstance(engine);
            cbc.init(encrypt, new ParametersWithIV(new KeyParameter(state.key), new byte[BLOCK]));
            return cbc;
        }
        engine.init(encrypt, new KeyParameter(state.key));
        return engine;
    }

    private static void blocks(BlockCipher cipher, byte[] in, int length, byte[] out) {
        for (int offset = 0; offset < length; offset += BLOCK) {
            cipher.processBlock(in, offset, out, offset);
        }
    }

    /** Pads with PKCS#7 and encrypts the blocks; the result fills the expected size. */
    private static int encryptLast(BlockCipher cipher, byte[] plain, byte[] out) {
        int padded = (plain.length / BLOCK + 1) * BLOCK;
        if (out.length < padded) {
            return ERR_DATA;
        }
        byte[] in = Arrays.copyOf(plain, padded);
        Arrays.fill(in, plain.length, padded, (byte) (padded - plain.length));
        blocks(cipher, in, padded, out);
        return 0;
    }

    /** Decrypts the blocks and removes the PKCS#7 padding; a bad padding means a wrong key. */
    private static int decryptLast(BlockCipher cipher, byte[] encrypted, byte[] out) {
        if (encrypted.length == 0 || encrypted.length % BLOCK != 0 || out.length < encrypted.length) {
            return ERR_DATA;
        }
        blocks(cipher, encrypted, encrypted.length, out);
        int pad = out[encrypted.length - 1] & 0xff;
        if (pad < 1 || pad > BLOCK) {
            return ERR_DATA;
        }
        for (int i = encrypted.length - pad; i < encrypted.length; i++) {
            if ((out[i] & 0xff) != pad) {
                return ERR_DATA;
            }
        }
        plainDataLen = encrypted.length - pad;
        return 0;
    }

    public int cryptoEncryptData(byte[] context, byte[] plain, byte[] encrypted) {
        State state = state(context);
        if (state == null) {
            return ERR_CONTEXT;
        }
        BlockCipher cipher = cipher(state, true);
        return cipher == null ? ERR_ALGORITHM : encryptLast(cipher, plain, encrypted);
    }

    public int cryptoDecryptData(byte[] context, byte[] encrypted, byte[] plain) {
        State state = state(context);
        if (state == null) {
            return ERR_CONTEXT;
        }
        BlockCipher cipher = cipher(state, false);
        return cipher == null ? ERR_ALGORITHM : decryptLast(cipher, encrypted, plain);
    }

    /** One chunk of a file: 1 for a middle chunk (whole blocks, no padding), 2 for the last. */
    public int cryptoEncryptDataforFile(byte[] context, byte[] plain, byte[] encrypted, int flag) {
        State state = state(context);
        if (state == null) {
            return ERR_CONTEXT;
        }
        if (state.encryptor == null) {
            state.encryptor = cipher(state, true);
            if (state.encryptor == null) {
                return ERR_ALGORITHM;
            }
        }
        if (flag == 2) {
            return encryptLast(state.encryptor, plain, encrypted);
        }
        if (plain.length % BLOCK != 0 || encrypted.length < plain.length) {
            return ERR_DATA;
        }
        blocks(state.encryptor, plain, plain.length, encrypted);
        return 0;
    }

    public int cryptoDecryptDataforFile(byte[] context, byte[] encrypted, byte[] plain, int flag) {
        State state = state(context);
        if (state == null) {
            return ERR_CONTEXT;
        }
        if (state.decryptor == null) {
            state.decryptor = cipher(state, false);
            if (state.decryptor == null) {
                return ERR_ALGORITHM;
            }
        }
        if (flag == 2) {
            return decryptLast(state.decryptor, encrypted, plain);
        }
        if (encrypted.length % BLOCK != 0 || plain.length < encrypted.length) {
            return ERR_DATA;
        }
        blocks(state.decryptor, encrypted, encrypted.length, plain);
        plainDataLen = encrypted.length;
        return 0;
    }

    /** The length of the plain data of the last decryption. */
    public int GetPlainDataLen() {
        return plainDataLen;
    }
}
