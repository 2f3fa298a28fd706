/*
 * Drives a SIM card through a CardDevice by sending hex-string APDUs and checking hex replies. It
 * reads the ICCID, IMSI, phone number and message-centre number, checks that a card is blank, and
 * writes IMSI, phone-number and message-centre records and then reads them back. Every exchange
 * goes through sendApdu, which returns the reply as hex ending in the four-character status word.
 * Most operations first send a chain of commands whose replies must start with 9F, then a read or
 * write whose reply length and trailing 9000 are checked. Results come back as string or int
 * codes, and runWriteScript reports failures as iccid||code||message.
 */
package com.renletro.nfc;

import android.annotation.SuppressLint;
import android.util.Log;

import com.renletro.util.BitField;
import com.renletro.util.BytesCodec;
import com.renletro.util.HexUtil;
import com.renletro.reader.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class SimCardReader {

	private static final String TAG = SimCardReader.class.getSimpleName();
	/**
	 * Device that every command goes through. It is set once by the constructor, and
	 * readPhoneNumber powers it off after a successful read.
	 */
	CardDevice card;

	@SuppressLint("HandlerLeak")
	public SimCardReader(CardDevice card) {
		this.card = card;
	}

	/*** 连续开卡——写手机号码、IMSI */
	public String writeCardWithScript(String script, String msgCenterNum,
			String writeImsi, String writePhoneNumber) {
		// Newlines are stripped so a script split across lines still parses on "!" and ",,". A
		// null script throws here.
		return runWriteScript(script.replace("\n", ""), msgCenterNum,
				writeImsi, writePhoneNumber);
	}

	/**
	 * Returns "0" on success, otherwise formatResult(msgCenterNum, code, text) with codes from -2
	 * to -12. The steps run in this order: an ICCID match, the script commands, the IMSI write,
	 * the phone write, then read-back of both IMSI copies, the message-centre record and the phone
	 * record. Any failing step returns at once, leaving earlier writes on the card.
	 */
	private String runWriteScript(String script, String msgCenterNum,
			String writeImsi, String writePhoneNumber) {
		// The replies to the two preceding commands are not checked; only the read reply below is
		// validated.
		sendApdu("A0A40000023F00");// 选择主目录
		sendApdu("A0A40000022FE2");
		String iccid = sendApdu("A0B000000A");
		// A good reply is 24 hex chars: 10 data bytes (20 chars) followed by the status word.
		if (iccid.length() != 24) {
			return formatResult(msgCenterNum, "-5", "读卡失败");
		}
		if (!iccid.endsWith("9000")) {
			return formatResult(msgCenterNum, "-5", "读卡失败");
		}
		String cardIccid = iccid.substring(0, 20);
		// Pairwise nibble swap, e.g. "98100" pairs 98 10 become 89 01. The result must equal
		// msgCenterNum ignoring case, so that argument carries the expected ICCID and also heads
		// every error string.
		cardIccid = swapDigits(cardIccid);
		System.out.println(cardIccid);
		if (!cardIccid.equalsIgnoreCase(msgCenterNum)) {
			return formatResult(msgCenterNum, "-2", "白卡已更换,请重新读卡");
		}
		String[] scripts = script.split("!");
		String cmd = null;
		// Segments are separated by "!" and each has the form command,flag,,expected. Index 0, the
		// text before the first "!", is skipped.
		for (int i = 1; i < scripts.length; i++) {
			String str = scripts[i];
			int idx = str.indexOf(",,");
			if (-1 == idx) {
				return formatResult(msgCenterNum, "-6", "写卡脚本格式解析返回字符错误！");
			}
			// Everything after ",," is the expected reply with spaces removed, compared
			// case-insensitively.
			String res = str.substring(idx + 2).replace(" ", "");
			String command = str.substring(0, idx);
			idx = command.indexOf(",");
			if (-1 == idx) {
				return formatResult(msgCenterNum, "-6", "写卡脚本格式解析脚本命令错误！");
			}
			// Only the text before the first comma is sent. After the loop cmd holds the last
			// command, which the message-centre check reuses.
			cmd = command.substring(0, idx);
			String result = sendApdu(cmd);
			// "9FXX" accepts any reply starting with 9F; any other expected value must match the
			// whole reply.
			if (res.equalsIgnoreCase("9FXX")) {
				if (result.toUpperCase().startsWith("9F")) {
				} else {
					return formatResult(msgCenterNum, "-7", "执行脚本指令[" + cmd
							+ "]错误出错");
				}
			} else {
				if (result.equalsIgnoreCase(res)) {
				} else {
					return formatResult(msgCenterNum, "-7", "执行脚本指令[" + cmd
							+ "]错误出错");
				}
			}
		}
		String IMSIindex = "A0F4000012";
		String valueO = "809" + writeImsi;
		String valueR = "";
		// "809" is prefixed and each digit pair swapped. With a 15-digit IMSI "123456789012345"
		// this gives "081932547698103254" (9 bytes). If the combined length is odd, length/2 drops
		// the last digit.
		int length = valueO.length() / 2;
		for (int i = 0; i < length; i++) {
			String secondDigit = valueO.substring(1, 2);
			String firstDigit = valueO.substring(0, 1);
			valueR = valueR + secondDigit + firstDigit;
			valueO = valueO.substring(2);
		}
		// The 9-byte value is sent twice, 18 bytes, which matches the 12 hex in the command head.
		String IMSI = IMSIindex + valueR + valueR;
		String resultImsi = sendApdu(IMSI);
		if (!resultImsi.equalsIgnoreCase("9000")) {
			return formatResult(msgCenterNum, "-8", "加入IMIS失败");
		}
		String msg = "";
		// An empty phone number returns success right after the IMSI write and skips every
		// read-back check. A null number goes on and fails at the length check.
		if ("".equals(writePhoneNumber)) {
			return "0";
		}
		msg = "写入手机号码错误";
		// 校验手机号，并进行写入
		if (!sendApdu("A0A40000023F00").toUpperCase().startsWith("9F")) {
			return formatResult(msgCenterNum, "-9", msg);
		}
		if (!sendApdu("A0A40000027F10").toUpperCase().startsWith("9F")) {
			return formatResult(msgCenterNum, "-9", msg);
		}
		if (!sendApdu("A0A40000026F40").toUpperCase().startsWith("9F")) {
			return formatResult(msgCenterNum, "-9", msg);
		}
		String w1 = "A0DC01041C";// 写入电话号码命令
		// The record is 28 bytes (1C): 34 fixed chars, 12 swapped chars, then 10 F's.
		String writePhone = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF089168";
		if (writePhoneNumber == null || writePhoneNumber.length() != 11) {
			return formatResult(msgCenterNum, "-9", msg);
		}
		String str = writePhoneNumber + "F";
		// The number is padded with F to 12 chars and each pair swapped, e.g. "13800138000F" gives
		// "310810830 0F0" without the space, i.e. "3108108300F0".
		for (int i = 0; i < str.length() - 1; i = i + 2) {
			String secondDigit = str.substring(i + 1, i + 2);
			String firstDigit = str.substring(i, i + 1);
			writePhone = writePhone + secondDigit + firstDigit;
		}
		writePhone = writePhone + "FFFFFFFFFF";
		String writePhoneNum = w1 + writePhone;
		String rnum = sendApdu(writePhoneNum);
		if (!rnum.equalsIgnoreCase("9000")) {// 验证是否写入正确
			return formatResult(msgCenterNum, "-9", msg);
		}
		// 校验IMIS
		String checkImis = "验证IMSI失败";
		if (!sendApdu("A0A40000023F00").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-10", checkImis);
		if (!sendApdu("A0A40000027F20").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-10", checkImis);
		if (!sendApdu("A0A40000026F07").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-10", checkImis);
		// The read returns 9 data bytes plus the status word, 22 hex chars. The data must equal
		// valueR, the swapped form that was written.
		String imsi = sendApdu("A0B0000009");
		if (imsi.length() != 22)// Rapdu
		{
			return formatResult(msgCenterNum, "-10", checkImis);
		}
		String rimsi = imsi.substring(0, 18);// Rdata
		String rimsi2 = imsi.substring(18, 22);// Rstate
		if (!"9000".equalsIgnoreCase(rimsi2)) {// 验证指令执行是否成功
			return formatResult(msgCenterNum, "-10", checkImis);
		}
		if (!valueR.equalsIgnoreCase(rimsi)) {
			return formatResult(msgCenterNum, "-10", checkImis);
		}
		// 校验IMIS2
		if (!sendApdu("A0A40000023F00").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-10", checkImis);
		// Same check under a second directory, so both IMSI copies must hold valueR.
		if (!sendApdu("A0A40000027FF0").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-10", checkImis);
		if (!sendApdu("A0A40000026F07").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-10", checkImis);
		imsi = sendApdu("A0B0000009");
		if (imsi.length() != 22)// Rapdu
		{
			return formatResult(msgCenterNum, "-10", checkImis);
		}
		rimsi = imsi.substring(0, 18);// Rdata
		rimsi2 = imsi.substring(18, 22);// Rstate
		if (!"9000".equalsIgnoreCase(rimsi2)) {// 验证指令执行是否成功
			return formatResult(msgCenterNum, "-10", checkImis);
		}
		if (!valueR.equalsIgnoreCase(rimsi)) {
			return formatResult(msgCenterNum, "-10", checkImis);
		}
		// 写完IMIS校验MSM号码
		String checkMsm = "验证短信中心号码失败";
		if (!sendApdu("A0A40000023F00").toUpperCase().startsWith("9F"))
		{
			return formatResult(msgCenterNum, "-11", checkMsm);
		}
		if (!sendApdu("A0A40000027F10").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-11", checkMsm);
		if (!sendApdu("A0A40000026F42").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-11", checkMsm);
		String msg4 = sendApdu("A0B2010428");
		// The last script command must be 90 chars. Its chars 10 to 89, the 40 bytes after the
		// 10-char head, are what the record should now hold.
		if (cmd == null || cmd.length() != 90) {
			return formatResult(msgCenterNum, "-11", checkMsm);
		}
		String willmsm = cmd.substring(10, 90);
		willmsm = willmsm.toUpperCase();
		// 40 data bytes (80 chars) plus the status word.
		if (msg4.length() != 84) {
			return formatResult(msgCenterNum, "-11", checkMsm);
		}
		String rdata = msg4.substring(0, 80).toUpperCase();// Rdata
		if (!"9000".equalsIgnoreCase(msg4.substring(80, 84))) {// Rstate
			return formatResult(msgCenterNum, "-11", checkMsm);
		}
		if (!willmsm.equalsIgnoreCase(rdata)) {
			return formatResult(msgCenterNum, "-11", checkMsm);
		}
		// 校验电话号码
		String checkPhone = "电话号码校验失败";
		if (!sendApdu("A0A40000023F00").toUpperCase().startsWith("9F"))
		{
			return formatResult(msgCenterNum, "-12", checkPhone);
		}
		if (!sendApdu("A0A40000027F10").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-12", checkPhone);
		if (!sendApdu("A0A40000026F40").toUpperCase().startsWith("9F"))
			return formatResult(msgCenterNum, "-12", checkPhone);
		// Reads back the 28-byte record built in writePhone; the 56 data chars must match it
		// exactly.
		String msg5 = sendApdu("A0B201041C");
		if (msg5.length() != 60) {
			return formatResult(msgCenterNum, "-12", checkPhone);
		}
		String data = msg5.substring(0, 56).toUpperCase();
		if (!"9000".equalsIgnoreCase(msg5.substring(56, 60)))// Rstate
		{
			return formatResult(msgCenterNum, "-12", checkPhone);
		}
		if (!writePhone.equalsIgnoreCase(data)) {
			return formatResult(msgCenterNum, "-12", checkPhone);
		}
		return "0";
	}

	/*** 互换数字位 */
	private static String swapDigits(String str) {
		// Swaps each adjacent character pair, e.g. "8931" becomes "9813". The input must have even
		// length, since an odd last index reads past the end and throws
		// StringIndexOutOfBoundsException.
		String valueR = "";
		for (int index = 0; index < str.length(); index++) {
			if (index % 2 == 0) {
				valueR = valueR + str.charAt(index + 1);
			} else {
				valueR = valueR + str.charAt(index - 1);
			}
		}
		return valueR;
	}

	/*** 检查白卡 */
	public String checkCard() {
		return verifyBlankCard();
	}

	/**
	 * Returns "0" only if both IMSI reads return nine FF bytes with status 9000, otherwise "-1".
	 * The replies to the commands sent before each read are not checked here.
	 */
	private String verifyBlankCard() {
		sendApdu("A0A40000023F00");
		sendApdu("A0A40000027F20");
		sendApdu("A0A40000026F07");
		String imsi = sendApdu("A0B0000009");
		if (imsi.length() != 22)// Rapdu
		{
			return "-1";
		}
		String rimsi = imsi.substring(0, 18);// Rdata
		String rimsi2 = imsi.substring(18, 22);// Rstate
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(rimsi)) {
			return "-1";
		}
		if (!"9000".equalsIgnoreCase(rimsi2)) {// 验证指令执行是否成功
			return "-1";
		}
		sendApdu("A0A40000023F00");// 选择主目录
		sendApdu("A0A40000027FF0");
		sendApdu("A0C0000016");
		sendApdu("A0A40000026F07");// 选择IMISI文件
		String imsi2 = sendApdu("A0B0000009");// 读取结果
		if (imsi2.length() != 22) {
			return "-1";
		}
		rimsi = imsi2.substring(0, 18);// Rdata
		rimsi2 = imsi2.substring(18, 22);// Rstate
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(rimsi)) {
			return "-1";
		}
		if (!"9000".equalsIgnoreCase(rimsi2)) {// 验证指令执行是否成功
			return "-1";
		}
		return "0";
	}

	/*** 读取卡号iccId */
	public String queryIccId() {
		Logger.log("queryUsimNo");
		return readIccId();
	}

	private String readIccId() {
		String result = null;
		sendApdu("A0A40000023F00");
		sendApdu("A0A40000022FE2");
		String numbers = sendApdu("A0B000000A");
		if (numbers.length() != 24) {
			Log.e(TAG, "24 " + numbers.length());
			return "-1";
		}
		if (!numbers.substring(20, 24).equalsIgnoreCase("9000")) {
			Log.e(TAG, numbers.substring(20, 24));
			return "-1";
		}
		result = "";
		// Swaps the 20 data chars pairwise into ICCID digits, as swapDigits does, after the status
		// check.
		for (int i = 0; i < 20; i = i + 2) {
			result += numbers.substring(i + 1, i + 2) + numbers.substring(i, i + 1);
		}
		return result;
	}

	private String formatResult(String iccid, String code, String msg) {
		// E.g. ("8901", "-5", "读卡失败") gives "8901||-5||读卡失败".
		return iccid + "||" + code + "||" + msg;
	}

	/*** 从白卡上读取手机号码 */
	public String queryPhoneNumber() {
		Logger.log("queryPhoneNumber");
		return readPhoneNumber();
	}

	/**
	 * Returns the 11-digit number or "-1". The card is powered off only on the success path.
	 */
	private String readPhoneNumber() {
		String number = sendApdu("A0A40000023F00");
		if (!number.toUpperCase().startsWith("9F")) {
			return "-1";
		}
		number = sendApdu("A0A40000027F10");
		if (!number.toUpperCase().startsWith("9F")) {
			return "-1";
		}
		number = sendApdu("A0A40000026F40");
		if (!number.toUpperCase().startsWith("9F")) {
			return "-1";
		}
		// The trimmed reply must be 28 data bytes plus the status word, 60 chars.
		number = sendApdu("A0B201041C").trim();
		if (number.length() != 60) {
			return "-1";
		}
		String status = number.substring(56, 60);
		if (!status.equals("9000")) {
			return "-1";
		}
		String str = "";
		// Chars 34 to 55 follow the 34-char fixed prefix that runWriteScript writes. The 11 pairs
		// are unswapped and the first 11 chars kept, which drops the F pad.
		for (int i = 34; i < 56; i = i + 2) {
			str = str + number.charAt(i + 1) + number.charAt(i);
		}
		str = str.substring(0, 11);// 手机号码
		if (str.equals("FFFFFFFFFFF")) {
			return "-1";
		}
		card.cardPowerOff();// 读完卡后进行下电
		return str;
	}

	/*** APDU 通信 */
	private String sendApdu(String str1) {
		// The command is uppercased, logged, converted to bytes and sent.
		str1 = str1.toUpperCase();
		Log.e(TAG, "apdu:" + str1);
		Logger.log("apdu:" + str1);
		byte[] b1 = HexUtil.hexToBytes(str1);
		byte[] result = new byte[0];
		try {
			result = card.transmitCard(b1);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the transmit becomes "", while a null reply returns null.
			// readSmsc and similar callers test for both.
			return "";
		}
		if (result == null) {
			return null;
		}
		String str = HexUtil.bytesToHex(result, result.length);
		Log.e(TAG, "result:" + str);
		Logger.log("result:" + str);
		return str;
	}

	/*** 校验短信中心号码(写后校验) */
	public boolean verifyMsgCenter(String script) {
		// Passes only if the 90-char script's chars 10 to 89 equal the 80 data chars of an 84-char
		// read reply ending in 9000. A null or differently sized script fails.
		Logger.log("doMSGNumber");
		String msg4;
		msg4 = "验证短信中心号码失败";
		if (!sendApdu("A0A40000023F00").toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验1失败");
			return false;
		}
		if (!sendApdu("A0A40000027F10").toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验2失败");
			return false;
		}
		if (!sendApdu("A0A40000026F42").toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验3失败");
			return false;
		}
		String msg5 = sendApdu("A0B2010428");
		if (script != null && script.length() == 90) {
			String data2 = script.substring(10, 90);
			data2 = data2.toUpperCase();
			if (msg5.length() != 84) {// 返回指令长度不对
				Log.e(TAG, "写卡结果长度不对");

				return false;
			}
			String data = msg5.substring(0, 80).toUpperCase();
			if (!"9000".equalsIgnoreCase(msg5.substring(80, 84))) {// Rstate//返回的指令
				Log.e(TAG, "写卡结果为失败");

				return false;
			}
			if (!data2.equalsIgnoreCase(data)) {
				Log.e(TAG, "写卡结果校验不一致");

				return false;
			}
		} else {
			Log.e(TAG, "写卡指令格式错误");
			return false;
		}
		return true;
	}

	/*** 校验IMIS */
	public boolean verifyImsi(String imsi) {
		// The imsi argument must be the 18-char swapped form, as writeImsi passes valueR, not
		// plain digits. It is compared to the 9-byte read under two directories, and both must
		// match with status 9000.
		Logger.log("doIMSI");
		String msg3 = "";
		String checkImis = "验证IMSI失败";
		Log.d(TAG, "开始校验imsi");
		if (!sendApdu("A0A40000023F00").toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第一步失败");

			return false;
		}
		if (!sendApdu("A0A40000027F20").toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第二步失败");
			return false;
		}
		if (!sendApdu("A0A40000026F07").toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第三步失败");
			return false;
		}
		String imsi3 = sendApdu("A0B0000009");
		if (imsi3.length() != 22)// Rapdu
		{
			Log.e(TAG, "校验imsi第四步失败");

			return false;
		}
		String rimsi = imsi3.substring(0, 18);// Rdata
		String rimsi2 = imsi3.substring(18, 22);// Rstate
		if (!"9000".equalsIgnoreCase(rimsi2)) {// 验证指令执行是否成功
			Log.e(TAG, "校验imsi第五步失败");

			return false;
		}

		if (!imsi.equalsIgnoreCase(rimsi)) {
			Log.e(TAG, "校验imsi第六步失败");

			return false;
		}
		msg3 = "";
		checkImis = "验证IMSI失败";
		if (!sendApdu("A0A40000023F00").toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第七步失败");

			return false;
		}
		if (!sendApdu("A0A40000027FF0").toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第八步失败");

			return false;
		}
		if (!sendApdu("A0A40000026F07").toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第九步失败");

			return false;
		}
		imsi3 = sendApdu("A0B0000009");
		if (imsi3.length() != 22)// Rapdu
		{
			Log.e(TAG, "校验imsi第十步失败");

			return false;
		}
		rimsi = imsi3.substring(0, 18);// Rdata
		rimsi2 = imsi3.substring(18, 22);// Rstate
		if (!"9000".equalsIgnoreCase(rimsi2)) {// 验证指令执行是否成功
			Log.e(TAG, "校验imsi第十一步失败");
			return false;
		}
		if (!imsi.equalsIgnoreCase(rimsi)) {
			Log.e(TAG, "校验imsi第十二步失败");
			return false;
		}
		return true;
	}

	/*** 写IMIS */
	public int writeImsi(String imsi) {
		Logger.log("writeIMSI");
		// Returns 3 if the ICCID reply is not 24 chars, 0 if the write or its read-back fails, and
		// 1 on success.
		String numbers = null;
		String[] requestCodes = { "A0A40000023F00", "A0A40000022FE2", "A0B000000A" };
		// Only the last reply, from the read, is kept and checked; the first two replies are
		// overwritten.
		for (int i = 0; i < requestCodes.length; i++) {
			numbers = sendApdu(requestCodes[i]);
		}
		if (numbers.length() != 24) {
			Log.e(TAG, "卡号长度不对");
			return 3;
		}
		// 写IMSI
		String IMSIindex = "A0F4000012";
		// Same encoding as runWriteScript: "809" plus the IMSI, pairwise swapped, written twice
		// into 18 bytes.
		String valueO = "809" + imsi;
		String valueR = "";
		int length = valueO.length() / 2;
		for (int i = 0; i < length; i++) {
			String secondDigit = valueO.substring(1, 2);
			String firstDigit = valueO.substring(0, 1);
			valueR += secondDigit + firstDigit;
			valueO = valueO.substring(2);
		}
		String IMSI = IMSIindex + valueR + valueR;
		String resultImsi = sendApdu(IMSI).replace(" ", "");
		if (!"9000".equals(resultImsi)) {
			Log.e(TAG, "写入IMSI失败");
			return 0;
		}
		if (!verifyImsi(valueR)) {
			return 0;
		}
		Log.e(TAG, "写入IMSI成功");
		return 1;
	}

	/*******
	 * 写短信中心号码(写后校验)
	 * 
	 * @return -1.号码长度错误 0.写入失败 1.写入成功 3.卡号长度不对
	 */
	public int writeMsgCenterNumber(String number, String script) {
		Logger.log("writeMSGNumber");
		// A leading "+86" is dropped. The remaining number must have at least 11 chars or -1 is
		// returned.
		if (number.startsWith("+86")) {
			number = number.substring(3, number.length());
		}
		if (number.length() < 11) {
			Log.e(TAG, "短信中心号长度错误");
			Logger.log("短信中心号长度错误");

			return -1;
		}

		String answer = "";
		String[] requestCodes = { "A0A40000023F00", "A0A40000022FE2", "A0B000000A" };
		for (int i = 0; i < requestCodes.length; i++) {
			answer = sendApdu(requestCodes[i]);
		}
		if (answer.length() != 24) {
			Log.e(TAG, "卡号长度不对");
			return 3;
		}
		// "801986" plus the number plus an F pad is pairwise swapped into valueR. An odd total
		// length drops the last char.
		String msg = "801986" + number + "F";
		String valueR = "";
		int size = msg.length() / 2;
		for (int i = 0; i < size; i++) {
			valueR = valueR + msg.substring(1, 2) + msg.substring(0, 1);
			msg = msg.substring(2);
		}
		// Fixed script in the same "!command,flag,,expected" format as runWriteScript. The last
		// segment writes the 40-byte record with valueR embedded and expects exactly 9000.
		msg = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
				+ valueR + "FFFFFFFFFFFF" + ",S,,9000";
		String[] scripts = msg.split("!");
		// The script argument is overwritten here. After the loop it holds the last command sent,
		// which verifyMsgCenter checks against the card.
		script = null;
		for (int i = 1; i < scripts.length; i++) {
			String str = scripts[i];
			int idx = str.indexOf(",,");
			if (-1 == idx) {
				Log.e(TAG, "写卡脚本格式解析返回字符错误！");

				return 0;
			}
			// Unlike runWriteScript, the expected value is only trimmed, and the later comparison
			// is case-sensitive.
			String res = str.substring(idx + 2).trim();
			String command = str.substring(0, idx);
			idx = command.indexOf(",");
			if (-1 == idx) {
				Log.e(TAG, "写卡脚本格式解析脚本命令错误！");

				return 0;
			}
			script = command.substring(0, idx);
			String result = sendApdu(script);
			if ("9FXX".equals(res)) {
				if (!result.toUpperCase().startsWith("9F")) {
					Log.e(TAG, "写入脚本里的前置指令出错");

					return 0;
				}
			} else {
				String result2 = "";
				// Spaces are removed from the reply before it is compared exactly with res.
				String[] s = result.split(" ");
				for (int j = 0; j < s.length; j++) {
					result2 += s[j];
					result2 = result2.trim();
				}
				if (!result2.equals(res)) {
					Log.e(TAG, "写入脚本里的最终指令出错");
					return 0;
				}
			}
		}

		if (!verifyMsgCenter(script)) {
			Log.e(TAG, "校验短信中心号失败");
			return 0;
		} else {
			return 1;
		}
	}

	/*******
	 * 写短信中心号码
	 */
	public int writeMsgCenterNumberSimple(String number, byte type) {
		// Delegates with a null script, which writeMsgCenterNumber replaces before use. The type
		// argument is not passed on.
		return writeMsgCenterNumber(number, null);
	}

	/*** 读取短信中心号码 */
	public String readSmsc() {
		Logger.log("readMobileCardSM");
		String numbers = "";
		sendApdu("A0A40000023F00");
		sendApdu("A0A40000022F02");
		sendApdu("A0C000000F");
		numbers = sendApdu("A0B000000A");
		// "-4" means no reply or an exchange exception, "-1" a reply shorter than 20 chars.
		// Otherwise the first 20 hex chars are returned raw, unswapped.
		if (null == numbers || numbers.equals("")) {
			return "-4";
		}

		if (numbers.length() < 20) {
			return "-1";
		}
		return (numbers.substring(0, 20));
	}

	/*** 读取短信中心号码 */
	public String readSmscHb() {
		Logger.log("readMobileCardSM_hb");
		String numbers = "";
		sendApdu("00A4000C022F02");
		numbers = sendApdu("00B0000008");
		if (null == numbers || numbers.equals("")) {
			return "-4";
		}
		if (numbers.length()<20) {
			return "-1";
		}
		// The reply must have at least 20 chars, but only its first 16 are returned.
		return (numbers.substring(0, 16));
	}

	/*********
	 * 读取卡片ICCID原始数据
	 */
	public String readCardInfo() {
		Logger.log("readMobileCardInfo");
		String numbers = "";
		sendApdu("A0A40000023F00");
		sendApdu("A0A40000022FE2");
		numbers = sendApdu("A0B000000A");
		if (null == numbers || numbers.equals("")) {
			return "-4";
		}
		if (numbers.length() < 24) {
			return "-1";
		}
		// Returns the raw reply minus its last four chars, without checking that they are 9000.
		return numbers.substring(0, numbers.length() - 4);
	}

	/*** 写移动卡短信中心号码 */
	public String writeMobileCard(String script) {
		Logger.log("writeMobileCard");
		// A 230-char script gets a 72-char fixed prefix, making 302 hex chars (151 bytes, 97 in
		// hex), the length byte at the end of the head used below.
		if(script.length()==230)
		{
			script="D1819402028381060891683108100005F00B81836008A1018016937FF621218190912123"+script;
		}
		String msg = "";
		List<String> res = new ArrayList<String>();
		res.add("a010000015ffffffffffffffffffffffffffffffffffffffffff");
		res.add("a01400000c810301250082028281030110");
		res.add("a01400000c810301050082028281030110");
		res.add("a01400000c810301030082028281030110");
		int resIndex = 0;
		// Tries each of the four commands in turn and stops early once a reply is exactly "9000".
		// A reply shorter than 4 chars breaks out of the loop.
		while (!msg.equals("9000") && resIndex < res.size()) {
			msg = sendApdu(res.get(resIndex));
			if (null == msg || msg.equals("")) {
				return "-4";
			}
			int answerLength = msg.length();
			if (answerLength < 4) {
				Log.e(TAG, "写卡失败");
				break;
			}
			String findStr = "";
			if (answerLength >= 4) {
				// Looks at the first status byte. When it is 91, the follow-up command below is
				// sent with the second status byte as its length.
				findStr = msg.substring(answerLength - 4, answerLength - 2);
				if (findStr.equals("91")) {
					// 91XX 表示有待取数据，按首次应答长度取状态字
					do {
						// Both substrings use answerLength from the reply that entered the loop.
						// Each new reply is read at those same offsets, and the loop repeats while
						// the byte there is 90.
						String req = msg.substring(answerLength - 2, answerLength);
						msg = sendApdu("a0" + "12" + "0000" + req);
						if (null == msg || msg.equals("")) {
							return "-4";
						}
						findStr = msg.substring(answerLength - 4, answerLength - 2);
					} while (findStr.equals("90"));
				}
			}
			resIndex++;
		}
		// The script is sent only if the loop ended on "9000". Otherwise msg keeps the last reply
		// and goes straight to the length check.
		if (msg.equals("9000")) {
			msg = sendApdu("a0c2000097" + script);
			if (null == msg || msg.equals("")) {
				return "-4";
			}
			// A non-9000 reply gets one follow-up command using its last byte as the length. That
			// follow-up must end in 9000 or "-5" is returned.
			if (!msg.equals("9000")) {
				int answerLength = msg.length();
				String req = msg.substring(answerLength - 2, answerLength);
				msg = sendApdu("a0" + "12" + "0000" + req);
				if (null == msg || msg.equals("")) {
					return "-4";
				}
			}
			String status = msg.substring(msg.length() - 4, msg.length());
			if (!status.equals("9000")) {
				return "-5";
			}
		}
		Log.e(TAG, msg);
		Logger.log("写卡结果:" + msg);

		// Replies under 28 chars, including a bare "9000", return "-1".
		if (msg.length() < 28) {
			return "-1";
		}

		// Only the trailing status word is removed. The "30" is then put in front of what remains.
		msg = msg.replace("D0118103012181820281028D060430", "");
		if (msg.endsWith("9000")) {
			msg = msg.substring(0, msg.length() - 4);
		}
		msg = "30" + msg;
		return msg;
	}

	/*** 读取本机IMSI */
	public String readImsi() {
		Logger.log("readCardIMSI");
		String[] requestCodes = { "A0A40000023F00", "A0A40000027F20", "A0A40000026F07", "A0B0000009" };
		String answer = "";
		// Only the reply to the final read is kept.
		for (String s : requestCodes) {
			answer = sendApdu(s);
		}
		if (answer.length() != 22) {
			return "-1";
		}
		// Unswaps the 18 data chars and drops the three-char "809" head. E.g. "081932547698103254"
		// gives "809123456789012345", returned as "123456789012345".
		answer = swapDigits(answer.substring(0, 18));
		return answer.substring(3, 3 + 15);
	}

	/*** 读取短信中心号码 */
	public String readMsgCenterNumber() {
		Logger.log("readCardMSGNumber");
		String[] requestCodes = { "A0A40000023F00", "A0A40000027F10", "A0A40000026F42", "A0B2010428" };
		String answer = "";
		for (String s : requestCodes) {
			answer = sendApdu(s);
		}
		if (answer.length() != 84) {
			return "-1";
		}
		// Takes chars 56 to 77 of the 84-char reply, unswaps them and keeps the first 11 digits.
		// Neither the status word nor the number's length is checked.
		answer = swapDigits(answer.substring(56, 78)).substring(0, 11);
		return answer;
	}

	/*********
	 * 读取卡片卡号和有效期
	 */
	public String readPanAndExpiry() {
		// Returns "PAN=expiry" with every F removed, or "" if any command fails.
		String res = "";
		String SELECT_PPSE = "00A404000E315041592E5359532E4444463031";

		String READ_RECORD = "00B2010C00";

		String SELECT = "00A40400";

		String GET_DATA = "00B2011400";
		String[] apdus = { SELECT_PPSE, READ_RECORD, SELECT, GET_DATA };
		for (int i = 0; i < apdus.length; i++) {
			res = sendApdu(apdus[i]);
			if (res == null || res.equals("")) {
				res = "";
				break;
			}
			// A reply that is null, empty or not ending in 9000 clears res and stops the chain. A
			// reply under 4 chars throws.
			String rs = res.substring(res.length() - 4, res.length());
			if (!rs.equals("9000")) {
				res = "";
				break;
			}
			// 从返回数据中提取aid数据

			if (i == 1) {

				// From the second reply, a length is taken from byte index 5. A slice starting at
				// hex char 10 and spanning length*2+2 chars, one byte more than length, is
				// appended to the SELECT head before it is sent.
				byte[] bs = BytesCodec.hexToBytes(res);
				int length = BitField.toInt(true, 0, 1, bs[5]);
				String aid = res.substring(10, 10 + length * 2 + 2);
				apdus[i + 1] += aid;

			}
		}

		if (res.length() > 20) {
			// Strips the status word, takes the value of the first top-level TLV, and parses that
			// value's own TLVs.
			List<String[]> list = parseTlvToList(res.substring(0, res.length() - 4));
			String[] strings = list.get(0);
			Map<String, String> map = parseTlvToMap(strings[2]);
			// A missing 5A or 5F24 tag yields the text "null" in its place.
			res =  map.get("5A")+ "=" + map.get("5F24");
			res=res.replace("F", "");
		}
		return res;
	}

	/**
	 * Parses a hex TLV string into tag→value. Tags are one byte, or two when the low five bits of
	 * the first byte are all set (e.g. 5F24). A length byte above 0x80, e.g. 0x81, means the low
	 * part gives the number of length bytes that follow. A repeated tag keeps the last value.
	 * Null, odd-length, non-hex or truncated input throws RuntimeException, and "" yields an empty
	 * map.
	 */
	public static Map parseTlvToMap(String TLVString) {
		Log.i(TAG, TLVString);
		if (TLVString == null || TLVString.length() % 2 != 0) {
			throw new RuntimeException("Invalid tlv, null or odd length");
		}
		Map<String, String> TLVMap = new HashMap<String, String>();
		int index = 0;
		while (index < TLVString.length()) {
			String tag;
			String len;
			String val;
			try {
				tag = TLVString.substring(index, index += 2);
				if ((Integer.parseInt(tag, 16) & 0x1f) == 0x1f) {
					tag += TLVString.substring(index, index += 2);
				}
				len = TLVString.substring(index, index += 2);
				int valueLength = Integer.parseInt(len, 16);
				if (valueLength > 128) {
					len = TLVString.substring(index, index += 2 * (valueLength - 128));
					valueLength = Integer.parseInt(len, 16);
				}
				// index advances past the value so the loop continues at the next tag.
				val = TLVString.substring(index, index += 2 * valueLength);
				System.out.println("tag:" + tag + " len:" + len + " value:" + val);
				TLVMap.put(tag, val);
			} catch (NumberFormatException e) {
				throw new RuntimeException("Error parsing number", e);
			} catch (IndexOutOfBoundsException e) {
				throw new RuntimeException("Error processing field", e);
			}
		}
		return TLVMap;
	}

	/**
	 * Same parsing as parseTlvToMap, but keeps every entry in order, duplicates included, as {tag,
	 * length hex, value}. The length hex is the final length field read, i.e. the extended bytes
	 * when the first length byte is above 0x80.
	 */
	public static List parseTlvToList(String TLVString) {
		Log.i(TAG, TLVString);
		if (TLVString == null || TLVString.length() % 2 != 0) {
			throw new RuntimeException("Invalid tlv, null or odd length");
		}
		List<String[]> TLVList = new ArrayList<String[]>();
		int index = 0;
		while (index < TLVString.length()) {
			String tag;
			String len;
			String val;
			try {
				tag = TLVString.substring(index, index += 2);
				if ((Integer.parseInt(tag, 16) & 0x1f) == 0x1f) {
					tag += TLVString.substring(index, index += 2);
				}
				len = TLVString.substring(index, index += 2);
				int valueLength = Integer.parseInt(len, 16);
				if (valueLength > 128) {
					len = TLVString.substring(index, index += 2 * (valueLength - 128));
					valueLength = Integer.parseInt(len, 16);
				}
				val = TLVString.substring(index, index = valueLength * 2 + index);
				System.out.println("tag:" + tag + " len:" + len + " value:" + val);
				TLVList.add(new String[] { tag, len, val });
			} catch (NumberFormatException e) {
				throw new RuntimeException("Error parsing number", e);
			} catch (IndexOutOfBoundsException e) {
				throw new RuntimeException("Error processing field", e);
			}
		}
		return TLVList;
	}

}
