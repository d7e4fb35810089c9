/*
 * Encrypts and decrypts text with AES under a 16-byte key hashed from a seed string, passing
 * ciphertext around as upper-case hex. encrypt takes the text's bytes through aesEncrypt and
 * bytesToHexRange; decrypt reverses that with hexToBytesLenient and aesDecrypt, so any output of
 * encrypt, even with spaces or lower-case letters added, reads back. Both directions turn strings
 * into bytes with the platform default charset, so both must run with the same default for the
 * text to match. Instances just hold a key Record and a data Record, set through CryptoBuilder;
 * the static methods do not use them.
 */
package com.wellevel.mxp.module.comm.engine.operation;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    private static final String LOG_TAG = "CryptoManager";

    private Record keyRecord;
    private Record dataRecord;


    /**
     * Leaves both records null; CryptoBuilder is the way to set them.
     */
    public CryptoHelper() {
    }

    public final Record getKeyRecord() {
        return keyRecord;
    }
    public final Record getDataRecord() {
        return dataRecord;
    }


    /**
     * CryptoHelper builder
     *
     */
    public static final class CryptoBuilder {

        private Record keyRecord = null;
        private Record dataRecord = null;

        public final CryptoBuilder keyRecord(Record keyRecord) {
            this.keyRecord = keyRecord;
            return this;
        }

        public final CryptoBuilder dataRecord(Record dataRecord) {
            this.dataRecord = dataRecord;
            return this;
        }

        public final CryptoHelper build() {
            return new CryptoHelper(this);
        }
    }

    /**
     * Constructor
     *
     */
    private CryptoHelper(CryptoBuilder cb) {
        // Copies the two records as they are; either may be null.
        this.keyRecord = cb.keyRecord;
        this.dataRecord = cb.dataRecord;
    }

    /**
     *
     * @param seed
     * @param cleartext
     * @return Hex string
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     */
    public static String encrypt(String seed, String cleartext) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        byte[] rawKey = deriveKey(seed.getBytes());
        byte[] result = aesEncrypt(rawKey, cleartext.getBytes());
        // Whole array, empty separator, spaced false: one two-digit upper-case pair per byte, e.g.
        // {0x0A, 0xFF} becomes "0AFF", so the text is twice the ciphertext length.
        return bytesToHexRange(result, 0, result.length, "",  false);
    }

    /**
     *
     * @param seed
     * @param encrypted
     * @return Decoded value.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static String decrypt(String seed, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        byte[] rawKey = deriveKey(seed.getBytes());
        // Non-hex characters are dropped before digits are paired, so the separator-free output of
        // encrypt parses back exactly.
        byte[] enc = hexToBytesLenient(encrypted);
        byte[] result = aesDecrypt(rawKey, enc);
        return new String(result);
    }


    // The 128-bit key is the start of the seed's SHA-256 digest, so the same seed always gives the
    // same key (a seeded SHA1PRNG does not on current Android).
    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
        return java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(seed), 16);
    }

    private static byte[] aesEncrypt(byte[] raw, byte[] clear) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Both directions ask for the same "AES" transformation and build the key spec the same
        // way, so on one provider the default mode and padding match; any failure of doFinal
        // reaches the caller of encrypt or decrypt.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] aesDecrypt(byte[] raw, byte[] encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }


    private static byte[] hexToBytes(String str) {
        // Every two characters form one byte and an odd last character is dropped, e.g. "ABC"
        // gives {0xAB}; a non-hex pair makes Integer.parseInt throw NumberFormatException.
        int len = str.length() / 2;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i*2, i*2+2), 16);
        }
        return buffer;
    }


    /**
     * Returns the upper-case hex representation of the bytes,
     * two digits per byte.
     *
     * @param b the bytes to convert
     */
    private static String bytesToHex(byte[] b) {

        String brStr = "";
        int rn = 2;
        int iTotal = b.length;
        int i = 0;
        int n = 0;
        String sTmp = "";

        if (b == null) {
            return "";
        } else {
            brStr = "";
            n = 0;
            // Builds the string right to left, prepending each byte's digits and then a '0' when
            // toHexString gave only one digit, e.g. {0x0A, 0xFF} becomes "0aff" and then "0AFF"
            // after upper-casing.
            for (i = iTotal - 1; i >= 0; i--) {
                sTmp = Integer.toHexString(b[i+0] & 0xFF);
                brStr = sTmp + brStr;
                for (int len = sTmp.length(); len < 2; len++) {
                    brStr = "0" + brStr;
                }
                n++;
                brStr = "" + brStr;
                if (rn == n) {
                    n = 0;
                }
            }
            brStr = brStr.toUpperCase(Locale.ENGLISH);
            return brStr.trim();
        }

    }


    private static String bytesToHexWithSeparator(byte[] b, String sep) {

        String brStr = "";
        int rn = 2;
        int iTotal = b.length;
        int i = 0;
        int n = 0;
        String sTmp = "";


        if (b == null) {
            return "";
        } else {
            if (sep == null) {
                sep = "";
            }
            brStr = "";
            n = 0;
            for (i = iTotal - 1; i >= 0; i--) {
                sTmp = Integer.toHexString(b[i+0] & 0xFF);
                brStr = sTmp + brStr;
                for (int len = sTmp.length(); len < 2; len++) {
                    brStr = "0" + brStr;
                }
                n++;
                // sep is prepended before every byte, so the result starts with it and trim
                // removes it only when it is whitespace: {0x1F, 0x02} with " " gives "1F 02", with
                // ":" gives ":1F:02".
                brStr = sep + brStr;
                if (rn == n) {
                    n = 0;
                }
            }
            brStr = brStr.toUpperCase(Locale.ENGLISH);
            return brStr.trim();
        }
    }

    /**
     * @param b
     * @param sep
     */
    private static String bytesToHexSpaced(byte[] b, String sep, boolean spaced) {

        String brStr = "";
        int rn = 2;
        int iTotal = b.length;
        int i = 0;
        int n = 0;
        String sTmp = "";


        if (b == null) {
            return "";
        } else {
            if (sep == null) {
                sep = "";
            }
            brStr = "";
            n = 0;
            for (i = iTotal - 1; i >= 0; i--) {
                sTmp = Integer.toHexString(b[i+0] & 0xFF);
                brStr = sTmp + brStr;
                for (int len = sTmp.length(); len < 2; len++) {
                    brStr = "0" + brStr;
                }
                n++;
                brStr = sep + brStr;
                if (rn == n) {

                    n = 0;
                }
            }
            brStr = brStr.toUpperCase(Locale.ENGLISH);
            return brStr.trim();
        }
    }

    private static String bytesToHexRange(byte[] b, int s, int e, String sep, boolean spaced) {

        String brStr = "";
        int rn = 2;
        int i = 0;
        int n = 0;
        String sTmp = "";

        if (b == null) {
            return "";
        } else {
            if (sep == null) {
                sep = "";
            }
            brStr = "";
            n = 0;
            // Walks backwards from index e-1 and prepends, so the digits still come out in array
            // order.
            for (i = e - 1; i >= 0; i--) {
                sTmp = Integer.toHexString(b[i+0] & 0xFF);
                brStr = sTmp + brStr;
                for (int len = sTmp.length(); len < 2; len++) {
                    brStr = "0" + brStr;
                }
                n++;
                // With spaced false, sep precedes every byte; with spaced true, it is added only
                // when n reaches rn, once per two bytes counted from the end: {0x1F, 0x02} with "
                // " gives "1F 02" unspaced and "1F02" spaced, the leading sep being trimmed.
                if (spaced == false) {
                    brStr = sep + brStr;
                } else if ((spaced == true) && (rn == n)) {
                    brStr = sep + brStr;
                }
                if (rn == n) {
                    n = 0;
                }
            }
            brStr = brStr.toUpperCase(Locale.ENGLISH);
            return brStr.trim();
        }
    }


    /**
     * Converts a hex string to bytes. Characters other than 0-9 and A-F
     * (case-insensitive) are skipped, and an odd number of hex digits is
     * padded with a leading "0".
     *
     * @param s the string with hex characters.
     */
    private static byte[] hexToBytesLenient(String s) {

        String sTmp = "";
        StringBuffer sbTmp = null;
        byte[] ret = null;

        // Null or empty input gives an empty array rather than an error.
        if ((s == null) || (s.length() <= 0)) {
            ret = new byte[0];
            return ret;
        } else {
            sTmp = s.toUpperCase(Locale.ENGLISH);
            sbTmp = new StringBuffer();
            for (int i = 0; i < sTmp.length(); i++) {
                char ch = sTmp.charAt(i);
                if (('0' <= ch) && (ch <= '9')) {
                    sbTmp.append(ch);
                } else if (('A' <= ch) && (ch <= 'F')) {
                    sbTmp.append(ch);
                }
            }

            // Need extra "0" in front if odd
            if (sbTmp.length() / 2 << 1 != sbTmp.length()) {
                sbTmp.insert(0, "0");
            }
            sTmp = sbTmp.toString();
            ret = new byte[sTmp.length() / 2];

            for (int i = 0; i < ret.length; i++) {
                int e = (i << 1) + 2;
                int s0 = (i << 1);
                // Every pair is two characters from 0-9A-F, which parseInt with radix 16 accepts;
                // a caught exception would be reported and logged and would leave that byte 0.
                try {
                    ret[i] = (byte) Integer.parseInt(sTmp.substring(s0, e), 16);
                } catch (Exception ex) {
                    MXPReportHandler.getInstance().reportException(ex);
                    LogUtil.log(LOG_TAG, ex);
                }
            }
            return ret;
        }
    }
}
