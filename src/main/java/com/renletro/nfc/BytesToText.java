/*
 * Renders a whole byte array as upper-case hex with no separators, through HexUtil.
 */
package com.renletro.nfc;

import com.renletro.util.HexUtil;

public class BytesToText {
	/** The bytes as hex text. */
	public static String convert(byte[] bytes) {
		return HexUtil.bytesToHex(bytes, bytes.length);
	}
}
