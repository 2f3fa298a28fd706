/*
 * Small device helpers: the Android ID from secure settings, and the reader's battery voltage.
 */
package com.renletro.reader;

import android.content.Context;
import android.provider.Settings;

import com.renletro.util.BitField;

public class DeviceUtils {
	/** This device's id, as hex. */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Volts from the reader's battery answer: 2 bytes big-endian millivolts at {@code offset}. */
	public static double toVoltage(byte[] data, int offset) {
		// For example, bytes 0x0F 0xD2 give 15 × 256 + 210 = 4050, returned as 4.05.
		return BitField.toInt(false, offset, 2, data) / 1000.0;
	}
}
