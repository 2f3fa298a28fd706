/*
 * Writes debug log lines under one fixed tag, each prefixed with the device serial in brackets.
 * The serial is empty until setDeviceSn runs.
 */
package com.renletro.reader;

import android.util.Log;

public class Logger {
	private static final String TAG = "OTGReaderDrvier";
	private static volatile String deviceSn = "";

	public static void log(String message) {
		Log.d(TAG, "[" + deviceSn + "] " + message);
	}

	public static void setDeviceSn(String sn) {
		deviceSn = sn;
	}
}
