/*
 * Separate static list of the area picker pages, filled by AreaBaseActivity; finishAll closes them
 * all together with the caller and empties the list through ActivityStack.finishAll.
 */
package com.elbero.sdd.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区选择页的列表，选定地区后一起关闭
 */
public class AreaActivityStack {
	public static List<Activity> activities = new ArrayList<Activity>();

	/**
	 * 关闭所有地区选择页及传入的页面
	 * 
	 * @param activity
	 */
	public static void finishAll(Activity activity) {
		ActivityStack.finishAll(activities, activity);
	}
}
