/*
 * Runs one card read on its own thread. It connects to the decode server, has the reader read the
 * card, forwards the card data to the server, and lets the owner parse the answer. The outcome
 * code and the server round-trip time are volatile, so the owner's thread can read them after
 * being woken through owner.threadLock.
 */
package com.renletro.reader;

import com.renletro.packet.ReaderPacket;

/** One read attempt: the card block from the reader to the decode server, and its answer to the owner. */
class CommandThread extends Thread {
	/** Reader command: read the ID card's block. */
	static final byte CMD_READ_ID = 0x30;
	private final SunriseReader owner;
	private final ReaderLink link;
	private final ServerConnector connector;
	/**
	 * Stays -1 if readCard throws, so a waiter sees the same code as for a silent reader.
	 */
	private volatile int result = -1;
	private volatile long netDelay = -1;

	CommandThread(SunriseReader owner, ReaderLink link, ServerConnector connector) {
		this.owner = owner;
		this.link = link;
		this.connector = connector;
	}

	@Override
	public void run() {
		try {
			result = readCard();
		} finally {
			// Notifying in finally wakes whoever waits on threadLock even when readCard throws.
			synchronized (owner.threadLock) {
				owner.threadLock.notifyAll();
			}
		}
	}

	/** 0 read; -1 the reader is silent; -2 no server; -3 the server refused or its answer is unreadable; -8 no card. */
	private int readCard() {
		// The server is connected before the card is read, so an unreachable server gives -2
		// without sending anything to the reader.
		if (!connector.connect()) {
			return -2;
		}
		ReaderPacket card = link.transceive(new ReaderPacket().setCmd(CMD_READ_ID).setTail(CMD_READ_ID));
		if (card == null) {
			return -1;
		}
		if (card.getStatus() != 0) {
			return -8;
		}
		// The timer covers only the server request, so netDelay stays -1 whenever an earlier step
		// returns.
		long start = System.currentTimeMillis();
		ReaderPacket answer = connector.request(new ReaderPacket().setCmd(CMD_READ_ID).setData(card.getData())
				.setTail(CMD_READ_ID));
		netDelay = System.currentTimeMillis() - start;
		if (answer == null) {
			return -2;
		}
		if (answer.getStatus() != 0) {
			return -3;
		}
		return owner.parseCardData(answer) ? 0 : -3;
	}

	int getResult() {
		return result;
	}

	long getNetDelay() {
		return netDelay;
	}
}
