/*
 * Wraps an activity window to control the status bar. setTranslucent toggles the translucent flag.
 * setStatusBarColor does nothing below Lollipop, so on KitKat a call to setTranslucent(true)
 * leaves a translucent bar. On Lollipop and later it clears that flag and lets the system paint
 * the colour instead.
 */
package com.elbero.sdd.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * android4.4及以上状态栏颜色修改工具类
 */
public class StatusBarHelper {
	private Window window;

	public StatusBarHelper(Activity activity) {
		window = activity.getWindow();
	}

	/**
	 * 设置或清除状态栏透明
	 * 
	 * @param on
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setTranslucent(boolean on) {
		if (on) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * 设置状态栏颜色，android5.0及以上有效（由系统绘制状态栏背景，不再透明）
	 * 
	 * @param colorRes
	 *            颜色资源id
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarColor(int colorRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setStatusBarColor only applies when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, and
			// the translucent flag has to be cleared for the colour to show.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(window.getContext().getResources()
					.getColor(colorRes));
		}
	}
}
