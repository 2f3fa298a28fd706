// Stand-in: the USB link to the OTG reader. A Robolectric shadow of UsbDeviceConnection, named in
// robolectric.properties, that hands each bulk transfer to the attached OtgReaderStub.
package com.renletro.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return OtgReaderStub.attached != null;
	}

	/**
	 * Timeout ignored: an empty read gives -1 at once; Android waits up to timeout ms.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return OtgReaderStub.attached.transfer(endpoint.getDirection() == UsbConstants.USB_DIR_OUT, buffer, length);
	}
}
