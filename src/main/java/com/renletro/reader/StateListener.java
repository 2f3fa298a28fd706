/*
 * Receives the state codes ServerConnector reports: 1 for connected, 2 for disconnected.
 */
package com.renletro.reader;

public interface StateListener {
	void stateChanged(int state);
}
