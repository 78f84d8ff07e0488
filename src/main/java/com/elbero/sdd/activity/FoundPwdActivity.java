/*
 * Runs the first step of password recovery. The user enters a mobile number, requests an SMS code
 * and moves on to PwdResetActivity with the number and code. The obtain button is enabled only
 * while the number matches the mobile pattern. obtainCode posts to "SMSPostCode" on a new thread
 * and starts a 60-second countdown, driven by a Timer whose ticks reach the main thread through
 * countdownHandler. responseHandler records that a code was sent, and the code field's watcher
 * needs that flag before it makes the next button clickable. Back, by button or key, returns to
 * WelcomeActivity.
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
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.IpUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FoundPwdActivity extends MyActivity {

	private Button nextButton;
	private Button obtainButton;
	private EditText phoneEdit;
	private EditText codeEdit;

	/**
	 * codeSent is set to true only in responseHandler and is read by the code field's watcher.
	 * codeId holds the reply's "Id", where "0" blocks further requests.
	 */
	String sessionId = "null";
	boolean codeSent = false;
	String codeId = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the registration layout and gives it its own title.
		setContentView(R.layout.register_one);
		init();
	}

	private void init() {
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("找回密码");

		nextButton = (Button) findViewById(R.id.btn_next);
		obtainButton = (Button) findViewById(R.id.btn_obtain);
		obtainButton.setEnabled(false);
		phoneEdit = (EditText) findViewById(R.id.edit_account);
		codeEdit = (EditText) findViewById(R.id.edit_code);

		// Next starts unclickable with the alternate background, and only the code field's watcher
		// switches it back.
		nextButton.setClickable(false);
		nextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_p));

		phoneEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				String phone = phoneEdit.getText().toString();
				// The pattern needs 11 digits starting with 1 and a second digit in 3, 4, 5, 7, 8
				// or 9, such as "13912345678". Every edit rechecks it, so deleting one digit
				// disables the button again.
				if (phone.matches("^1[345789]\\d{9}$")) {
					obtainButton.setEnabled(true);
				} else {
					obtainButton.setEnabled(false);
				}
			}
		});

		codeEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// This rechecks the phone, not the code. With a valid phone and a code already
				// sent, any edit to the code field makes next clickable, even clearing it. With an
				// invalid phone, next is made unclickable.
				String phone = phoneEdit.getText().toString();
				if (phone.matches("^1[345789]\\d{9}$")) {
					if (codeSent) {
						nextButton.setClickable(true);
						nextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_n));
					}
				} else {
					nextButton.setClickable(false);
					nextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_p));
				}
			}
		});
	}

	public void obtainCode(View v) {
		JSONObject obj = new JSONObject();
		try {
			// Stores the number in the phone field, and next later forwards this stored value
			// rather than the current text.
			phone = phoneEdit.getText().toString();
			obj.put("Tel", phone);
			obj.put("Type", 16);
			obj.put("IP", IpUtils.getIpAddress(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new RequestTask(responseHandler, obj, "SMSPostCode")).start();
		// The countdown starts at once, before any reply arrives and whatever the request's
		// outcome.
		startCountdown();
	}

	String phone;

	public void next(View view) {
		String account = phoneEdit.getText().toString();
		if (!account.matches("^1[345789]\\d{9}$")) {
			DialogUtil.showToast(this, "请输入正确的手机号码");
		} else {
			String checkcode = codeEdit.getText().toString();
			Intent intent = new Intent(this, PwdResetActivity.class);
			// Passes the number kept by obtainCode, which is still null if no code was requested.
			intent.putExtra("telephone", phone);
			intent.putExtra("checkcode", checkcode);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		}
	}

	public void look(View v) {
		Intent agreement = new Intent(this, ServiceActivity.class);
		startActivity(agreement);
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	int countdown;
	private Timer countdownTimer;

	public void startCountdown() {
		// The first tick runs at once and shows 59. After 60 ticks the countdown is 0, the handler
		// restores the text and clickability, and the next tick cancels the timer. The Timer
		// thread writes countdown and the handler reads it on the main thread.
		countdown = 60;
		obtainButton.setClickable(false);
		final Timer timer = new Timer();
		countdownTimer = timer;
		TimerTask task = new TimerTask() {
			public void run() {
				if (countdown > 0) {
					countdown--;
					countdownHandler.sendEmptyMessage(0);
				} else {
					timer.cancel();
				}
			}
		};
		timer.schedule(task, 0, 1000);
	}

	Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (countdown > 0) {
				obtainButton.setText(countdown + "");
			} else {
				obtainButton.setText("重获验证码");
				obtainButton.setClickable(true);
			}
		}
	};

	private Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject obj = new JSONObject(data.getString("data"));
					Object resultNo = obj.get("ResultNo");
					boolean success = "00000000".equals(resultNo);
					if (success) {
						codeSent = true;
						codeId = obj.getString("Id");
						// An Id of "0" is taken as the sending limit being reached, so the obtain
						// button is disabled and turned grey.
						if ("0".equals(codeId)) {
							obtainButton.setEnabled(false);
							obtainButton.setBackgroundResource(R.drawable.textview_bg_gray);
							DialogUtil.showToast(FoundPwdActivity.this, "验证码已到上限");
						}
					} else {
						DialogUtil.showMessage(FoundPwdActivity.this, obj.getString("ResultNo"), obj.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					DialogUtil.showToast(FoundPwdActivity.this, "请求数据过程中有异常");
					finish();
				}
			} else {
				DialogUtil.showToast(FoundPwdActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	public void back(View view) {
		back();
	}

	/**
	 * Returns false for every key. Only a first back press goes to back(), and repeats from
	 * holding the key are ignored.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
		}
		return false;
	}

	/**
	 * Opens WelcomeActivity explicitly rather than returning to the previous screen, then finishes
	 * this one.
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
