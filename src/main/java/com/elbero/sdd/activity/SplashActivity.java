/*
 * Routes the launch by a stored first-launch flag: on the first launch it opens GuideActivity and
 * finishes itself, and otherwise it hands control to LoginHelper.autoLogin, which picks the next
 * screen.
 */
package com.elbero.sdd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elbero.sdd.util.LoginHelper;
import com.elbero.sdd.util.PrefsStore;

/**
 * 启动页：第一次进入打开引导页，否则自动登录
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PrefsStore.getInstance(this).isFirstEnter()) {
			startActivity(new Intent(this, GuideActivity.class));
			finish();
		} else {
			// 记住密码时登录后进入主页，否则进入登录页，并关闭本页
			LoginHelper.getInstance(this, this).autoLogin();
		}
	}
}
