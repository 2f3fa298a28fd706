/*
 * Talks to the OTG reader over Android USB host bulk transfers. open must succeed before
 * transceive, send_cmd_to_reader or stopReading can reach the reader. Those methods, open and
 * close are all synchronized on the link, so one exchange finishes before the next starts.
 * transceive sends a ReaderPacket frame and reads the answer frame through BulkInput, while
 * send_cmd_to_reader passes raw bytes. state is a flag that callers set, and close resets it to 0.
 */
package com.renletro.reader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.renletro.packet.ReaderPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

/** The USB host link to the OTG reader: interface 0 of the first device, its bulk IN and OUT endpoints. */
public class ReaderLink {
	static final String ACTION_USB_PERMISSION = "com.renletro.USB_PERMISSION";
	/**
	 * In milliseconds, for every bulk transfer except the 100 ms drain in stopReading.
	 */
	private static final int TIMEOUT = 3000;
	private final Context context;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint in;
	private UsbEndpoint out;
	private volatile int state;

	public ReaderLink(Context context) {
		this.context = context;
	}

	/** Opens the reader; asks for the permission to when it has none yet. */
	public synchronized boolean open() {
		// Closing first releases any earlier claim, so open can run again after the reader is
		// reattached.
		close();
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
		if (!devices.hasNext()) {
			return false;
		}
		UsbDevice device = devices.next();
		if (!usbManager.hasPermission(device)) {
			// Returns false at once. The user's answer arrives later as a broadcast with
			// ACTION_USB_PERMISSION, and open must be called again once permission is granted.
			usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
					new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
			return false;
		}
		usbInterface = device.getInterface(0);
		in = null;
		out = null;
		// If two bulk endpoints share a direction, the last one found is kept.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					in = endpoint;
				} else {
					out = endpoint;
				}
			}
		}
		connection = usbManager.openDevice(device);
		// claimInterface with force true detaches a kernel driver if one holds the interface. It
		// is evaluated last, so a missing endpoint fails before anything is claimed.
		if (connection == null || in == null || out == null || !connection.claimInterface(usbInterface, true)) {
			close();
			return false;
		}
		return true;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** 3 connected, 0 not. */
	public int getState() {
		return state;
	}

	/** Sends a frame and returns the reader's answer frame, or null. */
	public synchronized ReaderPacket transceive(ReaderPacket packet) {
		if (!write(packet.toBytes())) {
			return null;
		}
		try {
			// Each call makes a new BulkInput, so any bytes after the frame in the last transfer
			// are dropped with it.
			return ReaderPacket.readFrom(new DataInputStream(new BulkInput()));
		} catch (IOException e) {
			Logger.log("阅读器应答错误: " + e);
			return null;
		}
	}

	/** Sends raw bytes and returns the raw answer, or null. */
	public synchronized byte[] send_cmd_to_reader(byte[] cmd) {
		if (!write(cmd)) {
			return null;
		}
		// The raw answer is limited to a single 64-byte transfer. Anything beyond that stays on
		// the endpoint for a later read or for stopReading.
		byte[] answer = new byte[64];
		int read = connection.bulkTransfer(in, answer, answer.length, TIMEOUT);
		return read > 0 ? Arrays.copyOf(answer, read) : null;
	}

	/** Drops whatever the reader still has to send. */
	public synchronized void stopReading() {
		if (connection == null) {
			return;
		}
		byte[] dropped = new byte[512];
		// Keeps reading with a 100 ms timeout until a transfer returns nothing, so it returns
		// about 100 ms after the reader goes quiet.
		while (connection.bulkTransfer(in, dropped, dropped.length, 100) > 0) {
		}
	}

	public synchronized void close() {
		if (connection != null) {
			// The interface is released while the connection is still open. Setting connection to
			// null afterwards makes write and stopReading return early.
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
		state = 0;
	}

	private boolean write(byte[] bytes) {
		// A short write counts as failure, so callers get null instead of waiting for an answer to
		// a partial command.
		return connection != null && connection.bulkTransfer(out, bytes, bytes.length, TIMEOUT) == bytes.length;
	}

	/** The bulk IN endpoint as a stream, so that a frame may span several transfers. */
	private class BulkInput extends InputStream {
		private final byte[] buffer = new byte[512];
		private int position;
		private int count;

		@Override
		public int read() {
			// When the buffer is used up, one more bulk transfer refills it. A timeout or error
			// (negative) becomes 0 and reads as end of stream, which makes readFully in
			// ReaderPacket.readFrom throw EOFException.
			if (position == count) {
				position = 0;
				count = Math.max(0, connection.bulkTransfer(in, buffer, buffer.length, TIMEOUT));
				if (count == 0) {
					return -1;
				}
			}
			// & 0xFF returns bytes 0x80 to 0xFF as 128 to 255 instead of negative values, which a
			// caller would take for end of stream.
			return buffer[position++] & 0xFF;
		}
	}
}
