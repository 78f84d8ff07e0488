/*
 * Shows local or http(s) images in an ImageView through a single shared instance. Each call first
 * shows the placeholder and records the path as the view's latest request. Local files are decoded
 * at once on the calling thread, while remote ones are downloaded on a new thread and posted back
 * to the main looper. A result is applied only if its path is still the view's latest request, so
 * a slow earlier download cannot overwrite a newer image.
 */
package com.elbero.sdd.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 图片加载：本地文件或网络图片（子线程下载），加载前和失败时显示默认图
 */
public class ImageLoader {
	private static ImageLoader instance;
	/**
	 * Bound to the main looper, so results from download threads are applied on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	// 每个ImageView最后要显示的路径，防止先发的请求覆盖后发的
	private Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	private ImageLoader() {
	}

	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void displayImage(ImageView view, String path, int defaultRes) {
		displayImage(view, path, defaultRes, 0, 0);
	}

	/**
	 * 显示图片，按宽高缩小
	 * 
	 * @param view
	 * @param path
	 *            本地路径或http(s)地址
	 * @param defaultRes
	 *            默认图
	 * @param width
	 * @param height
	 */
	public void displayImage(final ImageView view, final String path,
			int defaultRes, final int width, final int height) {
		view.setImageResource(defaultRes);
		// The path is recorded before the empty check, so an empty path also cancels any pending
		// download for this view.
		requests.put(view, path);
		if (path == null || path.length() == 0) {
			return;
		}
		if (path.startsWith("http://") || path.startsWith("https://")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = download(path, width, height);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// If a view asked for A and then B, a late result for A fails this
							// equality check and is dropped, leaving B or the placeholder.
							if (bitmap != null && path.equals(requests.get(view))) {
								view.setImageBitmap(bitmap);
							}
						}
					});
				}
			}).start();
		} else {
			// The local decode runs synchronously on the calling thread, which for adapters is the
			// UI thread; a failed decode leaves the placeholder.
			Bitmap bitmap = ImageFileUtils.decodeFile(path, width, height);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			}
		}
	}

	private Bitmap download(String path, int width, int height) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(path)
					.openConnection();
			// Only the connect timeout of 5000 ms is set here.
			conn.setConnectTimeout(5000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			byte[] data = bos.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The same bounds-then-pixels decode as ImageFileUtils.decodeFile, done on the
			// downloaded bytes held in memory.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = ImageFileUtils.sampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			// Any failure yields null, which leaves the placeholder in place.
			e.printStackTrace();
			return null;
		}
	}
}
