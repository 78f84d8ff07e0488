/*
 * Static list of open pages used to shut the app down. finishAll is the shared routine that
 * AreaActivityStack also calls on its own list: it finishes every page in the given list, empties
 * the list, and finally finishes the caller.
 */
package com.elbero.sdd.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开页面的列表，用于退出程序
 */
public class ActivityStack {
	public static List<Activity> activities = new ArrayList<Activity>();

	/**
	 * 关闭列表中所有页面及传入的页面
	 * 
	 * @param activity
	 */
	public static void exitAll(Activity activity) {
		finishAll(activities, activity);
	}

	/**
	 * 关闭列表中所有页面及传入的页面，并清空列表(AreaActivityStack、PublishActivityStack 也用它)
	 */
	public static void finishAll(List<Activity> list, Activity activity) {
		// Every listed page is finished before the list is cleared, so no page is dropped from the
		// list while still open.
		for (Activity a : list) {
			a.finish();
		}
		list.clear();
		activity.finish();
	}

	/**
	 * 关闭传入的页面并从列表中移除
	 * 
	 * @param activity
	 */
	public static void finishActivity(Activity activity) {
		// Removing the page first keeps a later exitAll from finishing it again.
		activities.remove(activity);
		activity.finish();
	}
}
