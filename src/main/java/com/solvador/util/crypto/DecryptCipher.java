/*
 * Has no fields or methods; an instance only fills StreamDecryptor's constructor argument.
 */
package com.solvador.util.crypto;

/**
 * The cipher of the encrypted web resources and patches. Its key is not part of this code, so it
 * decrypts nothing: every use is refused.
 */
public final class DecryptCipher {

    public DecryptCipher() {
    }
}
