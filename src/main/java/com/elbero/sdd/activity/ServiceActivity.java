/*
 * Reuses AboutActivity's layout and back handler, then replaces the title and body with the
 * service agreement strings; the lookups must follow super.onCreate, which sets the layout that
 * holds these views.
 */
package com.elbero.sdd.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.elbero.sdd.R;

/**
 * 服务协议：与“关于”同一个页面，换上协议的标题和内容
 */
public class ServiceActivity extends AboutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.service_title);
		((TextView) findViewById(R.id.tv_content)).setText(R.string.service_content);
	}
}
