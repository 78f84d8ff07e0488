package com.elbero.sdd.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.elbero.sdd.R;
import com.elbero.sdd.ui.PublishActivityStack;
import com.elbero.sdd.common.StatusBarHelper;

/**
 * Base class for creating Activity
 * 
 */
public class PublishBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 19 and above, the status bar is made translucent and tinted with the titlebar
		// colour. Every instance is added to PublishActivityStack.activities.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			setTranslucentStatus(true);
			StatusBarHelper helper = new StatusBarHelper(this);
			helper.setTranslucent(true);
			helper.setStatusBarColor(R.color.titlebar);
		}
		PublishActivityStack.activities.add(this);
	}

	/**
	 * Sets or clears only FLAG_TRANSLUCENT_STATUS and leaves the other window flags as they are.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean translucent) {
		Window win = this.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (translucent) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

}
