package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.renletro.stubs.OtgReaderStub;
import com.renletro.stubs.SimCardStub;
import com.renletro.util.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** The reader's direct commands, on the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCommandsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Only a key and no server: these tests never send a block for decoding.
	 */
	private final ManagerInfo info = new ManagerInfo().key("00112233445566778899AABBCCDDEEFF");

	private SunriseReader reader() {
		return new SunriseReader(context, new IdBlocks.Recorder(), null, null, info);
	}

	private static SimCardStub sim() {
		return new SimCardStub("98681031091820315476", null, "", "", "");
	}

	/**
	 * Passes only on an IOException with exactly this message; the AssertionError from fail is not
	 * an IOException, so it is not swallowed.
	 */
	private static void assertFails(String message, Command command) {
		try {
			command.run();
			fail("expected: " + message);
		} catch (IOException e) {
			assertEquals(message, e.getMessage());
		}
	}

	interface Command {
		void run() throws IOException;
	}

	@Test
	public void connectsToAnAttachedReaderAndReadsItsNumber() throws Exception {
		final SunriseReader reader = reader();
		// Nothing attached yet: connect gives -1 and commands fail with the not-connected message.
		assertEquals(-1, reader.connect());
		assertFails("阅读器未连接", () -> reader.readCardNo());
		new OtgReaderStub("S7E1000001", "A1B2", 4050, null, null).attach(context, "SUNRISE");
		assertEquals(0, reader.connect());
		assertEquals("000000000000" + "53374531303030303031", reader.readCardNo());
		// The stub sends 4050 mV as 0F D2, which readBattery must report as 0.5.
		assertEquals(0.5, reader.readBattery(), 1e-9);
	}

	@Test
	public void drivesTheSimCard() throws Exception {
		new OtgReaderStub("S7E1000001", "A1B2", 4050, null, null).attach(context, "SUNRISE");
		final SunriseReader empty = reader();
		empty.connect();
		// This stub holds no card, so the power-on command 0x11 gets status 1.
		assertFails("SIM卡上电失败", () -> empty.powerOnSim());

		new OtgReaderStub("S7E1000001", "A1B2", 4050, null, sim()).attach(context, "SUNRISE");
		final SunriseReader reader = reader();
		reader.connect();
		assertArrayEquals(HexUtil.hexToBytes("3B9F95801FC78031E073FE21"), reader.powerOnSim());
		assertEquals("9F16", HexUtil.bytesToHex(reader.transmitCard(HexUtil.hexToBytes("A0A40000023F00")), 2));
		reader.transmitCard(HexUtil.hexToBytes("A0A40000022FE2"));
		byte[] iccid = reader.transmitCard(HexUtil.hexToBytes("A0B000000A"));
		// READ BINARY of 10 bytes on 2FE2 returns the ICCID as stored, followed by 9000.
		assertEquals("986810310918203154769000", HexUtil.bytesToHex(iccid, iccid.length));
		reader.powerOffSim();
		// After power-off the stub rejects command 0x12 with status 1.
		assertFails("TransmitCard失败", () -> reader.transmitCard(HexUtil.hexToBytes("A0A40000023F00")));
	}

	@Test
	public void checksTheMakerAndYear() {
		// Year 0x7D1 (2001) from maker ACME still counts as valid, while below a SUNRISE reader
		// from 2015 (0x7DF) does not and one from 2017 does.
		new OtgReaderStub("S7D1000001", "A1B2", 4050, null, null).attach(context, "ACME");
		SunriseReader other = reader();
		other.connect();
		assertEquals("ACME", other.getUsbManufacturer());
		assertTrue(other.isDeviceValid());

		new OtgReaderStub("S7E1000001", "A1B2", 4050, null, null).attach(context, "SUNRISE");
		SunriseReader current = reader();
		current.connect();
		assertTrue(current.isDeviceValid());

		new OtgReaderStub("S7DF000001", "A1B2", 4050, null, null).attach(context, "SUNRISE");
		SunriseReader old = reader();
		old.connect();
		assertFalse(old.isDeviceValid());
	}

	@Test
	public void releaseClosesTheLinkAndForgetsTheSettings() throws Exception {
		new OtgReaderStub("S7E1000001", "A1B2", 4050, null, null).attach(context, "SUNRISE");
		final SunriseReader reader = reader();
		reader.connect();
		// connect registers this ManagerInfo with ReaderManagerService; release clears it and
		// closes the link, so later commands fail as not connected.
		assertEquals(info, ReaderManagerService.getManager().getManagerInfo());
		reader.release();
		assertNull(ReaderManagerService.getManager().getManagerInfo());
		assertFails("阅读器未连接", () -> reader.readBattery());
	}
}
