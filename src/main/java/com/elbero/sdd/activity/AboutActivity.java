/*
 * Shows the about layout, and back, wired as a view click handler, closes it with the custom
 * finish animation; overridePendingTransition is called right after finish so that the animation
 * applies to this exit.
 */
package com.elbero.sdd.activity;

import android.os.Bundle;
import android.view.View;

import com.elbero.sdd.R;

/**
 * 关于
 */
public class AboutActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}

	/**返回*/
	public void back(View view) {
		finish();
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}
}
