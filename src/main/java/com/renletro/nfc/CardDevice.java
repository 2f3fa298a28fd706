/*
 * Lets card-level code send APDUs through whichever reader holds the card, and switch the card off
 * afterwards.
 */
package com.renletro.nfc;

import java.io.IOException;

/** A reader that passes APDUs to the card in it. */
public interface CardDevice {
	/** The card's answer to the APDU, with its status word. */
	byte[] transmitCard(byte[] apdu) throws IOException;

	void cardPowerOff();
}
