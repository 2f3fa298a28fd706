/*
 * Builds and parses the frame used by both the USB reader link and the decode server socket. A
 * caller chains setters and calls toBytes to send a packet. readFrom rebuilds a packet from a
 * stream, blocking until the whole frame has arrived. The setters keep the arrays they are given.
 */
package com.renletro.packet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One frame, on USB and TCP alike: header (2 bytes), length (2 bytes big-endian, 2 + data
 * length), cmd, status, data, tail.
 */
public class ReaderPacket {
	private byte[] header = { (byte) 0xAA, (byte) 0x55 };
	private byte cmd;
	private byte status;
	private byte[] data = new byte[0];
	private byte tail;

	public ReaderPacket setHeader(byte[] header) {
		this.header = header;
		return this;
	}

	public ReaderPacket setCmd(byte cmd) {
		this.cmd = cmd;
		return this;
	}

	public byte getCmd() {
		return cmd;
	}

	public ReaderPacket setStatus(byte status) {
		this.status = status;
		return this;
	}

	public byte getStatus() {
		return status;
	}

	public ReaderPacket setData(byte[] data) {
		this.data = data;
		return this;
	}

	public byte[] getData() {
		return data;
	}

	public ReaderPacket setTail(byte tail) {
		this.tail = tail;
		return this;
	}

	public byte[] toBytes() {
		// The length field counts cmd, status and data, but not the header or tail. For example, 3
		// data bytes give length 5 and a 10-byte frame.
		int length = 2 + data.length;
		byte[] frame = new byte[4 + length + 1];
		frame[0] = header[0];
		frame[1] = header[1];
		// Only the low 16 bits of length are written, so data must stay within 65533 bytes for the
		// field to hold it.
		frame[2] = (byte) (length >> 8);
		frame[3] = (byte) length;
		frame[4] = cmd;
		frame[5] = status;
		System.arraycopy(data, 0, frame, 6, data.length);
		frame[frame.length - 1] = tail;
		return frame;
	}

	/** Reads one frame. */
	public static ReaderPacket readFrom(DataInputStream in) throws IOException {
		byte[] header = new byte[2];
		in.readFully(header);
		// readUnsignedShort gives 0 to 65535 and never a negative value. Anything below 2 would
		// leave no room for cmd and status.
		int length = in.readUnsignedShort();
		if (length < 2) {
			throw new IOException("数据长度错误: " + length);
		}
		// Java evaluates this chain left to right, so the first readByte is cmd and the second is
		// status. Splitting the line must keep that order.
		ReaderPacket packet = new ReaderPacket().setHeader(header).setCmd(in.readByte()).setStatus(in.readByte());
		byte[] data = new byte[length - 2];
		in.readFully(data);
		// readFully throws EOFException if the stream ends mid-frame, so a partial frame never
		// becomes a packet.
		return packet.setData(data).setTail(in.readByte());
	}
}
