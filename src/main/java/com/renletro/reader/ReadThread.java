/*
 * Runs one card read off the caller's thread: for the "china_telecom" account it first checks the
 * device and, if accepted, fetches a key from the first configured server. It then stores the
 * readWithServers code in result[0] and wakes the waiting caller.
 */
package com.renletro.reader;

class ReadThread extends Thread {
	final int result[];
	final Object caller;
	final SunriseReader owner;

	ReadThread(SunriseReader owner, int[] result, Object caller) {
		this.owner = owner;
		this.result = result;
		this.caller = caller;
	}

	@Override
	public void run() {
		if (owner.managerInfo.accessAccount() != null
				&& owner.managerInfo.accessAccount().equals(
						"china_telecom")) {
			owner.supported = owner.isDeviceValid();
			if (!owner.supported) {
				Logger.log("O");
			} else {
				Logger.log("N");
				byte[] data = owner.readSerial();
				if (data != null && data.length > 0) {
					ReaderServerInfo s = (ReaderServerInfo) owner.managerInfo.theSetServer()
							.get(0);
					byte[] payload = owner.requestFromServer(data, s.host(),
							s.port());
					owner.applyKey(payload);
				}
			}
		}
		result[0] = owner.readWithServers();
		owner.idListener.onNetDelayChange(owner.netDelay);
		try {
			// The caller holds this monitor until it is inside wait, so this block cannot notify
			// early and the wakeup is not lost.
			synchronized (caller) {
				caller.notify();
			}
		} catch (Exception e) {
		}
	}
}
