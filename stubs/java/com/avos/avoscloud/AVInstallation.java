/* 代替 LeanCloud 推送 SDK（com.avos.avoscloud）的 AVInstallation：该库无法获取，这里是按调用方写的简版，不联网 */
package com.avos.avoscloud;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * 本设备的安装记录。installationId 第一次用到时生成，存在应用的 SharedPreferences（avoscloud_installation）里，
 * 之后一直是同一个；没有服务器可存，add 的字段不记，saveInBackground 后回调 done(null)。
 */
public class AVInstallation {

	private static final String PREFS = "avoscloud_installation";
	private static final String KEY_ID = "installationId";
	private static AVInstallation current;

	private final String installationId;

	private AVInstallation(String installationId) {
		this.installationId = installationId;
	}

	public static synchronized AVInstallation getCurrentInstallation() {
		SharedPreferences prefs = ActivityThread.currentApplication()
				.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_ID, id).commit();
		}
		// 应用数据被清掉后会换一个新的安装记录
		if (current == null || !current.installationId.equals(id)) {
			current = new AVInstallation(id);
		}
		return current;
	}

	public String getInstallationId() {
		return installationId;
	}

	/** 把 value 追加到 key 对应的数组里（随保存交给服务器；这里没有服务器，不记） */
	public void add(String key, Object value) {
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	/** 没有服务器可存，保存总是成功；回调在主线程里执行 */
	public void saveInBackground(final SaveCallback callback) {
		// LeanCloud saves to its server and can pass an AVException; this stub sends nothing and
		// always reports success.
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.done(null);
				}
			});
		}
	}
}
