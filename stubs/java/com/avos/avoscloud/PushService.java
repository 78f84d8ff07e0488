/* 代替 LeanCloud 推送 SDK（com.avos.avoscloud）的 PushService：该库无法获取，这里是按调用方写的简版，不联网，只记下订阅 */
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * 推送订阅。订阅的频道存在应用的 SharedPreferences（avoscloud_push）里，用 getSubscribedChannels 读出。
 */
public class PushService {

	private static final String PREFS = "avoscloud_push";
	private static final String KEY_CHANNELS = "channels";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** 收到推送时默认打开的页面；这里收不到推送，不用记 */
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
	}

	/**
	 * LeanCloud also registers the channel with its push service; this stub only stores the name
	 * in local preferences.
	 */
	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		Set<String> channels = getSubscribedChannels(context);
		channels.add(channel);
		prefs(context).edit().putStringSet(KEY_CHANNELS, channels).commit();
	}

	public static synchronized void unsubscribe(Context context, String channel) {
		Set<String> channels = getSubscribedChannels(context);
		channels.remove(channel);
		prefs(context).edit().putStringSet(KEY_CHANNELS, channels).commit();
	}

	/** 当前订阅的频道（一份拷贝，按名字排序） */
	public static Set<String> getSubscribedChannels(Context context) {
		return new TreeSet<String>(prefs(context).getStringSet(KEY_CHANNELS, new HashSet<String>()));
	}
}
