/*
 * Numbers each request from one shared counter and runs it on a new thread. clearHandler only
 * moves a cut-off number: requests below it still run to the end but skip their callback.
 * RequestGet reads the whole body as UTF-8 JSON and passes the JSONObject to its listener. Instead
 * it passes a DownloadStatus: NET_FAILURE for a non-200 answer or a body that isn't JSON, and
 * NET_INTRUPT for an I/O failure. The instance's DataTimer cuts any GET that is still connected
 * after the time limit.
 */
package com.taltevel.frame.net;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the app's requests, each on its own thread under a new handler number. Requests started
 * before clearHandler() no longer call back.
 */
public class DataProcessor {
	public enum DownloadStatus {
		NET_SUCCESS, NET_FAILURE, NET_INTRUPT, NET_INPUTSTREAM_NULL, NET_SDCARD_NO_EXIST
	}

	/**
	 * 60,000 ms. It is both the connect timeout and the delay after which DataTimer disconnects a
	 * request that is still connected.
	 */
	private static final int TIME_LIMIT = 1000 * 60;
	private static final AtomicInteger nextHandlerNo = new AtomicInteger();
	/** Handler numbers below this one were started before the last clearHandler(). */
	private static volatile int firstLiveHandlerNo;
	private static DataProcessor instance;

	private final DataTimer dataTimer = new DataTimer(TIME_LIMIT);

	/**
	 * Creates the single instance lazily. The method is synchronized so two threads can't each
	 * create one, each with its own timer thread.
	 */
	public static synchronized DataProcessor getInstance() {
		if (instance == null) {
			instance = new DataProcessor();
		}
		return instance;
	}

	public DataTimer getDataTimer() {
		return dataTimer;
	}

	public static void clearHandler() {
		// Example: after requests 0 to 4 have started, the counter is 5, so requests 0 to 4 lose
		// their callbacks and requests from 5 on keep theirs.
		firstLiveHandlerNo = nextHandlerNo.get();
	}

	public boolean checkNoCancelQueue(int dataHandlerNo) {
		return dataHandlerNo >= firstLiveHandlerNo;
	}

	/** Fetches url and calls back with its body as a JSONObject, or with a DownloadStatus. */
	public void reqGet(String url, String type, CallbackListener listener) {
		// getAndIncrement returns the current number and advances the counter atomically, so
		// concurrent calls never get the same number.
		new Thread(new RequestGet(url, type, nextHandlerNo.getAndIncrement(), listener)).start();
	}

	public void reqDownload(Context context, String url, String fileName, String type, int position,
			boolean isNeedTimer, Handler handler, CallbackListener listener, String dir) {
		new RequestDownload(context, url, fileName, type, position, isNeedTimer, handler, this,
				nextHandlerNo.getAndIncrement(), listener, dir).start();
	}

	private class RequestGet extends DataHandler {
		private final String url;
		private final String type;

		RequestGet(String url, String type, int dataHandlerNo, CallbackListener listener) {
			super(dataHandlerNo, listener);
			this.url = url;
			this.type = type;
			setBolNeedTimer(true);
		}

		@Override
		public void run() {
			Object obj;
			try {
				hc = (HttpURLConnection) new URL(url).openConnection();
				hc.setConnectTimeout(TIME_LIMIT);
				hc.connect();
				// The request is marked connected and handed to the timer only after connect
				// returns. The connect phase is therefore bounded by setConnectTimeout, and the
				// wait for the response and body by the timer.
				startConnect();
				dataTimer.addConnect(this);
				if (hc.getResponseCode() != HttpURLConnection.HTTP_OK) {
					obj = DownloadStatus.NET_FAILURE;
				} else {
					// If the timer disconnects hc during this read, the read throws IOException
					// and the result becomes NET_INTRUPT.
					obj = new JSONObject(read(hc.getInputStream()));
				}
			} catch (IOException e) {
				obj = DownloadStatus.NET_INTRUPT;
			} catch (JSONException e) {
				obj = DownloadStatus.NET_FAILURE;
			} finally {
				if (hc != null) {
					hc.disconnect();
				}
				// Clearing the flag after disconnect means a timer task that fires later finds
				// nothing to cut.
				stopConnect();
			}
			// The cut-off is checked only once the result is known, so a clearHandler call made
			// while the request runs still silences it. GET always reports position 0.
			if (checkNoCancelQueue(getDataHandlerNo())) {
				getCallbackListener().callback(type, 0, obj);
			}
		}

		private String read(InputStream in) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try {
				// read returns -1 at the end of the stream, and each pass writes only the n bytes
				// it filled; the stream is closed in finally even when a read fails.
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					body.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		}
	}
}
