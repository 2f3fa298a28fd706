/*
 * Keeps at most one socket to the chosen decode server. setServer picks the address, connect opens
 * a new socket, request sends one frame and waits for one answer frame, and disconnect closes the
 * socket. Every open and close is reported to the optional StateListener as STATE_SERVER_CONNECTED
 * or STATE_SERVER_DISCONNECTED.
 */
package com.renletro.reader;

import com.renletro.packet.ReaderPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP connection to one decode server, exchanging frames. */
public class ServerConnector {
	static final int STATE_SERVER_CONNECTED = 1;
	static final int STATE_SERVER_DISCONNECTED = 2;
	private final StateListener stateListener;
	private volatile ReaderServerInfo server;
	private volatile Socket socket;

	public ServerConnector(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	public void setServer(ReaderServerInfo server) {
		this.server = server;
	}

	public ReaderServerInfo currentServer() {
		return server;
	}

	boolean connect() {
		// Any earlier socket is closed first, so a reconnect reports DISCONNECTED before
		// CONNECTED.
		disconnect();
		Socket s = new Socket();
		try {
			// Reads wait at most 7000 ms for data and the connect itself 4000 ms. setServer must
			// have run first, or server.host() throws.
			s.setSoTimeout(7000);
			s.connect(new InetSocketAddress(server.host(), server.port()), 4000);
		} catch (IOException e) {
			Logger.log("服务器 [" + server + "] 连接失败: " + e.getMessage());
			close(s);
			return false;
		}
		// The field is set only after a successful connect, so request never sees a half-opened
		// socket.
		socket = s;
		changed(STATE_SERVER_CONNECTED);
		return true;
	}

	/** Sends a frame and reads the answer frame; null when none came. */
	ReaderPacket request(ReaderPacket packet) {
		try {
			socket.getOutputStream().write(packet.toBytes());
			// DataInputStream adds no buffer, so wrapping the socket stream anew per request loses
			// no bytes. A read timeout is a SocketTimeoutException, so a slow server also gives
			// null.
			return ReaderPacket.readFrom(new DataInputStream(socket.getInputStream()));
		} catch (IOException e) {
			Logger.log("服务器 [" + server + "] 无应答: " + e.getMessage());
			return null;
		}
	}

	public void disconnect() {
		// Works on a local copy, so the null check, the close and the report all concern the same
		// socket even if the field changes meanwhile.
		Socket s = socket;
		if (s != null) {
			socket = null;
			close(s);
			changed(STATE_SERVER_DISCONNECTED);
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			Logger.log(e.getMessage());
		}
	}

	private void changed(int state) {
		if (stateListener != null) {
			stateListener.stateChanged(state);
		}
	}
}
