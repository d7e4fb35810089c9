/*
 * The constructor keeps nothing, and decryptStream throws before touching either stream, so the
 * file ResourceUpdater.decryptFile opened for output stays empty and autoPatch answers 301.
 */
package com.solvador.util.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

/**
 * Decrypts a resource stream with a {@link DecryptCipher}. The cipher's key is not part of this
 * code, so every stream is refused and the caller's decrypt-error branch runs.
 */
public final class StreamDecryptor {

    public StreamDecryptor(DecryptCipher cipher) {
    }

    public void decryptStream(InputStream in, OutputStream out) throws InvalidKeyException, IOException {
        throw new InvalidKeyException("no key for encrypted resources");
    }
}
