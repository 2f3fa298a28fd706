// Stand-in: a smart card put in the OTG reader stand-in (see SimCardStub, BankCardStub).
package com.renletro.stubs;

public interface CardStub {
	/** Powers the card on: it starts afresh and answers its ATR. */
	byte[] atr();

	/** The card's answer to an APDU, with its status word. */
	byte[] transmit(byte[] apdu);
}
