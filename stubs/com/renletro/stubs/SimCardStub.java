// Stand-in: a GSM SIM card. A small file system (3F00 with 2FE2 and 2F02; 7F10 with the records
// 6F40 and 6F42; 7F20 and 7FF0 with 6F07) that answers the APDUs SimCardReader sends, and keeps
// what is written to it.
package com.renletro.stubs;

import com.renletro.util.HexUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimCardStub implements CardStub {
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private String directory = "3F00";
	private String selected = "3F00";
	private byte[] proactiveCommand = new byte[0];

	/**
	 * The files' contents in hex, as the card stores them.
	 *
	 * @param iccid 2FE2, 10 bytes, digits swapped in pairs
	 * @param imsi both 6F07 copies, 9 bytes; null for a blank card
	 * @param smsParameters the record of 6F42, 40 bytes
	 * @param phone the record of 6F40, 28 bytes
	 * @param ef2F02 2F02, 10 bytes
	 */
	public SimCardStub(String iccid, String imsi, String smsParameters, String phone, String ef2F02) {
		String imsiFile = imsi == null ? "FFFFFFFFFFFFFFFFFF" : imsi;
		files.put("3F00/2FE2", HexUtil.hexToBytes(iccid));
		files.put("3F00/2F02", HexUtil.hexToBytes(ef2F02));
		files.put("7F10/6F40", HexUtil.hexToBytes(phone));
		files.put("7F10/6F42", HexUtil.hexToBytes(smsParameters));
		files.put("7F20/6F07", HexUtil.hexToBytes(imsiFile));
		files.put("7FF0/6F07", HexUtil.hexToBytes(imsiFile));
	}

	public byte[] atr() {
		directory = "3F00";
		selected = "3F00";
		return HexUtil.hexToBytes("3B9F95801FC78031E073FE21");
	}

	public byte[] transmit(byte[] apdu) {
		int p1 = apdu[2] & 0xFF;
		int p2 = apdu[3] & 0xFF;
		int p3 = apdu.length > 4 ? apdu[4] & 0xFF : 0;
		byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), apdu.length);
		byte[] file = files.get(selected);
		switch (apdu[1] & 0xFF) {
		case 0xA4: // SELECT; class 00 with P2 0C wants no response
			return select(HexUtil.bytesToHex(data, 2), apdu[0] == 0 && p2 == 0x0C);
		case 0xC0: // GET RESPONSE: the selected file's id at bytes 4-5
			// Only the file id is filled in; a GSM SIM's response also gives the file's size and
			// type, which are left zero here.
			byte[] response = new byte[p3];
			System.arraycopy(HexUtil.hexToBytes(selected.substring(selected.length() - 4)), 0, response, 4, 2);
			return reply(response);
		case 0xB0: // READ BINARY
			int offset = (p1 << 8) | p2;
			if (file == null || offset + p3 > file.length) {
				return status(0x6B00);
			}
			return reply(Arrays.copyOfRange(file, offset, offset + p3));
		case 0xB2: // READ RECORD: a record file here holds record 1 alone
			return file == null || p1 != 1 || p3 != file.length ? status(0x6700) : reply(file.clone());
		case 0xDC: // UPDATE RECORD
			if (file == null || p1 != 1 || data.length != file.length) {
				return status(0x6700);
			}
			files.put(selected, data);
			return OK;
		case 0xF4: // the IMSI, written to both copies
			files.put("7F20/6F07", Arrays.copyOfRange(data, 0, 9));
			files.put("7FF0/6F07", Arrays.copyOfRange(data, 9, 18));
			return OK;
		case 0x10: // TERMINAL PROFILE
		case 0x14: // TERMINAL RESPONSE
			return OK;
		case 0xC2: // ENVELOPE: the card answers with a DISPLAY TEXT to fetch
			proactiveCommand = displayText(data);
			return new byte[] { (byte) 0x91, (byte) proactiveCommand.length };
		case 0x12: // FETCH
			return reply(Arrays.copyOf(proactiveCommand, p3));
		default:
			return status(0x6D00);
		}
	}

	private byte[] select(String fid, boolean noResponse) {
		boolean isDirectory = fid.equals("3F00") || fid.startsWith("7F");
		String path = isDirectory ? fid : (fid.startsWith("2F") ? "3F00" : directory) + "/" + fid;
		boolean found = files.containsKey(path);
		for (String key : files.keySet()) {
			found |= key.startsWith(path + "/");
		}
		if (!found) {
			return status(0x9404);
		}
		selected = path;
		if (isDirectory) {
			directory = path;
		}
		return noResponse ? OK : new byte[] { (byte) 0x9F, (byte) (isDirectory ? 0x16 : 0x0F) };
	}

	/** DISPLAY TEXT "0" followed by the envelope's last four bytes: what the card made of the message. */
	private static byte[] displayText(byte[] envelope) {
		byte[] command = HexUtil.hexToBytes("D0118103012181820281028D06043000000000");
		System.arraycopy(envelope, envelope.length - 4, command, command.length - 4, 4);
		return command;
	}

	private static byte[] reply(byte[] data) {
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		System.arraycopy(OK, 0, answer, data.length, 2);
		return answer;
	}

	private static byte[] status(int word) {
		return new byte[] { (byte) (word >> 8), (byte) word };
	}
}
