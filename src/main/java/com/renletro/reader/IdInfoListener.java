/*
 * Receives a card read's results: raw text, photo, parsed card and network delay, one callback
 * each.
 */
package com.renletro.reader;

import com.renletro.icardreader.model.IdentityCardZ;

/** What a read hands to the library's user. */
public interface IdInfoListener {
	/** The card's 256-byte text as it came. */
	void idInfoText(byte[] text);

	void idImage(byte[] image);

	void idInfo(IdentityCardZ card);

	/** The round trip to the decode server, in ms; -1 when none was made. */
	void onNetDelayChange(long delay);
}
