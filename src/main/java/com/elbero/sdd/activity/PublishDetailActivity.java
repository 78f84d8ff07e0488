package com.elbero.sdd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.views.HtmlTextView;

/**
 * Binds the detail views on creation. The submit button reaches submit() through onClick.
 */
public class PublishDetailActivity extends MyActivity implements View.OnClickListener {

	private TextView titleView, timeView,areaView,telephoneView,certificateView,priceView;
	private HtmlTextView contentView;
	private Button submitButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_detail);
		initViews();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		contentView = (HtmlTextView) findViewById(R.id.tv_content);
		timeView = (TextView) findViewById(R.id.tv_time);
		areaView = (TextView) findViewById(R.id.tv_area);
		telephoneView = (TextView) findViewById(R.id.tv_telephone);
		certificateView = (TextView) findViewById(R.id.tv_certificate);
		priceView = (TextView) findViewById(R.id.tv_price);
		
		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			submit();
			break;

		default:
			break;
		}
	}

	private void submit() {
		
	}
	
	/**
	 * Back presses also end here, so both ways of leaving use the same finish animation.
	 */
	public void exit(View v) { finish(); overridePendingTransition(R.anim.finish_in, R.anim.finish_out); }
	@Override
	public void onBackPressed() { super.onBackPressed(); exit(null); }
	/**
	 * Analytics pause and resume calls are kept paired with the activity lifecycle.
	 */
	@Override protected void onPause() { super.onPause(); AVAnalytics.onPause(this); }
	@Override protected void onResume() { super.onResume(); AVAnalytics.onResume(this); }
	
}
