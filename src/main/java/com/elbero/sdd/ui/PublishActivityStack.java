package com.elbero.sdd.ui;

import android.app.Activity;

import com.elbero.sdd.common.ActivityStack;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布委托各页面的列表，发布成功后一起关闭
 */
public class PublishActivityStack {
	public static List<Activity> activities = new ArrayList<Activity>();

	/**
	 * 关闭传入的页面及列表中其余的发布页面
	 * 
	 * @param activity
	 */
	public static void finishActivity(Activity activity) {
		ActivityStack.finishAll(activities, activity);
	}
}
