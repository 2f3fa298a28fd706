/*
 * Checks SimCardReader's results through a SunriseReader serving as its CardDevice. OtgReaderStub
 * is the USB reader, and SimCardStub, BankCardStub or an inline CardStub is the card. Each test
 * attaches a fresh reader with one card through insert, directly or via sim, and then asserts the
 * values and return codes for the ICCID, IMSI, phone number, SMS centre, scripts and TLV parsing.
 * Failure codes differ by method: strings such as "-1" for the reads, ints for the writes, and an
 * iccid||code|| prefix for scripts.
 */
package com.renletro.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renletro.reader.IdInfoListener;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.SunriseReader;
import com.renletro.stubs.BankCardStub;
import com.renletro.stubs.CardStub;
import com.renletro.stubs.OtgReaderStub;
import com.renletro.stubs.SimCardStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** SimCardReader's jobs through SunriseReader as its CardDevice, on the reader and card stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SimCardReaderTest {
	private static final String ICCID_ON_CARD = "98681031091820315476";
	private static final String ICCID = "89860113908102134567";
	private static final String NO_PHONE = repeat("FF", 28);
	/** 6F40's record holding 13912345678, as writeCardWithScript writes it. */
	private static final String PHONE = repeat("FF", 14) + "089168" + "3119325476F8" + repeat("F", 10);
	/** 6F42's record holding the SMS centre 13800100500, as writeMsgCenterNumber writes it. */
	private static final String SMS_CENTRE = "FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF0891683108100005F0FFFFFFFFFFFF";
	/**
	 * Ten bytes as 20 hex digits. readSmsc returns all of them and readSmscHb the first 16 digits.
	 */
	private static final String EF_2F02 = "0123456789ABCDEF0011";
	/**
	 * Each command starts with '!' and has comma-separated fields, the last being the expected
	 * status. The three A0A4 selects walk 3F00, 7F10 and 6F42, and the A0DC command then writes
	 * SMS_CENTRE into that file.
	 */
	private static final String SCRIPT = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX\n"
			+ "!A0DC010428" + SMS_CENTRE + ",S,,9000";

	private SimCardReader reader;
	private SunriseReader sunrise;

	/**
	 * Attaches a new reader holding the given card, connects a SunriseReader that has no listener
	 * and an empty ManagerInfo, and powers the SIM on before SimCardReader uses it. connect must
	 * return 0, or the test stops here.
	 */
	private SimCardReader insert(CardStub card) throws Exception {
		new OtgReaderStub("S7E1000001", "A1B2", 4000, null, card).attach(RuntimeEnvironment.getApplication(), "SUNRISE");
		sunrise = new SunriseReader(RuntimeEnvironment.getApplication(), (IdInfoListener) null, null, null,
				new ManagerInfo());
		assertEquals(0, sunrise.connect());
		sunrise.powerOnSim();
		return new SimCardReader(sunrise);
	}

	/**
	 * Every card built here shares ICCID_ON_CARD, EF_2F02 and a 40-byte all-FF third argument.
	 * Only the IMSI and the phone record vary.
	 */
	private SimCardReader sim(String imsi, String phone) throws Exception {
		return insert(new SimCardStub(ICCID_ON_CARD, imsi, repeat("FF", 40), phone, EF_2F02));
	}

	private static String repeat(String text, int times) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < times; i++) {
			result.append(text);
		}
		return result.toString();
	}

	@Test
	public void blankCardUntilAnImsiIsWritten() throws Exception {
		reader = sim(null, NO_PHONE);
		// A card with no IMSI gives "0" from checkCard. Once an IMSI is written it gives "-1", as
		// the last assertion checks.
		assertEquals("0", reader.checkCard());
		// 1 is success. The removed-card test gets 3 from the same call.
		assertEquals(1, reader.writeImsi("460001234567890"));
		assertEquals("460001234567890", reader.readImsi());
		// verifyImsi takes an 18-digit form, not the 15 digits that were written.
		assertTrue(reader.verifyImsi("084906002143658709"));
		assertEquals("-1", reader.checkCard());
	}

	@Test
	public void readsTheIccid() throws Exception {
		reader = sim(null, NO_PHONE);
		// queryIccId swaps the two digits of each pair of the stored value, so 98 68 10 becomes 89
		// 86 01. readCardInfo returns the stored digits unchanged.
		assertEquals(ICCID, reader.queryIccId());
		assertEquals(ICCID_ON_CARD, reader.readCardInfo());
	}

	@Test
	public void writesTheCardWithAScript() throws Exception {
		reader = sim(null, NO_PHONE);
		// An ICCID argument other than the one queryIccId reports gives code -2, and the answer
		// starts with that argument.
		assertTrue(reader.writeCardWithScript(SCRIPT, "89860113901902134500", "460001234567890", "13912345678")
				.startsWith("89860113901902134500||-2||"));
		// A command written as S9FXX, without the empty comma fields of S,,9FXX, gives -6 even
		// with the right ICCID.
		assertTrue(reader.writeCardWithScript("!A0A40000023F00,S9FXX", ICCID, "460001234567890", "13912345678")
				.startsWith(ICCID + "||-6||"));
		// Success is the bare string "0". The reads that follow confirm that the IMSI argument,
		// the SMS centre from the script's write and the phone argument all reached the card.
		assertEquals("0", reader.writeCardWithScript(SCRIPT, ICCID, "460001234567890", "13912345678"));
		assertEquals("460001234567890", reader.readImsi());
		assertEquals("13800100500", reader.readMsgCenterNumber());
		assertEquals("13912345678", reader.queryPhoneNumber());
	}

	@Test
	public void writesTheSmsCentre() throws Exception {
		reader = sim(null, NO_PHONE);
		// The +86 prefix is accepted on write but is not part of what readMsgCenterNumber returns.
		assertEquals(1, reader.writeMsgCenterNumber("+8613800100500", null));
		assertEquals("13800100500", reader.readMsgCenterNumber());
		// Also returns 1 and replaces the earlier centre.
		assertEquals(1, reader.writeMsgCenterNumberSimple("13900200600", (byte) 0));
		assertEquals("13900200600", reader.readMsgCenterNumber());
		// A number too short after +86 is refused with -1, whereas a card that does not answer
		// gives 3.
		assertEquals(-1, reader.writeMsgCenterNumber("+861380010", null));
	}

	@Test
	public void readsThePhoneNumberThenPowersOff() throws Exception {
		// A record of all FF reads as no number, "-1".
		assertEquals("-1", sim(null, NO_PHONE).queryPhoneNumber());
		reader = sim(null, PHONE);
		assertEquals("13912345678", reader.queryPhoneNumber());
		// After queryPhoneNumber the card no longer answers: transmitCard throws IOException, so
		// that call leaves the SIM powered off.
		try {
			sunrise.transmitCard(new byte[] { (byte) 0xA0, (byte) 0xA4, 0, 0, 2, 0x3F, 0 });
			throw new AssertionError("the card is still powered");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void aRemovedCardGivesFailureCodes() throws Exception {
		reader = sim(null, PHONE);
		// Once powerOffSim runs, each call reports its own code: "-1" for the string reads, 3 for
		// the int writes, -5 after the ICCID for the script, and "-4" for readSmsc and
		// writeMobileCard.
		sunrise.powerOffSim();
		assertEquals("-1", reader.queryIccId());
		assertEquals("-1", reader.checkCard());
		assertEquals("-1", reader.queryPhoneNumber());
		assertEquals(3, reader.writeImsi("460001234567890"));
		assertEquals(3, reader.writeMsgCenterNumber("13800100500", null));
		assertTrue(reader.writeCardWithScript("!A0A40000023F00,S,,9FXX", ICCID, "460001234567890", "13912345678")
				.startsWith(ICCID + "||-5||"));
		assertEquals("-4", reader.readSmsc());
		assertEquals("-4", reader.writeMobileCard("12900034"));
	}

	@Test
	public void statusWordOnlyAnswersGiveFailureCodes() throws Exception {
		// A two-byte IMSI and a one-byte third argument give records too short for a value, so
		// both reads give "-1".
		reader = insert(new SimCardStub(ICCID_ON_CARD, "0849", "FF", NO_PHONE, EF_2F02));
		assertEquals("-1", reader.readImsi());
		assertEquals("-1", reader.readMsgCenterNumber());

		final SimCardStub card = new SimCardStub(ICCID_ON_CARD, null, repeat("FF", 40), NO_PHONE, EF_2F02);
		// Passes every APDU to the SimCardStub except the one it intercepts, so the rest of the
		// card behaves as usual.
		reader = insert(new CardStub() {
			public byte[] atr() {
				return card.atr();
			}

			/** 6F40's record is written, but reading it back finds no record. */
			public byte[] transmit(byte[] apdu) {
				// INS 0xB2 is READ RECORD. Byte 4 is the expected length, 0x1C = 28, the size of
				// NO_PHONE. 6A83 is the ISO 7816 record-not-found status, sent with no data.
				boolean readsThePhone = apdu[1] == (byte) 0xB2 && apdu[4] == 0x1C;
				return readsThePhone ? new byte[] { 0x6A, (byte) 0x83 } : card.transmit(apdu);
			}
		});
		// A bare status word makes queryPhoneNumber give "-1", and makes the script fail with -12
		// although its writes went through.
		assertEquals("-1", reader.queryPhoneNumber());
		assertTrue(reader.writeCardWithScript(SCRIPT, ICCID, "460001234567890", "13912345678")
				.startsWith(ICCID + "||-12||"));
	}

	@Test
	public void readsTheSmscFile() throws Exception {
		reader = sim(null, NO_PHONE);
		// readSmscHb gives the first 8 of the 10 bytes.
		assertEquals(EF_2F02, reader.readSmsc());
		assertEquals(EF_2F02.substring(0, 16), reader.readSmscHb());
	}

	@Test
	public void writeMobileCardKeepsTheWholeAnswer() throws Exception {
		reader = sim(null, NO_PHONE);
		// The argument is 111 bytes of AB followed by 12900034. The expected result is 30 followed
		// by 12900034.
		assertEquals("3012900034", reader.writeMobileCard(repeat("AB", 111) + "12900034"));
	}

	@Test
	public void readsBankCardPanAndExpiry() throws Exception {
		reader = insert(new BankCardStub("6222021234567890123", "291231"));
		// readPanAndExpiry gives the PAN and the expiry joined by =, in that order.
		assertEquals("6222021234567890123=291231", reader.readPanAndExpiry());
	}

	@Test
	public void parsesTwoByteTagsAndLongLengths() {
		String value = repeat("11", 129);
		// 9F has its low five bits all set, so the tag takes a second byte: 9F36, length 02, value
		// 0031. 5F24 then has length byte 81, meaning one more length byte follows; 0x81 = 129, so
		// its value is 258 hex digits.
		Map map = SimCardReader.parseTlvToMap("9F360200315F2481" + "81" + value);
		assertEquals("0031", map.get("9F36"));
		assertEquals(value, map.get("5F24"));
		// Here the 129-byte value sits under tag 70 with the same long length form. parseTlvToList
		// gives one String[] per element, with the tag at index 0 and the value at index 2.
		List list = SimCardReader.parseTlvToList("9F36020031" + "708181" + value);
		assertEquals("9F36", ((String[]) list.get(0))[0]);
		assertEquals(value, ((String[]) list.get(1))[2]);
	}
}
