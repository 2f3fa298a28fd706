/*
 * Holds one process-wide ManagerInfo behind a singleton and derives the decode server list from
 * its host and port.
 */
package com.renletro.reader;

import java.util.Collections;
import java.util.List;

/** Keeps the ManagerInfo that a reader registered, and the decode server it names. */
public class ReaderManagerService {
	private static final ReaderManagerService MANAGER = new ReaderManagerService();
	private volatile ManagerInfo managerInfo;

	public static ReaderManagerService getManager() {
		return MANAGER;
	}

	public ReaderManagerService setManagerInfo(ManagerInfo managerInfo) {
		this.managerInfo = managerInfo;
		return this;
	}

	public ManagerInfo getManagerInfo() {
		return managerInfo;
	}

	public List<ReaderServerInfo> servers() {
		// Builds a one-entry list on each call from the current host and port. With no ManagerInfo
		// set, this throws NullPointerException.
		return Collections.singletonList(new ReaderServerInfo(managerInfo.host(), managerInfo.port()));
	}

	/** Where the servers are tried from. */
	public int getServerIndex() {
		return 0;
	}

	public void unRegisterReceiver() {
		// After this, servers() throws until setManagerInfo runs again.
		managerInfo = null;
	}
}
