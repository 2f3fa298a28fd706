/*
 * Drives a USB card reader and the remote servers that decode what it reads. readCardWithTimeout
 * starts a ReadThread, which calls readWithServers. That method walks a server list, and for each
 * try readFromServer runs a CommandThread over the shared link and waits on threadLock. Decoded
 * packets come back through parseCardData, which decrypts them, builds an IdentityCardZ and pushes
 * it to idListener. The link must be in state 3 (see connect) before any direct reader command
 * such as readCardNo, the SIM calls or readBattery.
 */
package com.renletro.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.util.Log;

import com.renletro.bluetooth.Reader;
import com.renletro.packet.ReaderPacket;
import com.renletro.util.HexUtil;
import com.renletro.util.IdCardParser;
import com.renletro.crypto.CryptoUtil;
import com.renletro.config.ReaderConfig;
import com.renletro.nfc.BytesToText;
import com.renletro.nfc.CardDevice;
import com.renletro.util.BitField;
import com.renletro.util.BytesCodec;
import com.renletro.icardreader.model.IdentityCardZ;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SunriseReader implements CardDevice {
	IdInfoListener idListener;
	StateListener stateListener;
	/**
	 * ensureConnected treats only state 3 as connected; connect sets 3 on success and 0 on
	 * failure.
	 */
	private ReaderLink link = null;
	private RetryPolicy retryPolicy;
	ReaderManagerService manager;
	ManagerInfo managerInfo;
	/**
	 * readFromServer waits on this monitor for the whole run of one CommandThread.
	 */
	Object threadLock = new Object();
	/**
	 * readWithServers waits here while manager is null; readFromServer calls notifyAll after
	 * reinstalling the manager.
	 */
	private Object managerLock = new Object();
	/**
	 * Reset to -1 before each timed read and overwritten from the CommandThread after every server
	 * attempt, so listeners get the last attempt's value.
	 */
	long netDelay;
	/**
	 * Decoded once from the hex string managerInfo.key() and used by parseCardData to decrypt card
	 * data.
	 */
	private byte[] key;
	private Context context;
	public String resultText = "";
	private List extraServers;

	public SunriseReader(Context context, IdInfoListener idListener, StateListener stateListener,
			RetryPolicy retryPolicy, ManagerInfo managerInfo) {
		this.idListener = idListener;
		this.stateListener = stateListener;
		this.retryPolicy = retryPolicy;
		this.managerInfo = managerInfo;
		this.context = context;
		link = new ReaderLink(context);
		initManager();
		key = HexUtil.hexToBytes(managerInfo.key());
	}

	private void initManager() {
		// Installs managerInfo on the shared ReaderManagerService and reports state 0 and then
		// state 4 to the listener.
		manager = ReaderManagerService.getManager().setManagerInfo(managerInfo);
		if (stateListener != null) {
			stateListener.stateChanged(0);
			stateListener.stateChanged(4);
		}
	}

	public void setExtraServers(List servers) {
		extraServers = servers;
	}

	/**
	 * Unregisters the manager's receiver and closes the link; any later reader call fails in
	 * ensureConnected.
	 */
	public void release() {
		manager.unRegisterReceiver();
		link.close();
	}

	String serialNumber = "";

	/**
	 * Sends command 0x28 and returns the reply data as hex, or null when the link returns no
	 * packet.
	 */
	public String readCardNo() throws IOException {
		ensureConnected();
		ReaderPacket packet = link.transceive(new ReaderPacket().setCmd((byte) 0x28).setStatus(
				(byte) 0x00).setTail((byte) 0x28));
		if (packet == null)
			return null;
		byte cardInfo[] = packet.getData();
		byte decoded[] = new byte[10 + 6];
		// Ten reply bytes go to offset 6 of a 16-byte buffer, so the result begins with six zero
		// bytes; isDeviceValid strips that twelve-zero prefix.
		System.arraycopy(cardInfo, 0, decoded, 6, 10);
		return HexUtil.toHexString(decoded, 0, 0, decoded.length);

	}

	public int connect() {
		if (link.open()) {
			link.setState(3);
			return 0;
		} else {
			link.setState(0);
			return -1;
		}
	}

	private void ensureConnected() throws IOException {
		if (link == null || link.getState() != 3) {
			if (link != null) {
				Logger.log("reader state: " + link.getState());
			} else {
				Logger.log("reader null");
			}
			throw new IOException("阅读器未连接");
		}
	}

	/**
	 * Blocks for up to timeout ms (0 means no limit, as with Object.wait) and returns -5 if the
	 * thread has not finished, -7 if interrupted, else the readWithServers code. The thread is not
	 * stopped on timeout.
	 */
	public int readCardWithTimeout(long timeout) throws IOException {
		resultText = "";
		final Object caller = new Object();
		final int result[] = { -5, 0 };
		// The lock is held before the thread starts, so its notify can only run after wait has
		// released the monitor.
		synchronized (caller) {
			netDelay = -1;
			ReadThread readThread = new ReadThread(this, result, caller);
			readThread.start();
			try {
				caller.wait(timeout);
			} catch (InterruptedException e) {
				result[0] = -7;
				e.printStackTrace();
			}
		}
		return result[0];
	}

	/**
	 * Last code from readFromServer; readWithServers returns it when the loop ends without an
	 * early return.
	 */
	int lastResultCode = -7;

	/**
	 * Tries decode servers one at a time. Codes -10, -11, 0 and any positive value end at once; -8
	 * ends at once only on the first try. Other negative codes go through retryPolicy, and a null
	 * policy allows a single try.
	 */
	final int readWithServers() {
		boolean isRetry = false;
		GuidUtils g = GuidUtils.getInstance();
		g.newRandom();
		String signId = g.getCurrentId();

		Logger.log("OTG正在读取,流水号:" + signId);
		managerInfo.setSignRandom(signId);
		// For "unicom_china" the reader session is set up first, which needs the card number read
		// over the link.
		if (managerInfo.accessAccount().equals("unicom_china")) {
			initAuthSession();
		}

		ServerConnector connector = new ServerConnector(stateListener);
		try {
			// Waits only when manager is null; the check after the block returns -10 if it is
			// still null.
			synchronized (managerLock) {
				if (manager == null) {
					managerLock.wait();
				}
			}
			if (manager == null) {
				return -10;
			}
			List ss;
			// extraServers come first, copied so that adding manager servers never changes the
			// caller's list.
			if (extraServers == null) {
				ss = new ArrayList();
			} else {
				ss = new ArrayList(extraServers);
			}
			// Manager servers are added only when the manager info has a non-empty host.
			if (manager.getManagerInfo().host() == null
					|| manager.getManagerInfo().host().equals("")) {

			} else {
				if (manager.servers() != null && manager.servers().size() != 0) {
					ss.addAll(new ArrayList(manager.servers()));
				}

			}
			if (ss == null || ss.size() == 0) {
				return -10;
			}
			final int tryTimes = 2;
			int count = 0;
			// Starts at the manager's saved index; the stop index is the one just before it,
			// wrapping to the last entry when the start is 0.
			int index = manager.getServerIndex();
			int server_loop_start_index = (index > 0) ? index - 1
					: ss.size() - 1;

			// Each server gets tryTimes attempts before moving on. Example with 3 servers and
			// start index 1 (stop index 0): servers 1,1,2,2,0,0 are tried, then the loop breaks,
			// if retryPolicy allows that many.
			for (int i = 0; true;) {

				if (i == 0) {
					ReaderServerInfo server = (ReaderServerInfo) ss
							.get(index);
					connector.setServer(server);
				} else {
					// Only moves on after two attempts on the current server; the loop ends when
					// the server that just failed twice is the stop index.
					if (count >= tryTimes) { // 连续两次尝试都无法连接服务器
						if (index == server_loop_start_index) {
							break;
						} else {
							index++;
							// Wraps to the head of the list so that servers before the start index
							// are reached too.
							if (index >= ss.size()) {
								index = 0;
							}
							Logger.log("服务器 [" + connector.currentServer() + "] 已经连续 " + tryTimes
									+ " 次失败，切换到下一个服务器");
							Log.d("OTGReaderDrvier", "服务器 [" + connector.currentServer() + "] 已经连续 "
									+ tryTimes + " 次失败，切换到下一个服务器");
							ReaderServerInfo newServer = (ReaderServerInfo) ss
									.get(index % ss.size());
							connector.setServer(newServer);
							count = 0;
						}
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				Logger.log("使用服务器 [" + connector.currentServer()
						+ "]进行解析");
				Logger.log("正在读取:" + (i + 1) + "次");

				lastResultCode = readFromServer(connector);
				connector.disconnect();
				i++;
				count++;

				// -8 on the first try returns at once; after a retry it is treated like any other
				// failure.
				if ((!isRetry) && lastResultCode == -8) {
					return lastResultCode;
				}

				if (lastResultCode == -10
						|| lastResultCode == -11) {
					return lastResultCode;
				} else if (lastResultCode > 0) {
					return lastResultCode;
				} else if (lastResultCode == 0) {
					return lastResultCode;
				}
				isRetry = true;

				// tryAgain gets the number of the next attempt, so returning false stops both the
				// retries and the server rotation.
				if (retryPolicy != null) {
					if (!retryPolicy.tryAgain(i + 1)) {
						break;
					}
				} else {
					break;
				}
			}

			// For accounts other than "china_telecom" with a host set, the preferred servers are
			// tried in order and stop at the first code 0; the last code is returned either way.
			if (!managerInfo.accessAccount().equals("china_telecom")) {
				if (manager.getManagerInfo().host() == null
						|| manager.getManagerInfo().host().equals("")) {

				} else {
					List preferServers = new ArrayList(manager
							.getManagerInfo().preferServers());
					for (int j = 0; j < preferServers.size(); ++j) {
						connector.setServer((ReaderServerInfo) preferServers.get(j));
						lastResultCode = readFromServer(connector);
						if (lastResultCode == 0) {
							break;
						}
					}
				}
			}

		} catch (InterruptedException e) {
			Log.e("OTGReaderDrvier", "", e);
			Logger.log(e.getMessage());
			return -10;
		} finally {
			// Runs on every exit, including the early returns inside the loop.
			connector.disconnect();
			connector = null;
		}
		return lastResultCode;
	}

	/**
	 * Returns -1 without a link; otherwise it returns the CommandThread's result and copies its
	 * net delay.
	 */
	private int readFromServer(ServerConnector connector) {
		if (link == null)
			return -1;
		CommandThread t = new CommandThread(this, link, connector);
		try {
			String sn = "FFFFFFFFFF";

			if (managerInfo != null) {
				// Reinstalls the manager with managerInfo.deviceSn applied to the fixed string,
				// which also gives readWithServers a non-null manager to wake up to.
				manager = ReaderManagerService.getManager().setManagerInfo(
						managerInfo.deviceSn(sn));
				Logger.setDeviceSn(managerInfo.deviceSn());
			}
			// Wakes any readWithServers blocked on a null manager.
			synchronized (managerLock) {
				managerLock.notifyAll();
			}
		} catch (Exception e) {
			Log.d("OTGReaderDrvier", "", e);
			Logger.log(e.getMessage());
		}
		try {
			// Starting the thread inside the lock means a notify on threadLock from it cannot come
			// before this wait.
			synchronized (threadLock) {
				t.start();
				threadLock.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// The command thread is interrupted whatever the outcome. The reader is then stopped
			// by stopReading, or by a 5-byte command when the device passed isDeviceValid.
			t.interrupt();
			if (!supported) {
				link.stopReading();
			} else {
				byte cmd[] = { 0x0A, 0, 0, 0x05, 0 };

				link.send_cmd_to_reader(cmd);
			}

		}
		netDelay = t.getNetDelay();
		return t.getResult();
	}

	/**
	 * Decodes one card packet and hands the result to idListener. It returns false only when the
	 * "china_mobile" JSON path fails, and true otherwise.
	 */
	boolean parseCardData(ReaderPacket packet) {
		byte bytes[] = null;
		// Command 0xF4 is always decrypted; other commands are decrypted only when authorise() is
		// set and a key is present, and are otherwise used raw.
		if (packet.getCmd() == (byte) 0xF4) {
			CryptoUtil u = new CryptoUtil();
			bytes = u.decrypt(packet.getData(), key);
		} else if (managerInfo.authorise() && managerInfo.key() != null
				&& !managerInfo.key().equals("")) {
			CryptoUtil u = new CryptoUtil();
			bytes = u.decrypt(packet.getData(), key);
		} else {
			bytes = packet.getData();
		}
		IdentityCardZ identityCard = new IdentityCardZ();
		// With no key, the undecoded packet data is sent to the listener as it is.
		if (managerInfo.key() != null && !managerInfo.key().equals("")) {
			if (managerInfo.accessAccount().equals("china_mobile")) {// 中国移动
				// Copies 256 bytes from offset 3, so bytes must hold at least 259; the JSON itself
				// is parsed from the whole buffer.
				byte[] details = new byte[256];
				System.arraycopy(bytes, 3, details, 0, 256);
				String UTF8_decoded = null;
				try {
					UTF8_decoded = new String(bytes, "UTF-8");
					System.out.println(UTF8_decoded);
					JSONObject jsonObject = new JSONObject(UTF8_decoded);
					identityCard.originalString = BytesToText.convert(bytes);
					identityCard.originalBytes = details;
					identityCard.name = jsonObject.getString("name");
					identityCard.address = jsonObject.getString("address");
					identityCard.authority = jsonObject.getString("authority");
					identityCard.birth = jsonObject.getString("birth");
					identityCard.birthPrim = identityCard
							.formatBirth(jsonObject.getString("birth"));
					identityCard.cardNo = jsonObject.getString("cardNo");
					identityCard.ethnicity = jsonObject.getString("ethnicity");
					identityCard.period = jsonObject.getString("period");
					// period must look like "start-end"; each part goes through formatPeriod, and
					// that result replaces period and birth.
					String[] period_info = identityCard.period.split("-");
					identityCard.periodStart = period_info[0];
					identityCard.periodEnd = period_info[1];
					identityCard.periodPrim = identityCard.formatPeriod(
							identityCard.periodStart, identityCard.periodEnd);
					identityCard.sex = jsonObject.getString("sex");

					identityCard.period = identityCard.periodPrim;
					identityCard.birth = identityCard.birthPrim;

					// Only "1" becomes 男; any other value becomes 女.
					if (identityCard.sex.equals("1")) {
						identityCard.sex = "男";
					} else {
						identityCard.sex = "女";

					}
					identityCard.avatar = Base64.decode(
							jsonObject.getString("picture"), Base64.DEFAULT);

					identityCard.dn = jsonObject.getString("dn");
					identityCard.UUID = jsonObject.getString("UUID");
					identityCard.nfcSignature = jsonObject
							.getString("nfcSignature");
					identityCard.timeTag = jsonObject.getString("timeTag");

				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return false;
				}

			} else {
				// The 256 bytes from offset 3 hold the text fields; the avatar length sits just
				// after them, at offsets 260 and 261.
				byte[] details = new byte[256];
				System.arraycopy(bytes, 3, details, 0, 256);
				// The two characters at offset 248 choose the parser: "I" uses extractFPRIDInfo
				// and fills English name and issue/expiry fields, anything else uses IdCardParser.
				String idType = IdentityCardZ.extract(details, 248, 2);
				if (idType != null && idType.equals("I")) {
					Map map = IdentityCardZ.extractFPRIDInfo(details, null);
					identityCard.originalString = BytesToText.convert(bytes);
					identityCard.originalBytes = details;
					identityCard.idType = "I";
					identityCard.chineseName = (String) map
							.get("ID_CHINESE_NAME");
					identityCard.englishName = (String) map
							.get("ID_NAME");
					identityCard.authorityCode = (String) map
							.get("ID_ASSIGN_ORG");
					identityCard.birth = (String) map
							.get("ID_BIRTHDAY");
					identityCard.birthPrim = identityCard
							.formatBirth((String) map
									.get("ID_BIRTHDAY"));
					identityCard.cardNo = (String) map
							.get("ID_NUMBER");
					identityCard.nationality = (String) map
							.get("ID_NATION_NAME");
					identityCard.sex = (String) map
							.get("ID_GENDER_NAME");
					identityCard.issuanceDate = (String) map
							.get("ID_VALID_FROM");
					identityCard.expiryDate = (String) map
							.get("ID_VALID_TO");
				} else {
					Map map = IdCardParser.parse(details, null);
					identityCard.originalString = BytesToText.convert(bytes);
					identityCard.originalBytes = details;
					identityCard.name = (String) map
							.get("ID_NAME");
					identityCard.address = (String) map
							.get("ID_ADDRESS");
					identityCard.authority = (String) map
							.get("ID_ASSIGN_ORG");
					identityCard.birth = (String) map
							.get("ID_BIRTHDAY");
					identityCard.birthPrim = identityCard
							.formatBirth((String) map
									.get("ID_BIRTHDAY"));
					identityCard.cardNo = (String) map
							.get("ID_NUMBER");
					identityCard.ethnicity = (String) map
							.get("ID_NATION_NAME");
					identityCard.period = (String) map
							.get("ID_VALID_FROM")
							+ "-"
							+ (String) map.get("ID_VALID_TO");
					Logger.log(identityCard.period);
					identityCard.periodPrim = identityCard.formatPeriod(
							(String) map.get("ID_VALID_FROM"),
							(String) map.get("ID_VALID_TO"));
					identityCard.sex = (String) map
							.get("ID_GENDER_NAME");
					identityCard.periodStart = (String) map
							.get("ID_VALID_FROM");
					identityCard.periodEnd = (String) map
							.get("ID_VALID_TO");
				}
				// 头像长度, 小端序
				int len = (bytes[260] & 0xFF) + ((bytes[261] & 0xFF) << 8);
				// The length is low byte first; e.g. 0x00 then 0x04 gives 1024. It is clamped to
				// what follows offset 262, so a short buffer yields a shorter or empty avatar.
				if (len > bytes.length - 262) {
					len = Math.max(0, bytes.length - 262);
				}
				Log.d("OTGReaderDrvier", "len: " + len);
				byte[] avatar = new byte[len];
				System.arraycopy(bytes, 262, avatar, 0, avatar.length);
				identityCard.avatar = avatar;
				// dn is 16 bytes starting three bytes after the avatar; it is left unset when the
				// buffer ends before them.
				if (bytes.length < 262 + len + 3 + 16) {

				} else {
					byte[] dn = new byte[16];
					System.arraycopy(bytes, 262 + len + 3, dn, 0, dn.length);

					String dn_in_hex = BytesCodec.toHex(dn, 0, 0,
							dn.length);
					identityCard.dn = dn_in_hex;
					System.out.println(dn_in_hex);
				}
			}
			// Raw 256-byte block first, then avatar, then the parsed card, in that order.
			if (idListener != null) {
				idListener.idInfoText(identityCard.originalBytes);// 广播原始消息
				idListener.idImage(identityCard.avatar);
				Logger.log("idImageLen:" + identityCard.avatar.length);
				idListener.idInfo(identityCard);// 广播身份证解析后信息
			}
		} else {
			identityCard.originalStringNotDecode = new String(packet.getData());
			identityCard.originalBytesNotDecode = packet.getData();
			if (idListener != null) {
				idListener.idInfo(identityCard);// 广播身份证解析后信息
			}
		}
		return true;
	}

	/**
	 * Command 0x11; a missing reply or non-zero status is logged and raised as IOException, else
	 * the reply data is returned.
	 */
	public byte[] powerOnSim() throws IOException {
		ensureConnected();
		ReaderPacket packet = link.transceive(new ReaderPacket().setCmd((byte) 0x11).setStatus(
				(byte) 0x00).setTail((byte) 0x11));
		if (packet == null || packet.getStatus() != 0) {
			if (packet != null) {
				Logger.log("OTG上电返回: "
						+ HexUtil.toHexString(packet.toBytes(), 0, 0, packet.toBytes().length));
			}
			throw new IOException("SIM卡上电失败");
		}
		return packet.getData();
	}

	public byte[] transmitCard(byte bytes[]) throws IOException {
		ensureConnected();
		// Unlike the other commands, no tail byte is set here; bytes travel as packet data.
		ReaderPacket packet = link.transceive(new ReaderPacket().setCmd((byte) 0x12).setStatus(
				(byte) 0x00).setData(bytes));
		if (packet == null || packet.getStatus() != 0) {
			throw new IOException("TransmitCard失败");
		}
		return packet.getData();
	}

	public void powerOffSim() throws IOException {
		ensureConnected();
		// The reply is ignored; only ensureConnected can throw.
		link.transceive(new ReaderPacket().setCmd((byte) 0x13).setStatus(
				(byte) 0x00).setTail((byte) 0x13));
	}

	/**
	 * Same as powerOffSim but logs the IOException instead of throwing it.
	 */
	public void cardPowerOff() {
		try {
			powerOffSim();
		} catch (IOException e) {
			Logger.log(e.getMessage());
		}
	}

	/**
	 * Fills ReaderConfig for the "unicom_china" session; any exception is printed and swallowed,
	 * so fields set before the failure stay set.
	 */
	private void initAuthSession() {
		try {
			ReaderConfig.setKeyId((byte) 1);
			ReaderConfig.setKeyIndex((byte) 1);
			ReaderConfig.setKeyType((byte) 0);
			ReaderConfig.setDuplexMode((byte) 3);
			ReaderConfig.setRequestType((byte) 6);
			String cardNo = readCardNo();
			String devId = DeviceUtils.getDeviceId(context);
			ReaderConfig.setCardNo(HexUtil.hexToBytes(cardNo));
			ReaderConfig
					.setDeviceId(HexUtil.hexToBytes(devId.length() % 2 != 0 ? devId + "0" : devId));
			// Session data is "06", the 32-digit card number and the 16-digit timestamp, read as
			// hex.
			ReaderConfig.setSessionData(HexUtil.hexToBytes("06" + cardNo + currentTimestamp()));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pattern gives 16 characters: four for the year and two each for the other six fields.
	 */
	public static String currentTimestamp() {
		return new SimpleDateFormat("yyyyMMddHHmmssMM", Locale.getDefault())
				.format(new Date());
	}

	/**
	 * Set by ReadThread from isDeviceValid; readFromServer uses it to pick how to stop the reader.
	 */
	boolean supported = false;

	/**
	 * Returns true when the manufacturer can't be read or isn't "SUNRISE". Otherwise hex
	 * characters 1 to 3 of the decoded card number are read as the year, e.g. "7E1" gives 2017;
	 * any failure leaves year 0 and returns false.
	 */
	public boolean isDeviceValid() {
		String companyName ;
		try {
			companyName = getUsbManufacturer();
		} catch (Throwable e) {
			Log.e("OTGReaderDrvier", "unsupport downer than api 21");
			return true;
		}
		if (!"SUNRISE".equals(companyName)) {
			return true;
		}
		String cardNo = "";
		int year = 0;
		try {
			cardNo = readCardNo().replace("000000000000", "");
			byte data[] = HexUtil.hexToBytes(cardNo);
			String newString = new String(data);
			year = Integer.parseInt(newString.substring(1, 4), 16);
			Log.d("OTGReaderDrvier", newString + "\n" + year);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (year < 2017) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the manufacturer of the first USB device the manager lists; "" when there is none or
	 * anything throws.
	 */
	@TargetApi(21)
	public String getUsbManufacturer() {
		String str = "";
		try {
			try {
				UsbManager usbManager = (UsbManager) context
						.getSystemService(Context.USB_SERVICE);
				Iterator iterator = usbManager.getDeviceList().values()
						.iterator();
				if (iterator.hasNext()) {
					UsbDevice device = (UsbDevice) iterator.next();
					str = device.getManufacturerName();
				}
				return str;
			} catch (Throwable t) {
				t.printStackTrace();
				return str;
			}
		} catch (Throwable e) {
			return str;
		}
	}

	/**
	 * Sends a fixed 5-byte command and needs at least 8 reply bytes. Otherwise it returns null,
	 * which ReadThread treats as no key request.
	 */
	public byte[] readSerial() {
		byte sn[] = { 0x01, 0x00, 0x00, 0x05, 0x00 };
		byte packet[] = link.send_cmd_to_reader(sn);
		if (packet == null || packet.length < 8) {
			return null;
		}
		byte serialNumberBytes[] = new byte[4];
		// Reply bytes 4 to 7 are the serial; they are also kept in serialNumber.
		System.arraycopy(packet, 4, serialNumberBytes, 0,
				serialNumberBytes.length);
		serialNumber = new String(serialNumberBytes);
		Log.d("OTGReaderDrvier", serialNumber);
		// Wraps the serial in a command 0x0B packet that ReadThread sends to the first configured
		// server.
		return new ReaderPacket().setCmd((byte) 0x0B).setData(serialNumberBytes)
				.setTail((byte) 0x00).toBytes();

	}

	/**
	 * Passes the server's reply to the bluetooth Reader.
	 */
	public void applyKey(byte bytes[]) {
		reader.setKey(bytes);
	}

	Reader reader = new Reader();

	/**
	 * Sends data over one TCP connection and returns only the data of the framed reply, or null on
	 * any socket or IO error; streams and socket are closed in finally.
	 */
	final byte[] requestFromServer(byte[] data, String destIP,
			int port) {
		Socket clientSocket = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			clientSocket = new Socket();
			clientSocket.setTrafficClass(0x12);
			clientSocket.setReceiveBufferSize(64);
			clientSocket.setSendBufferSize(64);
			clientSocket.setTcpNoDelay(true);
			// Reads wait at most 7 s and the connect at most 4 s.
			clientSocket.setSoTimeout(7000);
			clientSocket.bind(null);
			clientSocket.connect((new InetSocketAddress(destIP, port)), 4000);
			Log.e("", destIP + ":" + port);
			dos = new DataOutputStream(clientSocket.getOutputStream());
			dos.write(data, 0, data.length);
			dos.flush();

			dis = new DataInputStream(clientSocket.getInputStream());

			if (dis != null) {
				byte startBuffer[] = new byte[2];
				dis.readFully(startBuffer);
				byte lengthBytes[] = new byte[2];
				dis.readFully(lengthBytes);

				// Reply frame: 2 header bytes, 2 length bytes, command, status, length - 2 data
				// bytes, 1 tail byte, so length counts command and status too.
				int length = BitField.toInt(false, 0, 2, lengthBytes);
				byte cmdCode = dis.readByte();
				byte statusCode = dis.readByte();
				if (length < 2) {
					throw new IOException("数据长度错误: " + length);
				}
				// e.g. length 10 gives 8 data bytes; a length below 2 is rejected above.
				byte readBufferData[] = new byte[length - 2];
				dis.readFully(readBufferData);
				byte endBuffer = dis.readByte();
				ReaderPacket r = new ReaderPacket().setCmd(cmdCode)
						.setStatus(statusCode).setHeader(startBuffer).setTail(endBuffer)
						.setData(readBufferData);
				return r.getData();
			} else {
				throw new IOException("无法获取输入流");
			}
		} catch (SocketException s) {
			s.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (dis != null) {
					dis.close();
				}
				if (clientSocket != null) {
					clientSocket.close();
				}

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

	}

	public void setServerListener(IDecodeIDServerListener serverListener) {
		this.serverListener = serverListener;
	}

	IDecodeIDServerListener serverListener;

	/**
	 * Five 5-byte commands that differ only in the first byte.
	 */
	private String presetCommands[] = { "0100000500", "0200000500",
			"0300000500", "0400000500", "0500000500" };

	/**
	 * 获得电量
	 * 
	 * @return 电量信息
	 * @throws IOException
	 */
	public double readBattery() throws IOException {
		// Command 0xF4; a missing reply or non-zero status is logged and thrown as IOException.
		ensureConnected();
		ReaderPacket packet = link.transceive(new ReaderPacket().setCmd((byte) 0xF4)
				.setTail((byte) 0xF4));
		if (packet == null || packet.getStatus() != 0) {
			if (packet != null) {
				Log.d("OTGReaderDrvier",
						"电量返回: "
								+ HexUtil
										.toHexString(packet.toBytes(), 0, 0, packet.toBytes().length));
				Logger.log("电量返回: "
						+ HexUtil.toHexString(packet.toBytes(), 0, 0, packet.toBytes().length));
			} else {
				Log.d("OTGReaderDrvier", "电量返回为空 ");
				Logger.log("电量返回为空 ");
			}
			throw new IOException("获取电量失败");
		} else {
			double battery = DeviceUtils.toVoltage(packet.getData(), 0);
			// Maps 3.4 V to 0 and 4.7 V to 1; e.g. 4.05 V gives 0.5. Values outside that range are
			// not clamped.
			battery = (battery - 3.4) / (4.7 - 3.4);
			return battery;
		}
	}
}
