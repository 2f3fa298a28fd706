/*
 * Keeps one reader's key bytes, stored and returned as the same array that was passed in.
 */
package com.renletro.bluetooth;

/** Holds the key that the key server gave this reader. */
public class Reader {
	private byte[] key;

	public void setKey(byte[] key) {
		this.key = key;
	}

	public byte[] getKey() {
		return key;
	}
}
