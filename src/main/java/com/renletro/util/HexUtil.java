/*
 * Converts between byte arrays and upper-case hex text, with an optional separator character
 * between bytes.
 */
package com.renletro.util;

/** Upper-case hex text to bytes and back. */
public class HexUtil {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static byte[] hexToBytes(String hex) {
		// An odd-length string drops its last digit, so "ABC" gives the single byte 0xAB. A pair
		// that is not hex throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// parseInt gives 0 to 255 here. The byte cast keeps the same bits, so 255 becomes -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** {@code length} bytes from {@code offset}, with the character {@code separator} between them (0 for none). */
	public static String toHexString(byte[] bytes, int offset, int separator, int length) {
		// Sized for two digits and one separator per byte.
		StringBuilder text = new StringBuilder(length * 3);
		for (int i = offset; i < offset + length; i++) {
			if (separator != 0 && i > offset) {
				text.append((char) separator);
			}
			// The shift sign-extends a negative byte, so & 0x0F is needed to keep only the high
			// nibble. For example, -1 (0xFF) gives F then F.
			text.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
		}
		return text.toString();
	}

	public static String bytesToHex(byte[] bytes, int length) {
		return toHexString(bytes, 0, 0, length);
	}
}
