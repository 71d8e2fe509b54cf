/*
 * Posts one file over HttpURLConnection as a multipart/form-data body: a header part with the
 * boundary, the file bytes, then the closing boundary. One shared instance holds the listener,
 * which is told the file size, the running byte count and a final code and message. The reply body
 * or a failure text is also returned to the caller. A static field records how long the last
 * upload took.
 */
package com.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 以multipart/form-data方式上传文件
 */
public class UploadUtil {
	private static UploadUtil uploadUtil;

	/**
	 * Made once per process, so every upload uses the same boundary.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString();
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";
	private static final String CHARSET = "UTF-8";

	/** 上传失败时报告的响应码 */
	public static final int UPLOAD_FAILED = -1;

	/**
	 * Whole seconds of the last upload; reset to 0 when an upload starts.
	 */
	private static int requestTime = 0;

	private int connectTimeout = 10 * 1000;
	private int readTimeout = 30 * 1000;

	private OnUploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	public static synchronized UploadUtil getInstance() {
		if (null == uploadUtil) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	/**
	 * 上传文件
	 * 
	 * @param file 要上传的文件
	 * @param fileKey 表单中文件的名字
	 * @param requestURL 上传地址
	 * @return 服务器返回的内容，失败时为失败信息(不为null)
	 */
	public String uploadFile(File file, String fileKey, String requestURL) {
		requestTime = 0;
		long startTime = System.currentTimeMillis();
		HttpURLConnection conn = null;
		InputStream fileIn = null;
		try {
			byte[] head = (PREFIX + BOUNDARY + LINE_END
					+ "Content-Disposition: form-data; name=\"" + fileKey
					+ "\"; filename=\"" + file.getName() + "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END
					+ LINE_END).getBytes(CHARSET);
			// Closing delimiter: CRLF, two dashes, the 36-character boundary, two dashes and CRLF,
			// 44 bytes in all.
			byte[] tail = (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END)
					.getBytes(CHARSET);
			fileIn = new FileInputStream(file);
			long fileSize = file.length();
			if (onUploadProcessListener != null) {
				// The size is cast to int before it reaches the listener.
				onUploadProcessListener.initUpload((int) fileSize);
			}

			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			// Fixed-length mode streams the body without buffering it, but the bytes written must
			// add up to exactly this: a 150-byte head and a 1,000-byte file give 150 + 1000 + 44 =
			// 1194, and a file that changes size during the upload makes the write fail.
			conn.setFixedLengthStreamingMode(head.length + fileSize + tail.length);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(head);
			byte[] bytes = new byte[4096];
			int len;
			int curLen = 0;
			while ((len = fileIn.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
				// Reports the running total after each chunk of up to 4096 bytes, so a 10,000-byte
				// file reports 4096, 8192 and 10000.
				curLen += len;
				if (onUploadProcessListener != null) {
					onUploadProcessListener.onUploadProcess(curLen);
				}
			}
			fileIn.close();
			// Set to null so the finally block does not close it a second time.
			fileIn = null;
			dos.write(tail);
			dos.flush();
			dos.close();

			int res = conn.getResponseCode();
			// An error response carries its body on the error stream, which can be null; in that
			// case the result is empty.
			InputStream in = res < 400 ? conn.getInputStream() : conn.getErrorStream();
			String result = in == null ? "" : readAll(in).trim();
			// Integer division keeps whole seconds, so 2,500 ms becomes 2.
			requestTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
			// Only a 200 response returns the server's body; any other code returns a failure text
			// with the code, while the listener also receives the body.
			if (res == HttpURLConnection.HTTP_OK) {
				sendMessage(res, result);
				return result;
			}
			sendMessage(res, "上传失败：code=" + res + " " + result);
			return "上传失败：code=" + res;
		} catch (Exception e) {
			requestTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
			e.printStackTrace();
			String msg = "上传失败：error=" + e.getMessage();
			// When an exception ends the upload, the listener sees UPLOAD_FAILED as the code, and
			// the returned text is never null.
			sendMessage(UPLOAD_FAILED, msg);
			return msg;
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decodes the reply as UTF-8 and closes the stream whether or not reading succeeds.
			return new String(out.toByteArray(), CHARSET);
		} finally {
			in.close();
		}
	}

	private void sendMessage(int responseCode, String responseMessage) {
		if (onUploadProcessListener != null) {
			onUploadProcessListener.onUploadDone(responseCode, responseMessage);
		}
	}

	public void setOnUploadProcessListener(
			OnUploadProcessListener onUploadProcessListener) {
		// All callers share the singleton, so the last listener set hears every later upload.
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * 上次上传所用的时间(秒)
	 */
	public static int getRequestTime() {
		return requestTime;
	}

	/**
	 * 上传进度的监听
	 */
	public static interface OnUploadProcessListener {
		/**
		 * 上传完成
		 * 
		 * @param responseCode 响应码
		 * @param message 服务器返回的内容或失败信息
		 */
		void onUploadDone(int responseCode, String message);

		/**
		 * 上传中
		 * 
		 * @param uploadSize 已上传的字节数
		 */
		void onUploadProcess(int uploadSize);

		/**
		 * 准备上传
		 * 
		 * @param fileSize 文件大小
		 */
		void initUpload(int fileSize);
	}
}
