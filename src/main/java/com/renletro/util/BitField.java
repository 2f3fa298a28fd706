/*
 * Reads an unsigned integer from consecutive bytes in either byte order.
 */
package com.renletro.util;

public class BitField {
	/** The unsigned integer held in {@code length} bytes from {@code offset}, little-endian when asked, else big-endian. */
	public static int toInt(boolean littleEndian, int offset, int length, byte... bytes) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			// Each step shifts in one byte. For bytes 0x12 0x34, big-endian gives 0x1234 = 4660
			// and little-endian gives 0x3412 = 13330. Lengths above 4 push the earliest bytes out
			// of the int.
			value = (value << 8) | (bytes[offset + (littleEndian ? length - 1 - i : i)] & 0xFF);
		}
		return value;
	}
}
