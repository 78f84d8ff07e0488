/*
 * Entry screen offering login or registration. Each choice starts its screen and finishes this
 * one, so going back from the next screen does not return here. The activity adds itself to
 * ActivityStack.activities when created.
 */
package com.elbero.sdd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.ActivityStack;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.activities.add(this);
		setContentView(R.layout.welcome);
	 }
	
	/**退出程序*/
	public void exit(View view) {
		// Finishes only this activity.
		finish();
	}

	/**登录*/
	public void login(View view) {
		startActivity(new Intent(this,LoginActivity.class));
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	/**注册*/
	public void register(View view) {
		startActivity(new Intent(this, RegisterOneActivity.class));
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this); // 手动统计页面
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this); // 手动统计页面
	}
}
