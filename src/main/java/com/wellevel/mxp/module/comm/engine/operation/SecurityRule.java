/*
 * Holds the settings of one rule, a RootDetector, a level, one or many Request items and a Record
 * condition, set once through the Builder, together with static helpers that encrypt and decrypt
 * text with AES in GCM mode. Encryption draws a fresh random salt, stretches the text key into a
 * 128-bit AES key with PBKDF2, encrypts under a fresh random IV and returns salt, IV, ciphertext
 * and tag as one uppercase hexadecimal string. Decryption splits that string at the same offsets
 * and derives the key again from the stored salt. One SecureRandom serves all salt and IV
 * generation.
 */
package com.wellevel.mxp.module.comm.engine.operation;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class of SecurityRule.
 *
 */
public class SecurityRule {
    /**
     * Indexed by a 4-bit value from 0 to 15, so each byte maps to two of these characters.
     */
    private static final String HEX_DIGITS = "0123456789ABCDEF";
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA1";
    /**
     * decryptAes and decryptBytes cut their input at exactly these salt and IV lengths, so
     * changing either makes earlier output unreadable.
     */
    private static final int SALT_LENGTH = 16;
    private static final int GCM_IV_LENGTH = 12;
    /**
     * GCM appends this 128-bit, that is 16-byte, authentication tag to every ciphertext.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * Derived keys are not cached, so all 10000 PBKDF2 rounds run again on every encrypt and every
     * decrypt call.
     */
    private static final int KEY_ITERATIONS = 10000;
    private static final int KEY_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private RootDetector detector;
    private int level;
    private Request item;
    private ArrayList<Request> items;
    private Record condition;

    /**
     * A Builder that never calls setLevel gives level -1, while the public no-argument constructor
     * leaves it at 0 and every reference null.
     */
    private SecurityRule(Builder b) {
        this.detector = b.detector;
        this.level = b.level;
        this.item = b.item;
        this.items = b.items;
        this.condition = b.condition;
    }

    public SecurityRule() {
    }

    /**
     * Is a method that gives detector.
     * @return RootDetector
     */
    public final RootDetector getDetector() {
        return detector;
    }

    /**
     * Is a method that gives level.
     * @return int
     */
    public final int getLevel() {
        return level;
    }

    /**
     * Is a method that gives item.
     * @return Request
     */
    public final Request getItem() {
        return item;
    }

    /**
     * Is a method that gives items.
     * @return ArrayList<Request>
     */
    public final ArrayList<Request> getItems() {
        return items;
    }

    /**
     * Is a method that gives condition.
     * @return Record
     */
    private Record getCondition() {
        return condition;
    }

    /**
     * Is a method to check items.
     * @return boolean
     */
    private boolean hasItems() {
        if (items != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Is a method to check detector.
     * @return boolean
     */
    private boolean hasDetector() {
        if (detector != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Is a method to perform AES encryption operation.
     * @param key
     * @param data
     * @return String
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private static String encryptAes(String key, String data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        // With the per-call IV drawn in encryptBytes, this per-call salt makes the same key and
        // data give different output each time.
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        // key.getBytes and data.getBytes use the platform default charset, and decryptAes rebuilds
        // text with the same default, so both sides need matching charsets.
        byte[] rawKey = deriveAesKey(key.getBytes(), salt);
        byte[] plainText = data.getBytes();
        // Output is hex(salt) followed by hex(IV, ciphertext, tag). For 5 bytes of data, 16 salt
        // bytes give 32 characters and 12 + 5 + 16 = 33 bytes give 66, so 98 characters in all.
        return bytesToHex(salt) + bytesToHex(encryptBytes(rawKey, plainText));
    }

    /**
     * Is a method to perform AES decryption operation.
     * @param key
     * @param data
     * @return String
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private static String decryptAes(String key, String data) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        byte[] input = hexToBytes(data);
        // Input shorter than the salt is rejected here; a salt with nothing after it passes this
        // check but is then rejected by the IV length check in decryptBytes.
        if (input.length < SALT_LENGTH) {
            throw new IllegalBlockSizeException("Encrypted data is too short");
        }
        byte[] salt = Arrays.copyOfRange(input, 0, SALT_LENGTH);
        byte[] encrypted = Arrays.copyOfRange(input, SALT_LENGTH, input.length);
        byte[] rawKey = deriveAesKey(key.getBytes(), salt);
        // A wrong key, a changed salt or altered data fails the GCM tag check in doFinal, which
        // throws a BadPaddingException subtype instead of returning text.
        byte[] decrypted = decryptBytes(rawKey, encrypted);
        return new String(decrypted);
    }

    /**
     * Is a method to derive a 128-bit AES key from a seed and a salt.
     * @param seed
     * @param salt
     * @return byte[]
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private static byte[] deriveAesKey(byte[] seed, byte[] salt) throws NoSuchAlgorithmException, InvalidKeyException {
        // PBEKeySpec takes characters, so the seed bytes are turned back into text with the
        // default charset.
        PBEKeySpec spec = new PBEKeySpec(new String(seed).toCharArray(), salt, KEY_ITERATIONS, KEY_BITS);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KDF_ALGORITHM);
            SecretKey key = factory.generateSecret(spec);
            // Gives the 16 raw key bytes that encryptBytes and decryptBytes wrap in a
            // SecretKeySpec.
            return key.getEncoded();
        } catch (InvalidKeySpecException e) {
            // Rewrapped so callers handle only the exception types this method declares.
            throw new InvalidKeyException(e.getMessage(), e);
        } finally {
            // Clears the spec's copy of the password whether derivation succeeded or threw.
            spec.clearPassword();
        }
    }

    /**
     * Is a method to initialise an AES/GCM cipher with the given IV.
     * @param cipher
     * @param mode
     * @param keySpec
     * @param iv
     * @throws InvalidKeyException
     */
    private static void initCipher(Cipher cipher, int mode, SecretKeySpec keySpec, byte[] iv) throws InvalidKeyException {
        try {
            // The single place that sets the tag length, so encryption and decryption always agree
            // on it.
            cipher.init(mode, keySpec, new GCMParameterSpec(GCM_TAG_BITS, iv));
        } catch (InvalidAlgorithmParameterException e) {
            // Rewrapped, as in deriveAesKey, to keep the declared exception list short.
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /**
     * Is a method to AES-encrypt bytes with a raw key.
     * @param rawKey
     * @param plainText
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private static byte[] encryptBytes(byte[] rawKey, byte[] plainText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh random IV is drawn on every call, since GCM must not reuse an IV under the same
        // key.
        RANDOM.nextBytes(iv);
        SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        initCipher(cipher, Cipher.ENCRYPT_MODE, keySpec, iv);
        byte[] cipherText = cipher.doFinal(plainText);
        // The IV is stored in front of the ciphertext so decryptBytes can read it back from the
        // first 12 bytes.
        byte[] result = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
        return result;
    }

    /**
     * Is a method to AES-decrypt bytes with a raw key.
     * @param rawKey
     * @param encrypted
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private static byte[] decryptBytes(byte[] rawKey, byte[] encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // Input that cannot even hold the IV is rejected before any cipher is created.
        if (encrypted.length < GCM_IV_LENGTH) {
            throw new IllegalBlockSizeException("Encrypted data is too short");
        }
        byte[] iv = Arrays.copyOfRange(encrypted, 0, GCM_IV_LENGTH);
        SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        initCipher(cipher, Cipher.DECRYPT_MODE, keySpec, iv);
        // Decrypts only the bytes after the IV, in place within the array, without copying them
        // out first.
        return cipher.doFinal(encrypted, GCM_IV_LENGTH, encrypted.length - GCM_IV_LENGTH);
    }

    /**
     * Is a method to convert string to hexadecimal.
     * @param data
     * @return
     */
    private static String stringToHex(String data) {
        // Uses the default charset, the same one hexToString decodes with.
        byte[] bytes = data.getBytes();
        return bytesToHex(bytes);
    }

    /**
     * Is a method to convert hexadecimal to string.
     * @param hex
     * @return
     */
    private static String hexToString(String hex) {
        return new String(hexToBytes(hex));
    }

    /**
     * Is a method to convert a hexadecimal string to bytes.
     * @param hex
     * @return
     */
    private static byte[] hexToBytes(String hex) {
        // Two characters form one byte, so an odd final character is ignored. "FF" parses to 255,
        // which byteValue turns into -1; upper and lower case digits both parse, and a pair that
        // is not hex throws NumberFormatException.
        int len = hex.length()/2;
        byte[] bytes = new byte[len];
        for (int i=0; i<len; i++) {
            bytes[i] = Integer.valueOf(hex.substring(i*2, i*2+2), 16).byteValue();
        }
        return bytes;
    }

    /**
     * Is a method to convert bytes to a hexadecimal string.
     * @param b
     * @return
     */
    private static String bytesToHex(byte[] b) {
        // A null array gives an empty string rather than throwing.
        if (b == null) {
            return "";
        }
        StringBuffer hex = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            appendHexByte(hex, b[i]);
        }
        return hex.toString();
    }

    /**
     * Is a method to append the two hexadecimal digits of a byte.
     * @param buf
     * @param b
     */
    private static void appendHexByte(StringBuffer buf, byte b) {
        // The shift keeps the sign, so the mask is needed: for (byte) 0xA5, which is -91, b >> 4
        // is -6 and -6 & 0xf is 10, giving 'A'; -91 & 0xf is 5, giving '5'.
        buf.append(HEX_DIGITS.charAt((b >> 4) & 0xf));
        buf.append(HEX_DIGITS.charAt(b & 0xf));
    }

    /**
     * A Builder class of SecurityRule.
     *
     */
    public static final class Builder {
        /**
         * Each setter returns this so calls chain; build copies the current field values, so
         * setter calls made later do not change a rule already built.
         */
        private RootDetector detector = null;
        private int level = -1;
        private Request item = null;
        private ArrayList<Request> items = null;
        private Record condition = null;

        public final Builder setDetector(RootDetector detector) {
            this.detector = detector;
            return this;
        }

        public final Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public final Builder setItem(Request item) {
            this.item = item;
            return this;
        }

        public final Builder setItems(ArrayList<Request> items) {
            this.items = items;
            return this;
        }

        public final Builder setCondition(Record condition) {
            this.condition = condition;
            return this;
        }

        public final SecurityRule build() {
            return new SecurityRule(this);
        }
    }
}
