// Stand-in: the ID decode server and the telecom key server, on a loopback port of its own. It
// decodes the card block the reader sent, as JSON when asked to, encrypts it with the client's key
// when it holds one, and answers a reader's serial (cmd 0x0B) with the key it has for that reader.
package com.renletro.stubs;

import android.util.Base64;

import com.renletro.crypto.CryptoUtil;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.packet.ReaderPacket;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.util.BitField;
import com.renletro.util.HexUtil;
import com.renletro.util.IdCardParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DecodeServerStub implements Closeable {
	private final ServerSocket serverSocket;
	private final byte[] key;
	private final boolean json;
	private final Map<String, byte[]> readerKeys = new ConcurrentHashMap<String, byte[]>();

	/** @param key the client's key in hex, or null for none */
	public DecodeServerStub(String key, boolean json) throws IOException {
		this.key = key == null ? null : HexUtil.hexToBytes(key);
		this.json = json;
		serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** A server address on which nothing listens. */
	public static ReaderServerInfo closedServer() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return new ReaderServerInfo(socket.getInetAddress().getHostAddress(), socket.getLocalPort());
	}

	public ReaderServerInfo info() {
		return new ReaderServerInfo(serverSocket.getInetAddress().getHostAddress(), serverSocket.getLocalPort());
	}

	/** A new random key, to give the reader with this 4-character serial. */
	public byte[] newReaderKey(String serial) {
		byte[] readerKey = new byte[16];
		new Random().nextBytes(readerKey);
		readerKeys.put(serial, readerKey);
		return readerKey;
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket client = serverSocket.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				while (true) {
					client.getOutputStream().write(answer(ReaderPacket.readFrom(in)).toBytes());
				}
			} catch (IOException e) {
				// the client has gone, or the server is closed
			} catch (GeneralSecurityException | JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private ReaderPacket answer(ReaderPacket request) throws GeneralSecurityException, JSONException {
		if (request.getCmd() == 0x0B) {
			byte[] readerKey = readerKeys.get(new String(request.getData(), StandardCharsets.US_ASCII));
			return new ReaderPacket().setCmd((byte) 0x0B).setStatus((byte) (readerKey == null ? 1 : 0))
					.setData(readerKey == null ? new byte[0] : readerKey);
		}
		byte[] block = request.getData();
		byte[] body = json ? toJson(block).toString().getBytes(StandardCharsets.UTF_8) : block;
		if (key == null) {
			return new ReaderPacket().setCmd(request.getCmd()).setData(body);
		}
		Cipher cipher = Cipher.getInstance(CryptoUtil.TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new ReaderPacket().setCmd((byte) 0xF4).setData(cipher.doFinal(body));
	}

	private static JSONObject toJson(byte[] block) throws GeneralSecurityException, JSONException {
		byte[] text = Arrays.copyOfRange(block, 3, 259);
		Map<String, String> fields = IdCardParser.parse(text, null);
		int photoLength = BitField.toInt(true, 260, 2, block);
		byte[] photo = Arrays.copyOfRange(block, 262, 262 + photoLength);
		return new JSONObject().put("name", fields.get("ID_NAME")).put("address", fields.get("ID_ADDRESS"))
				.put("authority", fields.get("ID_ASSIGN_ORG")).put("birth", fields.get("ID_BIRTHDAY"))
				.put("cardNo", fields.get("ID_NUMBER")).put("ethnicity", fields.get("ID_NATION_NAME"))
				.put("period", fields.get("ID_VALID_FROM") + "-" + fields.get("ID_VALID_TO"))
				.put("sex", IdentityCardZ.extract(text, 30, 2))
				.put("picture", Base64.encodeToString(photo, Base64.NO_WRAP))
				.put("dn", HexUtil.toHexString(block, 262 + photoLength + 3, 0, 16))
				.put("UUID", UUID.randomUUID().toString())
				.put("nfcSignature", HexUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest(block), 32))
				.put("timeTag", String.valueOf(System.currentTimeMillis()));
	}
}
