/*
 * Converts between byte arrays and uppercase hex text. bytesToHex goes through the private
 * toHexSeparated chain with an empty separator, and hexToBytes parses hex text back, skipping any
 * characters that are not hex digits.
 */
package com.wellevel.mxp.module.bytes;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.Locale;

public class ByteHexUtil {

	private final static String LOG_TAG = "MByteUtil";

	private static String toHexSeparated(byte[] bytes, String hexFormatSeperator, boolean separateSequence) {
		return toHexSeparated(bytes, 0, bytes == null ? 0 : bytes.length, hexFormatSeperator, false);
	}

	private static String toHexSeparated(byte[] bytes, int offset, int length, String hexFormatSeperator) {
		return toHexSeparated(bytes, offset, length, hexFormatSeperator, false);
	}

	/**
	 * Walks the range from the last byte to the first and inserts each byte at the front, so the
	 * output keeps byte order. For example, {0x0A, 0xFF} builds "ff", then "aff", then pads to
	 * "0aff", which is returned as "0AFF". The separator is inserted before every byte, or before
	 * every second byte when separateSequence is true.
	 */
	private static String toHexSeparated(byte[] bytes, int offset, int length, String hexFormatSeperator, boolean separateSequence) {

		if (bytes == null)
			return "";

		if (hexFormatSeperator == null)
			hexFormatSeperator = "";

		StringBuffer hex_text = new StringBuffer();
		String temp = null;

		int sequence = 0;
		for (int j = length - 1; j >= 0; j--) {
			temp = Integer.toHexString(0xff & bytes[offset + j]);
			hex_text.insert(0, temp);
			// The digit is already inserted, so the "0" goes in front of it to make two digits.
			while (temp.length() < 2) {
				temp = "0" + temp;
				hex_text.insert(0, "0");
			}

			sequence++;
			if (separateSequence == false) {
				hex_text.insert(0, hexFormatSeperator);
			} else if (separateSequence == true && 2 == sequence) {
				hex_text.insert(0, hexFormatSeperator);
			}

			if (2 == sequence) {
				sequence = 0;
			}
		}

		return hex_text.toString().toUpperCase(Locale.ENGLISH).trim();
	}

	public static byte[] hexToBytes(String hex_str) {

		if (hex_str == null || hex_str.length() <= 0)
			return new byte[0];

		int i;
		String stripped = hex_str.toUpperCase(Locale.ENGLISH);
		StringBuffer hexCharBuffer = new StringBuffer();

		for (i = 0; i < stripped.length(); i++) {
			char c = stripped.charAt(i);

			// Only 0-9 and A-F are kept, so "12:34" parses as 0x12, 0x34, and input with no hex
			// digits yields an empty array.
			if ('0' <= c && c <= '9')
				hexCharBuffer.append(c);
			else if ('A' <= c && c <= 'F')
				hexCharBuffer.append(c);
		}

		// (length / 2) << 1 rounds down to an even number, so an odd digit count gets a leading
		// zero; for example, "abc" becomes "0ABC" and yields {0x0A, 0xBC}.
		if (hexCharBuffer.length() / 2 << 1 != hexCharBuffer.length())
			hexCharBuffer.insert(0, "0");

		stripped = hexCharBuffer.toString();

		byte[] bytes = new byte[stripped.length() / 2];

		for (i = 0; i < bytes.length; i++) {
			int start = i << 1;
			int end = start + 2;

			try {
				bytes[i] = (byte) Integer.parseInt(stripped.substring(start, end), 16);
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(LOG_TAG, e);
			}
		}

		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		return toHexSeparated(bytes, "");
	}

	private static String toHexSeparated(byte bytes[], String hexSeperator) {
		return toHexSeparated(bytes, hexSeperator, false);
	}

}
