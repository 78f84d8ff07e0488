/*
 * Resolves a named subdirectory under the app cache, preferring external cache and creating the
 * directories as needed.
 */
package com.elbero.sdd.common;

import android.content.Context;

import java.io.File;

/**
 * 缓存目录工具类
 */
public class PathUtils {

	/**
	 * 取得缓存目录下的子目录，不存在时创建；有外部存储时用外部缓存目录
	 * 
	 * @param context
	 * @param subPath
	 *            子目录，如 "thumbnails/headpic"
	 * @return
	 */
	public static File getCacheDir(Context context, String subPath) {
		File root = context.getExternalCacheDir();
		// Falls back to internal cache when external storage is unavailable; mkdirs creates every
		// missing parent, such as both thumbnails and compress.
		if (root == null) {
			root = context.getCacheDir();
		}
		File dir = new File(root, subPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
