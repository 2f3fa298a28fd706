/*
 * Collects the settings a caller fills before reading: the shared key, the decode server address,
 * the server lists and the device serial. Each setting has a getter and a setter of the same name,
 * and the setters return this so calls chain, as in new ManagerInfo().key(k).host(h).port(p).
 * Strings start empty and lists start as empty ArrayLists, so the getters return null only if a
 * setter was given null.
 */
package com.renletro.reader;

import java.util.ArrayList;
import java.util.List;

/** The settings that the library's user fills. */
public class ManagerInfo {
	private String key = "";
	private String accessAccount = "";
	private String host = "";
	/**
	 * Defaults to 0, which no socket can connect to, so port must be set before a server is used.
	 */
	private int port;
	private boolean authorise;
	/**
	 * The lists are kept as passed, not copied, so later edits to the caller's list show through
	 * these getters.
	 */
	private List<ReaderServerInfo> theSetServer = new ArrayList<ReaderServerInfo>();
	private List<ReaderServerInfo> preferServers = new ArrayList<ReaderServerInfo>();
	private String deviceSn = "";
	private String signRandom = "";

	/** The key shared with the decode server, as hex. */
	public String key() {
		return key;
	}

	public ManagerInfo key(String key) {
		this.key = key;
		return this;
	}

	/** china_telecom, china_mobile, unicom_china or another account. */
	public String accessAccount() {
		return accessAccount;
	}

	public ManagerInfo accessAccount(String accessAccount) {
		this.accessAccount = accessAccount;
		return this;
	}

	/** The decode server's host. */
	public String host() {
		return host;
	}

	public ManagerInfo host(String host) {
		this.host = host;
		return this;
	}

	public int port() {
		return port;
	}

	public ManagerInfo port(int port) {
		this.port = port;
		return this;
	}

	public boolean authorise() {
		return authorise;
	}

	public ManagerInfo authorise(boolean authorise) {
		this.authorise = authorise;
		return this;
	}

	/** The key servers. */
	public List<ReaderServerInfo> theSetServer() {
		return theSetServer;
	}

	public ManagerInfo theSetServer(List<ReaderServerInfo> theSetServer) {
		this.theSetServer = theSetServer;
		return this;
	}

	/** The decode servers tried when the others fail. */
	public List<ReaderServerInfo> preferServers() {
		return preferServers;
	}

	public ManagerInfo preferServers(List<ReaderServerInfo> preferServers) {
		this.preferServers = preferServers;
		return this;
	}

	public String deviceSn() {
		return deviceSn;
	}

	public ManagerInfo deviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
		return this;
	}

	/** The id of the current read. */
	public void setSignRandom(String signRandom) {
		this.signRandom = signRandom;
	}
}
