/*
 * Forwards hex conversion to HexUtil unchanged.
 */
package com.renletro.util;

/** Hex codec under the name some callers use; the rules are HexUtil's. */
public class BytesCodec {
	public static String toHex(byte[] bytes, int offset, int separator, int length) {
		// separator is a character code: ':' gives 01:AB, and 0 gives 01AB.
		return HexUtil.toHexString(bytes, offset, separator, length);
	}

	public static byte[] hexToBytes(String hex) {
		return HexUtil.hexToBytes(hex);
	}
}
