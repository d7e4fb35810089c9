/*
 * Turns values into big-endian bytes, and turns frame bytes back into values by a type name. The
 * parsers call decode for fields, frame lengths and saved values, and format also serves as
 * decode's fallback.
 */
package com.wellevel.mxp.module.comm.engine.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian conversions between values and the bytes of a socket frame.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * Decodes bytes by type: "int" (up to 4 bytes), "float", "double", "string" (UTF-8); any other
     * type, null included, gives the bytes as a hex string.
     */
    public static Object decode(byte[] bytes, String type) {
        if ("string".equals(type)) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        // The hex fallback uses no separator, e.g. {0x0A, 0xFF} gives "0AFF".
        if (!"int".equals(type) && !"float".equals(type) && !"double".equals(type)) {
            return format(bytes, "");
        }
        long value = 0;
        for (byte b : bytes) {
            // Bytes are shifted into a long, first byte highest: 00 01 00 gives 256. With more
            // than 8 bytes only the last 8 remain.
            value = (value << 8) | (b & 0xff);
        }
        if ("float".equals(type)) {
            // The low 32 bits become the float's bits, so 3F 80 00 00 gives 1.0.
            return Float.intBitsToFloat((int) value);
        }
        if ("double".equals(type)) {
            return Double.longBitsToDouble(value);
        }
        // Only the low 32 bits are kept, so a 5-byte field 01 00 00 00 05 gives 5.
        return (int) value;
    }

    /**
     * A hex dump for logs: two digits a byte, joined by separator (a space when null).
     */
    public static String format(byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        String joint = separator == null ? " " : separator;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(joint);
            }
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }
}
