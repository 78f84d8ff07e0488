package com.elbero.sdd.activity;

import android.os.Bundle;
import android.view.View;

import com.elbero.sdd.R;

/**
 * 服务协议
 */
public class ServiceActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service);
	}

	/**返回*/
	public void back(View view) {
		finish();
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}
}
