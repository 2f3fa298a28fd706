/*
 * An immutable host and port pair. toString gives host:port, as used in log lines.
 */
package com.renletro.reader;

/** A server address. */
public class ReaderServerInfo {
	private final String host;
	private final int port;

	public ReaderServerInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String host() {
		return host;
	}

	public int port() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
