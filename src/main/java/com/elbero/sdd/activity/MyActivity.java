/*
 * Base activity. On Android 4.4 and later it makes the status bar translucent and tints it with
 * the title bar colour, then adds each created instance to ActivityStack.activities. Subclasses
 * get both only by calling super.onCreate.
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

/**
 *
 * 类名称：MyActivity	
 * 类描述：基类
 *
 */
public class MyActivity extends Activity{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			StatusBarHelper sbh=new StatusBarHelper(this);//android4.4及以上状态栏颜色修改工具类
			sbh.setTranslucent(true);//设置Activity的状态栏透明
			sbh.setStatusBarColor(R.color.titlebar);//设置状态栏颜色
        }
		ActivityStack.activities.add(this);
	}
	 @TargetApi(Build.VERSION_CODES.KITKAT)
	    private void setTranslucentStatus(boolean on) {
	        Window win = getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;//透明
	        if (on) {
	            winParams.flags |= bits;
	        } else {
	            winParams.flags &= ~bits;
	        }
	        win.setAttributes(winParams);
	    }
}
