/*
 * Gives subclasses a translucent status bar tinted with the titlebar color on Android 4.4 and
 * later, and adds each created instance to the shared ActivityStack.activities list.
 */
package com.elbero.sdd.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.elbero.sdd.R;
import com.elbero.sdd.common.ActivityStack;
import com.elbero.sdd.common.StatusBarHelper;

public class UserInfoBaseActivity extends Activity
{


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			setTranslucentStatus(true);
			StatusBarHelper tintManager = new StatusBarHelper(this);
			tintManager.setTranslucent(true);
			tintManager.setStatusBarColor(R.color.titlebar);
		}
		// Registration happens on every API level, outside the version check.
		ActivityStack.activities.add(this);
	}


	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on)
	{
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// When on is true, OR sets the translucent-status bit; otherwise, AND NOT clears only that
		// bit and leaves the other window flags unchanged.
		if (on)
		{
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		else
		{
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		win.setAttributes(winParams);
	}
}
