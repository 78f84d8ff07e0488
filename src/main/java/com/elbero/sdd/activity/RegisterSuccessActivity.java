/*
 * Runs after registration finishes. On creation it subscribes the device to push channels, saves
 * the push installation, reports the installation id to the app server together with the stored
 * token, and uploads the location. complete() then passes the profile extras this screen received
 * on to UserInfoUpdateActivity, with from set to 0. The back key is consumed, so it does not leave
 * this screen.
 */
package com.elbero.sdd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.elbero.sdd.MyApplication;
import com.elbero.sdd.R;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;

import org.json.JSONObject;

public class RegisterSuccessActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_success);
		setup();
		
		MyApplication.getInstance().uploadLocation();
	}

	private void setup() {
		registerPush();
	}
	public void complete(View v) {

		Intent intent = new Intent(this, UserInfoUpdateActivity.class);
		intent.putExtra("from", 0);
		// Extras are copied under the same keys, except nickname, which is passed on as nickName;
		// a missing int extra becomes 0.
		intent.putExtra("nickName", getIntent().getStringExtra("nickname"));
		intent.putExtra("serviceArea",
				getIntent().getStringExtra("serviceArea"));
		Logger.logInfo("serviceArea",
				getIntent().getStringExtra("serviceArea"));
		intent.putExtra("pro_city", getIntent()
				.getIntArrayExtra("pro_city"));
		intent.putExtra("skilltypeID", getIntent().getIntExtra("skilltypeID", 0));
		intent.putExtra("skilltype", getIntent().getStringExtra("skilltype"));
		intent.putExtra("sex", getIntent().getIntExtra("sex", 0));

		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	
	/**
	 * Returns true only for the first back press, which consumes it; repeated presses and other
	 * keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 屏蔽返回键
		return keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0;

	}

	private void registerPush() {
		try {
			PushService.setDefaultPushCallback(this, MainActivity.class);
			PushService.subscribe(this, "public", MainActivity.class);
			PushService.subscribe(this, "private", MainActivity.class);
			PushService.subscribe(this, "protected", MainActivity.class);

			// 保存用户提交到leanCloud
			AVInstallation.getCurrentInstallation().saveInBackground(
					new SaveCallback() {
						@Override
						public void done(AVException e) {
							// The callback ignores e: whether or not the first save succeeded, it
							// calls add("valid", true) and saves again.
							AVInstallation installation = AVInstallation
									.getCurrentInstallation();
							installation.add("valid", true);
							installation.saveInBackground();

						}
					});
			// 上传leanCloud token到服务器
			JSONObject json = new JSONObject();

			// The token is whatever PrefsStore holds at this moment; the reply goes to a bare
			// Handler and is never inspected.
			json.put("Token", PrefsStore.getInstance(this).getToken());
			json.put("DeviceType", "android");
			json.put("DeviceToken", AVInstallation.getCurrentInstallation()
					.getInstallationId());
			Logger.logDebug("deviceToken", AVInstallation
					.getCurrentInstallation().getInstallationId());
			json.put("Channels", "public|protect|private");
			new Thread(new RequestTask(new Handler(), json,
					"UploadInstallationID")).start();
		} catch (Exception e) {
			// Any failure in subscribing or in building the request is only printed, so onCreate
			// still completes.
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
	
}
