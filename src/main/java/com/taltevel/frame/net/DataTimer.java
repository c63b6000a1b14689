/*
 * Uses one daemon Timer, which won't keep the process alive, and schedules one task per handler
 * that asks for a timer, timeLimit ms after the handler connects. When the task fires, it
 * disconnects hc only if the handler still reports being connected.
 */
package com.taltevel.frame.net;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the handlers that need a timer, and disconnects one whose connection outlasts the time
 * limit, so that its read fails.
 */
public class DataTimer {
	private final Timer timer = new Timer("DataTimer", true);
	private final long timeLimit;

	public DataTimer(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public void addConnect(final DataHandler handler) {
		if (!handler.isBolNeedTimer()) {
			return;
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (handler.isConnected() && handler.hc != null) {
					handler.hc.disconnect();
				}
			}
		}, timeLimit);
	}
}
