/*
 * Reads a stream to its end in 1024-byte chunks, closes it and decodes the bytes as UTF-8; an
 * IOException is printed and null is returned.
 */
package com.elbero.sdd.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
	/**
	 * 读取输入流中的数据，给按字节数组形式以字符串来返回
	 * 
	 * @param is
	 * @return 读取失败时返回null
	 */
	public static String readStream(InputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			return new String(out.toByteArray(), "utf8");
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}
	}
}
