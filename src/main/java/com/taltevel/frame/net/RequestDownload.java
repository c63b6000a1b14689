/*
 * Downloads one URL into a ".tmp" file under FileUtil.APP_PATH on a background thread and hands a
 * DataProcessor.DownloadStatus, or a thrown Throwable, to the callback listener. run calls post,
 * which resumes an existing partial file by discarding the bytes it already holds from the
 * response stream and appending the rest. Progress percentages go to the Handler as messages, and
 * each failure path also sets the shared FileUtil.networkError text. It also has static helpers
 * for UTF-8 conversion.
 */
package com.taltevel.frame.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alratec.ge13.R;
import com.taltevel.frame.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestDownload extends DataHandler {

	private String url;
	private int startPos;
	private int endPos;
	private int position;
	private String filePathName;
	private String type;
	private Handler handler;
	private DataProcessor dataProc;
	private Context context;
	/**
	 * Subfolder under APP_PATH; the first constructor sets it empty, so the file goes directly
	 * under APP_PATH.
	 */
	private String dir;

	public RequestDownload(Context context, String url, int startPos,
			int endPos, int position, String filePathName, String type,
			boolean isNeedTimer, Handler handler, DataProcessor dataProc,
			int dataHandlerNo, CallbackListener listener) {

		super(dataHandlerNo, listener);
		this.setBolNeedTimer(isNeedTimer);
		this.url = url;
		this.startPos = startPos;
		this.position = position;
		this.filePathName = filePathName;
		this.type = type;
		this.handler = handler;
		this.dataProc = dataProc;
		this.context = context;
		this.dir = "";

	}

	public RequestDownload(Context context, String url, String filePathName,
			String type, int position, boolean isNeedTimer, Handler handler,
			DataProcessor dataProc, int dataHandlerNo, CallbackListener listener, String dir) {

		super(dataHandlerNo, listener);
		this.setBolNeedTimer(isNeedTimer);
		this.url = url;
		this.filePathName = filePathName;
		this.type = type;
		this.position = position;
		this.handler = handler;
		this.dataProc = dataProc;
		this.context = context;
		this.dir = dir;
	}

	public void start() {
		System.out.println("start Thread................");
		new Thread(this).start();
	}

	@Override
	public void run() {
		Object obj;
		try {
			obj = post(url);
		} catch (Throwable t) {
			obj = t;
		}
		// The result is delivered only while checkNoCancelQueue reports this handler number as not
		// cancelled; otherwise it is dropped silently.
		if (dataProc.checkNoCancelQueue(super.getDataHandlerNo())) {
			getCallbackListener().callback(type, position, obj);
		}
	}

	public Object post(String urlStr) {
		System.out.println("url:" + urlStr);
		URL url = null;
		InputStream is = null;
		OutputStream os = null;
		boolean isOutputStream = false;
		ByteArrayOutputStream out = null;
		boolean isout = false;
		DataProcessor.DownloadStatus status;
		RandomAccessFile raf = null;
		try {
			url = new URL(urlStr);
			hc = (HttpURLConnection) url.openConnection();

			hc.setConnectTimeout(1000 * 60);
			hc.setReadTimeout(1000 * 60);

			// Asking for identity encoding keeps the body uncompressed, so the content length
			// matches the bytes written to the file.
			hc.setRequestProperty("Accept-Encoding", "identity");

			hc.setRequestProperty("Connection","Keep-Alive");

			hc.connect();

			// 网络连接开始TIME
			startConnect();

			//加入到网络超时时间控制
			dataProc.getDataTimer().addConnect(this);

			int code = hc.getResponseCode();
			System.out.println("code:" + code);
			int len = hc.getContentLength();
			System.out.println("len:" + len);
			float count = 0;
			int percent = 0;
			int bufferSize = 1024 * 4;
			byte[] data = new byte[bufferSize];

			is = hc.getInputStream();

			if (is == null) {
				FileUtil.networkError = context.getResources().getString(
						R.string.text_connection_fail);
				status = DataProcessor.DownloadStatus.NET_INPUTSTREAM_NULL;
				return status;
			}

			File dir = new File(FileUtil.APP_PATH + "/" + this.dir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		
			// The ".tmp" name is the resume key: a file left by an earlier attempt is continued
			// rather than replaced.
			File file = new File(FileUtil.APP_PATH + "/" + this.dir + "/" + filePathName + ".tmp");

			System.out.println("dir path:" + file.getAbsolutePath());
			
			int bytes = 0;
			// No Range header is sent, so the server returns the whole body; resuming therefore
			// discards the first file.length() bytes of the stream.
			if (file.exists()) {
				
				raf = new RandomAccessFile(file, "rw");
				
				bytes = (int) file.length();
				System.out.println("已有文件大小为:"+ bytes);

				// 跳过已下载部分，续传到文件末尾
				// skip may pass over fewer bytes than asked, so it is called until all are passed.
				for (long skipped = 0; skipped < bytes; ) {
					long n = is.skip(bytes - skipped);
					// When skip makes no progress, one byte is read instead, so the loop ends at
					// end of stream rather than spinning.
					if (n <= 0 && is.read() == -1)
						break;
					skipped += n > 0 ? n : 1;
				}
				raf.seek(bytes);

			} else {

				try {
					file.createNewFile();
					raf = new RandomAccessFile(file, "rw");
				} catch (Exception e) {

					FileUtil.networkError = context
							.getResources().getString(
									R.string.text_not_found_sdcard);

					status = DataProcessor.DownloadStatus.NET_SDCARD_NO_EXIST;
					return status;

				}
			}

			// countSize keeps the full length for percentages while len becomes the remaining byte
			// count. Example: length 1000 with 250 bytes on disk gives len 750, count 250 and a
			// first message of 25 percent.
			int current = 0;
			int countSize = len;
			
			len -= bytes;
			count += bytes;
			percent = (int) (100 * count / countSize);
			
			// Both branches send message 11 with the same starting percentage.
			if (percent != current) {

				current = percent;
				Message msg2 = handler.obtainMessage(11, current, 0);
				handler.sendMessage(msg2);

			} else {
				Message msg = handler.obtainMessage(11, percent, 0);

				handler.sendMessage(msg);

			}

			if (len > 0) {

				while (len > 0) {
					
					int tempCount = is.read(data, 0, bufferSize);
					if (tempCount == -1)
						break;
					
					
					raf.write(data, 0, tempCount);
					
					len -= tempCount;
					count += tempCount;
					// Message 7 is sent only when the whole-number percentage changes, so a
					// 1000-byte file yields at most one message per percent.
					percent = (int) (100 * count / countSize);
					if (percent != current) {

						current = percent;
						Message msg = handler.obtainMessage(
								7, current, 0);
						handler.sendMessage(msg);
					}
				}

			} else {

				// With no usable length, the loop reads to end of stream and count adds the bytes
				// of each read.
				while (true) {

					int tempCount = is.read(data, 0, bufferSize);

					if (tempCount == -1) {
						break;
					}
					raf.write(data, 0, tempCount);
					count += tempCount;
				}
			}

			// Success needs bytes in the file and none of the announced length missing.
			if (count <= 0 || len > 0) {

				FileUtil.networkError = context
						.getResources().getString(
								R.string.text_network_failure);
				status = DataProcessor.DownloadStatus.NET_FAILURE;
				return status;

			} else {
				status = DataProcessor.DownloadStatus.NET_SUCCESS;
				return status;
			}
		} catch (Exception e) {
			FileUtil.networkError = context
					.getResources()
					.getString(R.string.text_network_interrupt);
			return DataProcessor.DownloadStatus.NET_INTRUPT;
		} finally {
			// stopConnect runs on both paths so the timing started after connect is always ended,
			// even when closing throws.
			try {
				if (is != null) {
					is.close();
				}
				if (raf != null) {
					raf.close();
				}
				if (isOutputStream) {
					os.close();
				}
				if (isout) {
					out.close();
				}
				if (hc != null) {
					hc.disconnect();
				}
				// 网络连接结束时间
				stopConnect();
			} catch (IOException e) {
				stopConnect();
			}
		}
	}

	/* 把UTF-16编码的String转换成UTF-8的字节对象 */
	public static byte[] convertUnicode2UTF8Byte(String input) {

		byte[] output;
		if (input == null || input.length() == 0)
			return null;
		int inSize = input.length();
		// Three bytes per char is the most needed, as a pair takes four bytes for two chars.
		byte[] temp = new byte[inSize * 3];
		char c;
		int count = 0;
		for (int n = 0; n < inSize; n++) {

			c = input.charAt(n);
			if (0x0080 > c) {
				temp[count++] = (byte) c;

			} else if (0x0800 > c) {
				temp[count++] = (byte) (0xc0 | c >> 6);

				temp[count++] = (byte) (0x80 | (c & 0x3f));
			} else if (Character.isHighSurrogate(c) && n + 1 < inSize
					&& Character.isLowSurrogate(input.charAt(n + 1))) {
				int cp = Character.toCodePoint(c, input.charAt(++n));
				temp[count++] = (byte) (0xf0 | cp >> 18);
				temp[count++] = (byte) (0x80 | (cp >> 12 & 0x3f));
				temp[count++] = (byte) (0x80 | (cp >> 6 & 0x3f));
				temp[count++] = (byte) (0x80 | (cp & 0x3f));
			} else {
				temp[count++] = (byte) (0xe0 | (c >> 12));

				temp[count++] = (byte) (0x80 | (0xfc0 & c) >> 6);

				temp[count++] = (byte) (0x80 | (c & 0x3f));

			}
		}
		output = new byte[count];
		System.arraycopy(temp, 0, output, 0, count);
		return output;
	}

	/* 把「UTF-8的字节对象」转换成UTF-16编码的String */
	public static String convertByteArray2UTF8String(byte[] input) {

		if (input == null)
			return null;

		ByteArrayInputStream bais = new ByteArrayInputStream(input, 0,
				input.length);

		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(bais, "UTF-8");
		} catch (IOException ex) {
		} catch (Exception e) {

			isr = new InputStreamReader(bais);
		}

		StringBuffer sbf = new StringBuffer();
		int n = -1;
		try {
			while ((n = isr.read()) != -1) {
				if ((char) n == '\n') { // 跳出循环
					break;

				} else if ((char) n == '\r') { // 忽略回车符号

				} else {
					sbf.append((char) n);
				}
			}
		} catch (IOException ex) {

		} catch (Exception ex) {

		}

		String retVal = sbf.toString();

		try {
			if (isr != null)
				isr.close();
			if (bais != null)
				bais.close();
		} catch (Exception e) {

		}

		// An empty result tells the cases apart: null when the input ended with nothing read, ""
		// when a newline came first.
		if (retVal.length() == 0) {
			return n == -1 ? null : "";
		}

		return retVal;
	}

	// 增长内存空间
	private byte[] addCapacity(byte[] rece) {
		byte[] temp;
		temp = new byte[rece.length + 1024];
		System.arraycopy(rece, 0, temp, 0, rece.length);
		return temp;
	}
}
