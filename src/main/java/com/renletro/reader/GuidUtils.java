/*
 * Keeps one process-wide read id, which newRandom replaces with a fresh random UUID string.
 */
package com.renletro.reader;

import java.util.UUID;

/** The id of the current read: a new random one for each. */
public class GuidUtils {
	private static final GuidUtils INSTANCE = new GuidUtils();
	private volatile String currentId;

	public static GuidUtils getInstance() {
		return INSTANCE;
	}

	public void newRandom() {
		currentId = UUID.randomUUID().toString();
	}

	/**
	 * Null until newRandom has run once.
	 */
	public String getCurrentId() {
		return currentId;
	}
}
