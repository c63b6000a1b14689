/*
 * Base for one request run as a Runnable. It holds the number DataProcessor uses to drop stale
 * callbacks, the listener, and the connection a subclass opens into hc. Between startConnect and
 * stopConnect the connected flag is true, and DataTimer reads it from its own thread before
 * cutting hc.
 */
package com.taltevel.frame.net;

import java.net.HttpURLConnection;

/**
 * A request that runs on its own thread, numbered by DataProcessor, with the connection that
 * DataTimer may cut when it outlasts its time.
 */
public abstract class DataHandler implements Runnable {
	protected HttpURLConnection hc;
	private final int dataHandlerNo;
	private final CallbackListener listener;
	private boolean bolNeedTimer;
	/**
	 * Volatile, because the request thread writes the flag and the timer thread reads it.
	 */
	private volatile boolean connected;

	public DataHandler(int dataHandlerNo, CallbackListener listener) {
		this.dataHandlerNo = dataHandlerNo;
		this.listener = listener;
	}

	public void setBolNeedTimer(boolean bolNeedTimer) {
		this.bolNeedTimer = bolNeedTimer;
	}

	public boolean isBolNeedTimer() {
		return bolNeedTimer;
	}

	/** Marks the start of the connection. */
	protected void startConnect() {
		connected = true;
	}

	/** Marks the end of the connection. */
	protected void stopConnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public int getDataHandlerNo() {
		return dataHandlerNo;
	}

	public CallbackListener getCallbackListener() {
		return listener;
	}
}
