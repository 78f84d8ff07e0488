package com.elbero.sdd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.elbero.sdd.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义广播：地区选择结果通过广播送回注册的页面
 */
public class CustomBroadCast extends BroadcastReceiver {
	public static final String selectAreaAction = "com.elbero.sdd.action.SELECT_AREA";

	/**
	 * 接收地区选择结果的页面实现此接口
	 */
	public interface ContextListener {
		void onAreaSelected(Intent intent);
	}

	private static CustomBroadCast instance;
	private List<Context> listeners = new ArrayList<Context>();

	private CustomBroadCast() {
	}

	/**
	 * 第一次取实例时在应用的Context上注册广播
	 * 
	 * @return
	 */
	public static CustomBroadCast getInstance() {
		if (instance == null) {
			instance = new CustomBroadCast();
			IntentFilter filter = new IntentFilter(selectAreaAction);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				MyApplication.getInstance().registerReceiver(instance, filter,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				MyApplication.getInstance().registerReceiver(instance, filter);
			}
		}
		return instance;
	}

	public void register(Context context) {
		if (!listeners.contains(context)) {
			listeners.add(context);
		}
	}

	public void unregister(Context context) {
		listeners.remove(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (selectAreaAction.equals(intent.getAction())) {
			// 复制一份，回调中可能注销
			for (Context listener : new ArrayList<Context>(listeners)) {
				if (listener instanceof ContextListener) {
					((ContextListener) listener).onAreaSelected(intent);
				}
			}
		}
	}
}
