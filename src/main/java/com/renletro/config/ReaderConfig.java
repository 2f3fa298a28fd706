/*
 * Holds one authentication session's settings in static fields, so every caller in the process
 * shares a single copy and the last setter wins. The array setters keep the array they are given,
 * not a copy, so a caller that changes that array later also changes what the getters return.
 */
package com.renletro.config;

/** The authentication session's settings. */
public class ReaderConfig {
	/**
	 * The byte fields start at 0 and the arrays at null, so a getter called before its setter
	 * returns null.
	 */
	private static byte keyId;
	private static byte keyIndex;
	private static byte keyType;
	private static byte duplexMode;
	private static byte requestType;
	private static byte[] cardNo;
	private static byte[] deviceId;
	private static byte[] sessionData;

	public static void setKeyId(byte keyId) {
		ReaderConfig.keyId = keyId;
	}

	public static void setKeyIndex(byte keyIndex) {
		ReaderConfig.keyIndex = keyIndex;
	}

	public static void setKeyType(byte keyType) {
		ReaderConfig.keyType = keyType;
	}

	public static void setDuplexMode(byte duplexMode) {
		ReaderConfig.duplexMode = duplexMode;
	}

	public static void setRequestType(byte requestType) {
		ReaderConfig.requestType = requestType;
	}

	public static void setCardNo(byte[] cardNo) {
		ReaderConfig.cardNo = cardNo;
	}

	public static byte[] getCardNo() {
		return cardNo;
	}

	public static void setDeviceId(byte[] deviceId) {
		ReaderConfig.deviceId = deviceId;
	}

	public static byte[] getDeviceId() {
		return deviceId;
	}

	public static void setSessionData(byte[] sessionData) {
		ReaderConfig.sessionData = sessionData;
	}

	public static byte[] getSessionData() {
		return sessionData;
	}
}
