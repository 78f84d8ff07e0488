/*
 * Keeps the process-wide Application object in a static field, set in onCreate, which the static
 * helpers read, so none of them may run before onCreate. getLocalDeviceId prefers ANDROID_ID and
 * otherwise falls back to a random UUID kept in the "device" preferences, so the ID stays stable
 * across launches. uploadLocation picks the newest last-known fix among the enabled providers and
 * builds a JSON body of token, longitude and latitude. It sends that body on a new thread through
 * RequestTask, and the outcome comes back to locationHandler on the main thread.
 */
package com.elbero.sdd;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 说明:应用程序类
 * 
 */
public class MyApplication extends Application {

	/**
	 * Null until onCreate runs; every static helper dereferences it.
	 */
	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * 本机设备id：ANDROID_ID，取不到时用保存在配置文件里的UUID
	 * 
	 * @return
	 */
	public static String getLocalDeviceId() {
		String deviceId = Settings.Secure.getString(
				instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or empty ANDROID_ID falls back to the stored UUID. The UUID is generated only
		// once and written with commit, so later calls return the same value.
		if (deviceId == null || deviceId.length() == 0) {
			SharedPreferences prefs = instance.getSharedPreferences("device",
					Context.MODE_PRIVATE);
			deviceId = prefs.getString("deviceid", "");
			if (deviceId.length() == 0) {
				deviceId = UUID.randomUUID().toString();
				prefs.edit().putString("deviceid", deviceId).commit();
			}
		}
		return deviceId;
	}

	/**
	 * 上传最近一次的位置，没有位置时不上传
	 */
	public void uploadLocation() {
		Location location = null;
		try {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// 取各个定位方式中最新的位置
			for (String provider : manager.getProviders(true)) {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null
						&& (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			// Without location permission the loop is abandoned and location stays null, so the
			// early return below skips the upload.
			Logger.logInfo("uploadLocation", "没有定位权限");
		}
		if (location == null) {
			return;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("Token", PrefsStore.getInstance(this).getToken());
			params.put("Longitude", location.getLongitude());
			params.put("Latitude", location.getLatitude());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a put failed above, the request still goes out with whatever fields were added before
		// the failure.
		new Thread(new RequestTask(locationHandler, params, "UploadLocation"))
				.start();
	}

	// 上传位置的回调
	private Handler locationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// what == 1 is treated as success and the response body under "data" is only logged;
			// no state changes on either branch.
			if (msg.what == 1) {
				Logger.logInfo("uploadLocation", data.getString("data"));
			} else {
				Logger.logInfo("uploadLocation", "位置上传失败");
			}
		}
	};
}
