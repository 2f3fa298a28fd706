// Stand-in: the Sunrise OTG ID-card reader. It attaches itself to Robolectric's UsbManager and
// answers the frames and raw commands that the library sends it, from what it holds.
package com.renletro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.renletro.packet.ReaderPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class OtgReaderStub {
	static OtgReaderStub attached;
	private final String number;
	private final String serial;
	private final int millivolts;
	private final byte[] idBlock;
	private final CardStub card;
	private boolean cardPowered;
	private byte[] pending = new byte[0];
	private int sent;

	/**
	 * @param number its 10-character number; characters 1-3 are its year in hex
	 * @param serial its 4-character serial
	 * @param idBlock the ID card on it, as the block it reads; null for none
	 * @param card the SIM or bank card in it; null for none
	 */
	public OtgReaderStub(String number, String serial, int millivolts, byte[] idBlock, CardStub card) {
		this.number = number;
		this.serial = serial;
		this.millivolts = millivolts;
		this.idBlock = idBlock;
		this.card = card;
	}

	/** Plugs the reader in, with the permission to use it granted. */
	public OtgReaderStub attach(Context context, String manufacturer) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0, 0, 0, manufacturer,
				"OTG ID reader", "1.0", new UsbConfiguration[] { configuration }, serial, false, false, false,
				false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		attached = this;
		return this;
	}

	/** One bulk transfer: OUT takes a command, IN gives what is left of its answer (-1 when nothing is). */
	synchronized int transfer(boolean toReader, byte[] buffer, int length) {
		if (toReader) {
			try {
				pending = answer(Arrays.copyOf(buffer, length));
			} catch (IOException e) {
				return -1;
			}
			sent = 0;
			return length;
		}
		int count = Math.min(length, pending.length - sent);
		if (count <= 0) {
			return -1;
		}
		System.arraycopy(pending, sent, buffer, 0, count);
		sent += count;
		return count;
	}

	private byte[] answer(byte[] command) throws IOException {
		if (command[0] == 0x01) { // raw: read the serial
			byte[] reply = Arrays.copyOf(command, 8);
			System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, reply, 4, 4);
			return reply;
		}
		if (command[0] == 0x0A) { // raw: stop
			return command;
		}
		ReaderPacket request = ReaderPacket.readFrom(new DataInputStream(new ByteArrayInputStream(command)));
		byte[] data = new byte[0];
		boolean ok = true;
		switch (request.getCmd()) {
		case 0x28:
			data = number.getBytes(StandardCharsets.US_ASCII);
			break;
		case (byte) 0xF4:
			data = new byte[] { (byte) (millivolts >> 8), (byte) millivolts };
			break;
		case 0x30:
			ok = idBlock != null;
			data = ok ? idBlock : data;
			break;
		case 0x11:
			cardPowered = card != null;
			ok = cardPowered;
			data = ok ? card.atr() : data;
			break;
		case 0x12:
			ok = cardPowered;
			data = ok ? card.transmit(request.getData()) : data;
			break;
		case 0x13:
			cardPowered = false;
			break;
		default:
			ok = false;
		}
		return new ReaderPacket().setCmd(request.getCmd()).setStatus((byte) (ok ? 0 : 1)).setData(data)
				.setTail(request.getCmd()).toBytes();
	}
}
