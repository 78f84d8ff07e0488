/* 代替 LeanCloud 统计 SDK（com.avos.avoscloud）的 AVAnalytics：该库无法获取，这里是按调用方写的简版，不联网，只在本机记录页面停留时长 */
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** 页面统计：记下每个页面的开始时间，结束时把停留时长写进日志 */
public class AVAnalytics {

	private static final String TAG = "AVAnalytics";
	private static final Map<String, Long> startTimes = new HashMap<String, Long>();

	public static void onResume(Context context) {
		onFragmentStart(context.getClass().getName());
	}

	public static void onPause(Context context) {
		onFragmentEnd(context.getClass().getName());
	}

	public static synchronized void onFragmentStart(String pageName) {
		startTimes.put(pageName, System.currentTimeMillis());
	}

	/**
	 * LeanCloud sends page stats to its server; this stub only logs the time spent on the page.
	 */
	public static synchronized void onFragmentEnd(String pageName) {
		Long start = startTimes.remove(pageName);
		if (start != null) {
			Log.d(TAG, pageName + " 停留 " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
