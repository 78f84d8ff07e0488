package com.elbero.sdd.util;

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
			String result = "";
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			result = new String(buffer, "utf8");
			return result;
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}
	}
}
