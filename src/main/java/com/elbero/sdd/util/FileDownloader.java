/*
 * Streams a URL to a local file with a GET, writing 1024-byte chunks and moving the given
 * ProgressDialog as bytes arrive; any exception yields null instead of the file.
 */
package com.elbero.sdd.util;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * 文件下载工具类
 * 
 */
public class FileDownloader {

	/**
	 * 从服务器端下载文件
	 * 
	 * @param serverUrl
	 *            服务地址
	 * @param localFilePath
	 *            本地文件的地址（含文件名）
	 * @return 返回本地文件，下载失败时返回null
	 */
	public static File downloadFile(String serverUrl, String localFilePath,
			ProgressDialog pd) {

		File file = null;

		try {
			URL url = new URL(serverUrl);

			file = new File(localFilePath);

			FileOutputStream fos = new FileOutputStream(file);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);

			// getContentLength is -1 when the server sends no length, and that value then becomes
			// the dialog's maximum.
			int length = conn.getContentLength();
			pd.setMax(length); // 设置进度条最大值为文件长度

			InputStream is = conn.getInputStream();

			int len = 0;
			int count = 0;
			byte[] buffer = new byte[1024];

			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				count += len;
				pd.setProgress(count); // 设置进度条当前值
			}

			fos.flush();

			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}

		return file;
	}

	/**
	 * 从URL中获得文件名
	 * 
	 * @param urlString
	 *            链接的地址
	 * @return 文件名
	 */
	public static String fileNameFromUrl(String urlString) {
		return urlString.substring(urlString.lastIndexOf("/") + 1,
				urlString.length());
	}
}
