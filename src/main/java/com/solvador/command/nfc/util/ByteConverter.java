/*
 * Static helpers over ByteBuffer, whose default big-endian order fixes the byte layout; the pairs
 * of names do the same thing.
 */
package com.solvador.command.nfc.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian conversions between numbers or UTF-8 text and the bytes of a frame.
 */
public final class ByteConverter {

    private ByteConverter() {
    }

    public static byte[] toBytes(int value) {
        // 258 gives {0, 0, 1, 2}.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] intToBytes(int value) {
        return toBytes(value);
    }

    public static byte[] shortToBytes(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static byte[] stringToBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** The first two bytes as a short. */
    public static short toShort(byte[] bytes) {
        // Reads bytes 0 and 1 only, so {1, 2, 9} gives 258; an array shorter than two throws
        // IndexOutOfBoundsException.
        return ByteBuffer.wrap(bytes, 0, 2).getShort();
    }

    public static short bytesToShort(byte[] bytes) {
        return toShort(bytes);
    }

    /** The first eight bytes as a long. */
    public static long bytesToLong(byte[] bytes) {
        // Bytes after the eighth are ignored; fewer than eight throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(bytes, 0, 8).getLong();
    }

    public static String bytesToString(byte[] bytes) {
        // Invalid UTF-8 sequences become replacement characters instead of throwing.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
