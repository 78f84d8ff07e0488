/*
 * Collects a phone number and an SMS verification code as the first registration step, then hands
 * both to RegisterTwoActivity. Each edit of the account field is checked against a mobile-number
 * pattern, which enables or greys out both buttons. obtainCode posts an SMS request on a worker
 * thread, whose reply reaches smsHandler on the main thread, and it starts a 60-second countdown
 * driven by a Timer whose ticks reach the button through countdownHandler. sendCodeId is shared
 * between the reply handler and obtainCode: once the server returns an Id of "0", further requests
 * are refused locally.
 */
package com.elbero.sdd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.IpUtils;
import com.elbero.sdd.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOneActivity extends MyActivity {
	private EditText accountEdit;
	private EditText codeEdit;
	String phone;
	String rightCode = "null";
	boolean codeObtained = false;

	private Button nextButton;
	private Button obtainButton;
	
	/**
	 * Starts as "1" so the first obtainCode call is allowed; only a reply Id of "0" blocks later
	 * requests.
	 */
	String sendCodeId = "1";
	/**
	 * Created on the main thread when the field is initialised, so replies that RequestTask posts
	 * from its worker thread are handled here on the UI thread; what == 1 carries the response
	 * text under "data", and any other value is treated as a network failure.
	 */
	private Handler smsHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				String result = bundle.getString("data");
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// Only the ResultNo value compared here counts as a sent code; any other value
					// is shown to the user together with its ResultRemark.
					if ("00000000".equals(jsonObject.get("ResultNo"))) {
						codeObtained = true;
						
						sendCodeId = jsonObject.getString("Id");
						if("0".equals(sendCodeId)){
							obtainButton.setEnabled(false);
							obtainButton.setBackgroundResource(R.drawable.textview_bg_gray);
							DialogUtil.showToast(RegisterOneActivity.this, "验证码已到上限");
						}
					} else {
						DialogUtil.showMessage(RegisterOneActivity.this,
								jsonObject.getString("ResultNo"),
								jsonObject.getString("ResultRemark"));
					}
				} catch (Exception e) {
					// Any parsing failure, such as bad JSON or a missing Id key, closes this
					// screen.
					e.printStackTrace();
					finish();
				}
			} else {
				DialogUtil.showToast(RegisterOneActivity.this, "网络不太好哦，请检查~");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one);
		init();
	}

	private void init() {
		initViews();
	}

	private void initViews() {
		nextButton = (Button) findViewById(R.id.btn_next);
		obtainButton = (Button) findViewById(R.id.btn_obtain);
		// Both buttons start disabled until the account watcher sees a valid number.
		obtainButton.setEnabled(false);
		accountEdit = (EditText) findViewById(R.id.edit_account);
		codeEdit = (EditText) findViewById(R.id.edit_code);
		nextButton.setClickable(false);
		nextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_p));

		accountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The pattern needs eleven digits, a first digit of 1 and a second digit of 3, 4,
				// 5, 7, 8 or 9: "13812345678" enables the buttons, while "12812345678" or a
				// ten-digit entry disables them again on that edit.
				if (!accountEdit.getText().toString().matches("^1[345789]\\d{9}$")) {
					obtainButton.setEnabled(false);
					obtainButton.setBackgroundResource(R.drawable.textview_bg_gray);
					nextButton.setClickable(false);
					nextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_p));

				}else{
					obtainButton.setEnabled(true);
					obtainButton.setBackgroundResource(R.drawable.textview_bg);
					nextButton.setClickable(true);
					nextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_n));

				}
				
			}
		});
		
		codeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!accountEdit.getText().toString().matches("^1[345789]\\d{9}$")) {
					return;
				}
			}
		});
		
		
	}

	public void obtainCode(View view) {

		if("0".equals(this.sendCodeId)){
			DialogUtil.showToast(this, "验证码已到上限");
		}else{
			
			
		// 发送验证码
		JSONObject json = new JSONObject();
		try {

			// The number is stored in phone here, at request time, and next() later forwards this
			// value rather than re-reading the field, so RegisterTwoActivity gets the number the
			// code was requested for.
			phone = accountEdit.getText().toString();
			json.put("Tel", phone);
			json.put("Type", 3);
			json.put("IP", IpUtils.getIpAddress(this));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The request runs off the UI thread and its reply arrives later through smsHandler; the
		// countdown starts at once without waiting for it.
		new Thread(new RequestTask(smsHandler, json, "SMSPostCode")).start();

		// 开始倒数
		startCountdown();

		}

	}

	public void next(View view) {
		// This is the same pattern as the watcher; an invalid number stops here with a toast.
		if (!accountEdit.getText().toString().matches("^1[345789]\\d{9}$")) {
			DialogUtil.showToast(this, "请输入正确的手机号码");
			return;
		}
		String code = codeEdit.getText().toString();

		Logger.logDebug("code", "rightcode:" + rightCode + ",code:" + code);

		if (code.isEmpty()) {
			DialogUtil.showToast(this, "请输入验证码");
		} else {
			Intent intent = new Intent(this, RegisterTwoActivity.class);
			intent.putExtra("telephone", phone);
			intent.putExtra("checkcode", code);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		}

		
	}

	public void look(View view) {
		Intent intent = new Intent(this, ServiceActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	int countdown;
	private Timer countdownTimer;
	/**
	 * Runs on the main thread, so this is the only place the button text changes during the
	 * countdown; the Timer thread only decrements countdown and signals.
	 */
	Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Example: the first tick turns 60 into 59 and shows "59"; the tick that turns 1 into
			// 0 shows the re-request text and makes the button clickable again.
			if (countdown > 0) {
				obtainButton.setText("" + countdown);
			} else {
				obtainButton.setText("重获验证码");
				obtainButton.setClickable(true);
			}
		}
	};

	/**
	 * 开始倒数
	 */
	public void startCountdown() {
		countdown = 60;
		obtainButton.setClickable(false);
		final Timer timer = new Timer();
		countdownTimer = timer;
		// The task fires immediately and then every 1000 ms; once countdown is 0, the next tick
		// cancels the timer, so 61 ticks run in all.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (countdown > 0) {
					countdown--;
					countdownHandler.sendEmptyMessage(0);
				} else {
					timer.cancel();

				}

			}
		}, 0, 1000);
	}

	public void back(View view) {
		back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first event of a held back key navigates; returning false leaves the event
		// unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			back();
		}
		return false;
	}

	/**
	 * Both the on-screen back button and the hardware key lead here, which always opens
	 * WelcomeActivity and closes this screen.
	 */
	private void back() {
		Intent intent = new Intent();
		intent.setClass(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		
	}

	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session tracking, paired with the call in onResume.
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown ends with the screen.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	
}
