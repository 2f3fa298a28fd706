/*
 * With OtgReaderStub attached as the USB reader and a DecodeServerStub listening, connects a
 * SunriseReader, reads the ID card with a 5000 ms timeout, reads the battery, powers the SIM on
 * and asks SimCardReader for the ICCID. It prints each result instead of asserting it. The order
 * matters: connect before reading, powerOnSim before the SIM query, and release before the try
 * block closes the server.
 */
package com.renletro.example;

import android.content.Context;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.nfc.SimCardReader;
import com.renletro.reader.IdInfoListener;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.SunriseReader;
import com.renletro.stubs.DecodeServerStub;
import com.renletro.stubs.OtgReaderStub;
import com.renletro.stubs.SimCardStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;

/** Reads an ID card, the battery and a SIM's ICCID, with the reader and the decode server played by stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
	@Test
	public void readCard() throws Exception {
		// The same hex key goes to DecodeServerStub and to ManagerInfo.key, the key shared with
		// the decode server.
		String key = "00112233445566778899AABBCCDDEEFF";
		Context context = RuntimeEnvironment.getApplication();
		new OtgReaderStub("S7E1000001", "A1B2", 4050, idCard(),
				new SimCardStub("98681031091820315476", null, "", "", "")).attach(context, "SUNRISE");
		// try-with-resources closes the server after the reader is released, and also if any call
		// throws.
		try (DecodeServerStub server = new DecodeServerStub(key, false)) {
			ReaderServerInfo address = server.info();
			// Only the key, host and port are set. The other settings keep ManagerInfo's defaults.
			ManagerInfo info = new ManagerInfo().key(key).host(address.host()).port(address.port());
			// Two callbacks print the photo size and the parsed name, number and period. The other
			// two ignore their input.
			SunriseReader reader = new SunriseReader(context, new IdInfoListener() {
				public void idInfoText(byte[] text) {
				}

				public void idImage(byte[] image) {
					System.out.println("photo: " + image.length + " bytes");
				}

				public void idInfo(IdentityCardZ card) {
					System.out.println("name: " + card.name + ", number: " + card.cardNo + ", valid: " + card.periodPrim);
				}

				public void onNetDelayChange(long delay) {
				}
			}, null, null, info);
			System.out.println("connect: " + reader.connect());
			System.out.println("read: " + reader.readCardWithTimeout(5000));
			System.out.println("battery: " + Math.round(reader.readBattery() * 100) + "%");
			reader.powerOnSim();
			System.out.println("ICCID: " + new SimCardReader(reader).queryIccId());
			reader.release();
		}
	}

	/** The block an ID card gives the reader: its text, a 1024-byte photo and its DN. */
	private static byte[] idCard() {
		// Each %-Ns pads its value with spaces to N characters, so the fields land at the widths
		// IdCardParser.parse reads: 15+1+2+8+35+18+15+8+8 characters plus an 18-character blank
		// tail, 128 characters in all.
		String text = String.format("%-15s%s%s%-8s%-35s%-18s%-15s%-8s%-8s%-18s", "李四", "2", "01", "19880808",
				"上海市黄浦区南京东路100号", "310101198808081234", "上海市公安局黄浦分局", "20180301", "20380301", "");
		// All 128 characters are single UTF-16 units, so the text is exactly 256 bytes.
		byte[] details = text.getBytes(Charset.forName("UTF-16LE"));
		// 3 + 256 + 1 + 2 + 1024 + 3 + 16 = 1305 bytes. Everything not copied or set below stays
		// zero.
		byte[] block = new byte[3 + 256 + 1 + 2 + 1024 + 3 + 16];
		// The text fills bytes 3 to 258.
		System.arraycopy(details, 0, block, 3, 256);
		// Bytes 260 and 261 hold the length low byte first, so setting only 261 to 4 gives 4 × 256
		// = 1024, the size of the photo field.
		block[261] = 4; // photo length 0x0400, little-endian
		return block;
	}
}
