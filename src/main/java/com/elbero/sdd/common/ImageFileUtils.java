/*
 * Image file helpers. They build timestamped file names, resolve a file path from a Uri, and
 * register a file with the gallery. decodeFile decodes a picture downsampled toward a target size,
 * and the screen-size rewrite and cache compression both run on top of it. Decoding is done in two
 * passes, the first reading only the bounds so that sampleSize can pick a power-of-two factor;
 * each rescaled bitmap is written as JPEG at quality 80 and then recycled. decodeFile and
 * sampleSize are package-visible so that ImageLoader can reuse the same scaling for network
 * images.
 */
package com.elbero.sdd.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.elbero.sdd.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片文件工具类
 */
public class ImageFileUtils {

	/**
	 * 生成新的图片文件名（不含扩展名）
	 * 
	 * @return
	 */
	public static String getFileName() {
		// The name uses millisecond precision, so two calls within the same millisecond produce
		// the same name.
		return "IMG_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA)
						.format(new Date());
	}

	/**
	 * 由content或file类型的Uri得到文件路径
	 * 
	 * @param context
	 * @param uri
	 * @return 文件路径，找不到时返回null
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		// A file Uri already holds the path; any other Uri is queried for the MediaStore DATA
		// column, and null comes back when the cursor is null or has no rows.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 把拍摄的照片缩小到屏幕大小，覆盖原文件
	 * 
	 * @param context
	 * @param path
	 */
	public static void processImage(Context context, String path) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The screen size is the target, so the saved image is at least as large as the screen in
		// both dimensions, or keeps its own size when it is smaller.
		Bitmap bitmap = decodeFile(path, dm.widthPixels, dm.heightPixels);
		if (bitmap == null) {
			// An unreadable file is left untouched and nothing is reported to the caller.
			return;
		}
		try {
			writeJpeg(bitmap, path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The bitmap is recycled even if the write failed, because it is no longer needed either
		// way.
		bitmap.recycle();
	}

	/**
	 * 压缩图片，保存到缓存目录
	 * 
	 * @param path
	 *            原图片路径
	 * @param context
	 * @return 压缩后图片的路径
	 * @throws IOException
	 */
	public static String compressImage(String path, Context context)
			throws IOException {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Bitmap bitmap = decodeFile(path, dm.widthPixels, dm.heightPixels);
		if (bitmap == null) {
			// Unlike processImage, a decode failure here is reported to the caller as an
			// IOException.
			throw new IOException("无法读取图片:" + path);
		}
		File outDir = PathUtils.getCacheDir(context, "thumbnails/compress");
		String outPath = outDir.getPath() + File.separator + getFileName()
				+ ".jpg";
		// If the write throws, the exception propagates and the bitmap is not recycled here.
		writeJpeg(bitmap, outPath);
		bitmap.recycle();
		return outPath;
	}

	/**
	 * 把图片加入系统相册
	 * 
	 * @param context
	 * @param path
	 */
	public static void saveImageToGallery(Context context, String path) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		try {
			context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Logger.logError("saveImageToGallery", e.toString());
		}
	}

	/**
	 * 读取图片，按宽高缩小（inSampleSize）；宽高不大于0时不缩小
	 */
	static Bitmap decodeFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass sets only outWidth and outHeight and allocates no pixels; the second
		// pass, with inJustDecodeBounds cleared again, decodes the pixels at the chosen sample
		// size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 计算缩小倍数，缩小后宽高仍不小于要求的宽高
	 */
	static int sampleSize(BitmapFactory.Options options, int width, int height) {
		int size = 1;
		// A zero or negative target keeps the factor at 1, which means full resolution.
		if (width > 0 && height > 0) {
			// The factor doubles while the halved image still covers the target in both
			// dimensions. For a 4000x3000 source and a 1000x700 target it moves to 2 and then 4,
			// stops before 8 because 500 < 1000, and decodes at 1000x750.
			while (options.outWidth / (size * 2) >= width
					&& options.outHeight / (size * 2) >= height) {
				size *= 2;
			}
		}
		return size;
	}

	private static void writeJpeg(Bitmap bitmap, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			// The JPEG quality of 80 applies to every output, and the finally block closes the
			// stream even when flush throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}
}
