/*
 * Runs readCardWithTimeout end to end. Each test attaches an OtgReaderStub holding an ID block to
 * Robolectric's USB manager, starts a DecodeServerStub on loopback, points a ManagerInfo at it,
 * connects a SunriseReader and checks the result code and what the Recorder received. Servers are
 * closed after each test. JUnit builds a fresh instance, and so a fresh Recorder, per test, so
 * only tests that read twice clear recorder.card between reads.
 */
package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.renletro.config.ReaderConfig;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.nfc.BytesToText;
import com.renletro.stubs.DecodeServerStub;
import com.renletro.stubs.OtgReaderStub;
import com.renletro.util.HexUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Reading ID cards with readCardWithTimeout, on the reader and decode server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ReadCardTest {
	private static final String KEY = "00112233445566778899AABBCCDDEEFF";
	/**
	 * Characters 1-3 are the reader's year in hex: 0x7E1 is 2017.
	 */
	private static final String NUMBER_2017 = "S7E1000001";
	/**
	 * Approves every retry, so only the reader's own handling or the timeout can stop a read that
	 * keeps failing.
	 */
	private static final RetryPolicy ALWAYS = attempt -> true;
	private final Context context = RuntimeEnvironment.getApplication();
	private final IdBlocks.Recorder recorder = new IdBlocks.Recorder();
	private final List<DecodeServerStub> servers = new ArrayList<DecodeServerStub>();

	@After
	public void closeServers() throws IOException {
		for (DecodeServerStub server : servers) {
			server.close();
		}
	}

	private DecodeServerStub server(String key, boolean json) throws IOException {
		DecodeServerStub server = new DecodeServerStub(key, json);
		servers.add(server);
		return server;
	}

	private static ManagerInfo info(String key, ReaderServerInfo server) {
		return new ManagerInfo().key(key).host(server.host()).port(server.port());
	}

	/**
	 * Attaching replaces the static stub that every USB transfer goes to, so a reader built
	 * earlier would talk to the newest stub; each test reads before building its next reader.
	 */
	private SunriseReader reader(byte[] idBlock, String number, ManagerInfo info, RetryPolicy retryPolicy) {
		new OtgReaderStub(number, "A1B2", 4000, idBlock, null).attach(context, "SUNRISE");
		SunriseReader reader = new SunriseReader(context, recorder, null, retryPolicy, info);
		assertEquals(0, reader.connect());
		return reader;
	}

	@Test
	public void residentCardThroughSharedKey() throws Exception {
		ManagerInfo info = info(KEY, server(KEY, false).info());
		assertEquals(0, reader(IdBlocks.RESIDENT, NUMBER_2017, info, null).readCardWithTimeout(5000));
		// The text callback gets bytes 3 to 258, the 256-byte text after the 3-byte header.
		assertArrayEquals(Arrays.copyOfRange(IdBlocks.RESIDENT, 3, 259), recorder.text);
		assertArrayEquals(IdBlocks.PHOTO, recorder.image);
		// netDelay starts at -100, so this shows the delay callback ran.
		assertTrue(recorder.netDelay >= 0);
		IdentityCardZ card = recorder.card;
		assertEquals("张三", card.name);
		// The block holds codes, "1" for sex and "03" for ethnicity; the card must carry their
		// names.
		assertEquals("男", card.sex);
		assertEquals("回", card.ethnicity);
		assertEquals("19900102", card.birth);
		assertEquals("1990年01月02日", card.birthPrim);
		assertEquals("北京市东城区东华门大街1号", card.address);
		assertEquals("110101199001021234", card.cardNo);
		assertEquals("北京市公安局东城分局", card.authority);
		assertEquals("20100101-长期", card.period);
		assertEquals("2010.01.01-长期", card.periodPrim);
		assertEquals(IdBlocks.DN_HEX, card.dn);
	}

	@Test
	public void foreignPermanentResidentCard() throws Exception {
		ManagerInfo info = info(KEY, server(KEY, false).info());
		assertEquals(0, reader(IdBlocks.FOREIGN, NUMBER_2017, info, null).readCardWithTimeout(5000));
		IdentityCardZ card = recorder.card;
		assertEquals("I", card.idType);
		assertEquals("SMITH JOHN", card.englishName);
		assertEquals("史密斯", card.chineseName);
		assertEquals("女", card.sex);
		assertEquals("CAN110085062512", card.cardNo);
		assertEquals("CAN", card.nationality);
		assertEquals("1500", card.authorityCode);
		assertEquals("1985年06月25日", card.birthPrim);
		assertEquals("20150601", card.issuanceDate);
		assertEquals("20250601", card.expiryDate);
		assertArrayEquals(IdBlocks.PHOTO, card.avatar);
	}

	@Test
	public void chinaMobileServerAnswersJson() throws Exception {
		ManagerInfo info = info(KEY, server(KEY, true).info()).accessAccount("china_mobile");
		assertEquals(0, reader(IdBlocks.RESIDENT, NUMBER_2017, info, null).readCardWithTimeout(5000));
		IdentityCardZ card = recorder.card;
		assertEquals("张三", card.name);
		assertEquals("男", card.sex);
		assertEquals("回", card.ethnicity);
		assertEquals("1990年01月02日", card.birth);
		assertEquals("110101199001021234", card.cardNo);
		assertEquals("2010.01.01-长期", card.period);
		assertArrayEquals(IdBlocks.PHOTO, card.avatar);
		assertEquals(IdBlocks.DN_HEX, card.dn);

		// Cleared so the null check below proves that the failing read delivered no card.
		recorder.card = null;
		ManagerInfo binary = info(KEY, server(KEY, false).info()).accessAccount("china_mobile");
		// The same account against a server that answers with the raw block instead of JSON must
		// fail with -3.
		assertEquals(-3, reader(IdBlocks.RESIDENT, NUMBER_2017, binary, null).readCardWithTimeout(5000));
		assertNull(recorder.card);
	}

	@Test
	public void withoutKeyOnlyUndecodedBytes() throws Exception {
		// An empty key and a keyless server: the answer comes back unencrypted and undecoded, so
		// the card carries the whole block and no text callback fires.
		ManagerInfo info = info("", server(null, false).info());
		assertEquals(0, reader(IdBlocks.RESIDENT, NUMBER_2017, info, null).readCardWithTimeout(5000));
		assertArrayEquals(IdBlocks.RESIDENT, recorder.card.originalBytesNotDecode);
		assertNull(recorder.card.name);
		assertNull(recorder.text);
	}

	@Test
	public void noIdCardEndsAtOnce() throws Exception {
		ManagerInfo info = info(KEY, server(KEY, false).info());
		long start = System.currentTimeMillis();
		// No ID block: the stub answers command 0x30 with status 1. Even with every retry
		// approved, the read must return -8 well before its 10 s timeout.
		assertEquals(-8, reader(null, NUMBER_2017, info, ALWAYS).readCardWithTimeout(10000));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void serversAreTriedInTurn() throws Exception {
		// An address whose port was freed at once, so connecting there fails.
		ReaderServerInfo down = DecodeServerStub.closedServer();
		ReaderServerInfo up = server(KEY, false).info();

		SunriseReader second = reader(IdBlocks.RESIDENT, NUMBER_2017, info(KEY, up), ALWAYS);
		second.setExtraServers(Collections.singletonList(down));
		assertEquals(0, second.readCardWithTimeout(10000));

		SunriseReader none = reader(IdBlocks.RESIDENT, NUMBER_2017, info(KEY, down), ALWAYS);
		// Both servers down: any failure code but -5.
		none.setExtraServers(Collections.singletonList(DecodeServerStub.closedServer()));
		int result = none.readCardWithTimeout(10000);
		assertTrue(result < 0);
		assertNotEquals(-5, result);

		// A preferred server that is up is used even though the main host is down.
		ManagerInfo preferred = info(KEY, down).preferServers(Collections.singletonList(up));
		recorder.card = null;
		assertEquals(0, reader(IdBlocks.RESIDENT, NUMBER_2017, preferred, null).readCardWithTimeout(10000));
		assertEquals("张三", recorder.card.name);

		// No host or port at all gives -10.
		assertEquals(-10, reader(IdBlocks.RESIDENT, NUMBER_2017, new ManagerInfo().key(KEY), null)
				.readCardWithTimeout(5000));
	}

	@Test
	public void chinaTelecomGetsTheReadersKeyFirst() throws Exception {
		DecodeServerStub server = server(KEY, false);
		byte[] readerKey = server.newReaderKey("A1B2");
		ManagerInfo info = info(KEY, server.info()).accessAccount("china_telecom")
				.theSetServer(Collections.singletonList(server.info()));
		SunriseReader reader = reader(IdBlocks.RESIDENT, NUMBER_2017, info, null);
		assertEquals(0, reader.readCardWithTimeout(5000));
		assertArrayEquals(readerKey, reader.reader.getKey());

		SunriseReader old = reader(IdBlocks.RESIDENT, "S7DF000001", info, null);
		assertEquals(0, old.readCardWithTimeout(5000));
		// A 2015 reader (0x7DF) gets no reader key, yet it still decodes with the shared KEY.
		assertNull(old.reader.getKey());
		assertEquals("张三", recorder.card.name);
	}

	@Test
	public void unicomFillsTheAuthSession() throws Exception {
		// A 15-digit ANDROID_ID; the device id expected below is this with a 0 appended, 16 hex
		// digits or 8 bytes.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f708");
		ManagerInfo info = info(KEY, server(KEY, false).info()).accessAccount("unicom_china");
		SunriseReader reader = reader(IdBlocks.RESIDENT, NUMBER_2017, info, null);
		assertEquals(0, reader.readCardWithTimeout(5000));
		// Twelve zeros and the number's ASCII in hex ('S' is 53), 32 hex digits or 16 bytes, the
		// same form readCardNo returns.
		String cardNo = "000000000000" + HexUtil.bytesToHex(NUMBER_2017.getBytes(), 10);
		assertArrayEquals(HexUtil.hexToBytes(cardNo), ReaderConfig.getCardNo());
		assertArrayEquals(HexUtil.hexToBytes("1a2b3c4d5e6f7080"), ReaderConfig.getDeviceId());
		assertTrue(BytesToText.convert(ReaderConfig.getSessionData()).startsWith("06" + cardNo));
	}
}
