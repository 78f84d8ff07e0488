/*
 * Helpers that Base64-encode a whole file and pull the extension from a path.
 */
package com.elbero.sdd.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 说明:文件工具类
 * 
 */
public class FileUtil {
	/**
	 * 读取文件，并进行编码
	 * 
	 * @param filePath
	 * @return
	 */
	public static String readFileAsBase64(String filePath) {
		byte[] buffer = null;
		try {

			InputStream is = new FileInputStream(filePath);
			//读取输入流
			buffer = new byte[is.available()];
			// A single read into a buffer sized by available() is relied on to take in the whole
			// file.
			is.read(buffer);

			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return new String(org.apache.commons.codec.binary.Base64.encodeBase64(buffer));

	}

	/**
	 * 提取文件的扩展名
	 * 
	 * @return
	 */
	public static String getFileExtension(String filePath) {
		String fileName = new File(filePath).getName();
		int dot = fileName.lastIndexOf(".");
		// getName drops directories first, so "a.b/photo" gives "" and "x/pic.jpg" gives "jpg".
		return dot < 0 ? "" : fileName.substring(dot+1);
	}
}
