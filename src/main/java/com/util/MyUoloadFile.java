/*
 * Uploads a file to send.do through UploadUtil on a new thread and blocks the caller until it
 * ends, returning the server's reply or a failure text.
 */
package com.util;

import java.io.File;

/**
 * 上传图片到服务器
 */
public class MyUoloadFile {
	private static final String REQUEST_URL = "http://server.example/elriTix/send.do";
	private static final String FILE_KEY = "file";

	/**
	 * 上传文件，在工作线程中上传并等待其结束
	 * 
	 * @return 服务器返回的内容，成功时为"1"
	 */
	public static String uploadFile(final File file) {
		// The one-slot array lets the worker hand back its result, and join makes that write
		// visible here.
		final String[] result = new String[] { "上传失败" };
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				result[0] = UploadUtil.getInstance().uploadFile(file, FILE_KEY,
						REQUEST_URL);
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and failure is returned, while the worker thread
			// keeps running.
			Thread.currentThread().interrupt();
			return "上传失败";
		}
		return result[0];
	}
}
