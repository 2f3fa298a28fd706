/*
 * Builds ID reader blocks from fixed field values, so read tests can compare each decoded field
 * with its source, and records what a read hands the listener. A block is a 3-byte header, the
 * 256-byte UTF-16LE text, a photo-length field, the 300-byte photo, 3 zero bytes and the 16-byte
 * DN: 581 bytes in all.
 */
package com.renletro.reader;

import com.renletro.icardreader.model.IdentityCardZ;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/** ID card blocks as the reader hands them on, built from known fields. */
final class IdBlocks {
	static final byte[] PHOTO = new byte[300];
	static final byte[] DN = new byte[16];
	static {
		for (int i = 0; i < PHOTO.length; i++) {
			PHOTO[i] = (byte) (i * 7);
		}
		for (int i = 0; i < DN.length; i++) {
			DN[i] = (byte) (0xA0 + i);
		}
	}
	static final String DN_HEX = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF";
	static final byte[] RESIDENT = block(text("张三", 30, "1", 2, "03", 4, "19900102", 16, "北京市东城区东华门大街1号", 70,
			"110101199001021234", 36, "北京市公安局东城分局", 30, "20100101", 16, "长期", 16));
	static final byte[] FOREIGN = block(text("SMITH JOHN", 120, "2", 2, "CAN110085062512", 30, "CAN", 6, "史密斯", 30,
			"20150601", 16, "20250601", 16, "19850625", 16, "01", 4, "1500", 8, "I", 2));

	/** The 256-byte text: each value padded with spaces to its width in bytes, the rest spaces. */
	static byte[] text(Object... valuesAndWidths) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < valuesAndWidths.length; i += 2) {
			StringBuilder field = new StringBuilder((String) valuesAndWidths[i]);
			// Widths are in bytes and UTF-16LE takes two per character, so 张三 at width 30 becomes
			// 15 characters; a longer value is not cut.
			while (field.length() < (Integer) valuesAndWidths[i + 1] / 2) {
				field.append(' ');
			}
			text.append(field);
		}
		while (text.length() < 128) {
			text.append(' ');
		}
		return text.toString().getBytes(Charset.forName("UTF-16LE"));
	}

	/** 3 bytes, the text, 1 byte, the photo's length (little-endian), the photo, 3 bytes, the DN. */
	static byte[] block(byte[] text) {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		block.write(new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0x96 }, 0, 3);
		block.write(text, 0, text.length);
		block.write(new byte[] { 0, (byte) PHOTO.length, (byte) (PHOTO.length >> 8) }, 0, 3);
		block.write(PHOTO, 0, PHOTO.length);
		block.write(new byte[3], 0, 3);
		block.write(DN, 0, DN.length);
		return block.toByteArray();
	}

	/** Keeps what a read handed on. */
	static class Recorder implements IdInfoListener {
		volatile byte[] text;
		volatile byte[] image;
		volatile IdentityCardZ card;
		/**
		 * Starts negative so a test can tell that onNetDelayChange ran with a non-negative delay.
		 */
		volatile long netDelay = -100;

		public void idInfoText(byte[] text) {
			this.text = text;
		}

		public void idImage(byte[] image) {
			this.image = image;
		}

		public void idInfo(IdentityCardZ card) {
			this.card = card;
		}

		public void onNetDelayChange(long delay) {
			netDelay = delay;
		}
	}
}
