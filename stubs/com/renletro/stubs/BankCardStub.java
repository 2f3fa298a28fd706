// Stand-in: a bank card. It answers the directory select, the directory record with its AID, the
// select of that AID and the record with its PAN (5A) and expiry (5F24), from what it is given.
package com.renletro.stubs;

import com.renletro.util.HexUtil;

import java.nio.charset.StandardCharsets;

public class BankCardStub implements CardStub {
	private static final String DIRECTORY = "1PAY.SYS.DDF01";
	private static final String AID = "A0000003330101";
	private final String pan;
	private final String expiry;
	private boolean applicationSelected;

	/** @param expiry YYMMDD */
	public BankCardStub(String pan, String expiry) {
		this.pan = pan;
		this.expiry = expiry;
	}

	public byte[] atr() {
		applicationSelected = false;
		return HexUtil.hexToBytes("3B6800000073C84013009000");
	}

	public byte[] transmit(byte[] apdu) {
		String command = HexUtil.bytesToHex(apdu, apdu.length);
		if (command.startsWith("00A40400")) { // SELECT by name
			String name = command.substring(10);
			applicationSelected = name.equals(AID);
			byte[] directory = DIRECTORY.getBytes(StandardCharsets.US_ASCII);
			if (applicationSelected || name.equals(HexUtil.bytesToHex(directory, directory.length))) {
				// The FCI holds only the DF name (84); a real EMV card's FCI also carries the
				// proprietary template A5.
				return reply(tlv("6F", tlv("84", name)));
			}
			return HexUtil.hexToBytes("6A82");
		}
		if (command.startsWith("00B2010C")) { // record 1 of the directory (SFI 1)
			return reply(tlv("70", tlv("61", tlv("4F", AID))));
		}
		if (command.startsWith("00B20114") && applicationSelected) { // record 1 of SFI 2
			return reply(tlv("70", tlv("5A", pan.length() % 2 == 0 ? pan : pan + "F") + tlv("5F24", expiry)));
		}
		return HexUtil.hexToBytes("6A83");
	}

	private static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	private static byte[] reply(String hex) {
		return HexUtil.hexToBytes(hex + "9000");
	}
}
