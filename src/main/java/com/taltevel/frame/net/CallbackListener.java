/*
 * RequestGet calls it from its own worker thread, not the main thread.
 */
package com.taltevel.frame.net;

/**
 * Receives the result of a request: its type, the position it was asked for, and the answer.
 */
public interface CallbackListener {
	void callback(String type, int position, Object obj);
}
