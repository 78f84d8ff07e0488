/*
 * Second registration step: it checks a password pair, registers the phone number and SMS code
 * forwarded by RegisterOneActivity, then logs in automatically with the same credentials. Requests
 * run on worker threads through RequestTask, and their replies come back on the main thread to
 * registerHandler and loginHandler. register() fills the phone and password fields that login()
 * later reuses, so login must follow a register call. A successful login stores the session in
 * PrefsStore, uploads push and location info and opens MainActivity; a rejected login clears the
 * token and opens LoginActivity.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.elbero.sdd.MyApplication;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.common.PasswordEncoder;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.IpUtils;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTwoActivity extends MyActivity {
	String phone;
	String checkCode;
	/**
	 * Holds the encoded password, not the typed text, so the login request sends exactly what
	 * registration sent.
	 */
	String password;

	private EditText pwdEdit;
	private EditText repwdEdit;
	/**
	 * Shared by both requests: each call to register or login replaces it with a new loading
	 * dialog, and whichever handler gets the reply dismisses it.
	 */
	private Dialog progressDialog;
	private Handler registerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before parsing, so the dialog closes on success, on a server error and on
			// a network failure alike.
			progressDialog.dismiss();
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				String result = bundle.getString("data");
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					if ("00000000".equals(jsonObject.get("ResultNo"))) {
						onRegisterSuccess(jsonObject);
					} else {
						DialogUtil.showMessage(RegisterTwoActivity.this,
								jsonObject.getString("ResultNo"),
								jsonObject.getString("ResultRemark"));
					}
				} catch (Exception e) {
					// A parse failure is only printed; the dialog is already gone and the screen
					// stays open for another attempt.
					e.printStackTrace();
				}
			} else {
				DialogUtil.showToast(RegisterTwoActivity.this, "网络不太好哦，请检查~");
			}
		};
	};
	
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				String result = bundle.getString("data");

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					if ("00000000".equals(jsonObject.get("ResultNo"))) {
						onLoginSuccess(jsonObject);
					} else {
						// Runs before the message dialog is shown, and it finishes this activity.
						onLoginFailed();
						DialogUtil.showMessage(RegisterTwoActivity.this,
								jsonObject.getString("ResultNo"),
								jsonObject.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				DialogUtil.showToast(RegisterTwoActivity.this, "网络不太好哦，请检查~");
			}
		};
	};

	protected void onRegisterSuccess(JSONObject jsonObject) {
		DialogUtil.showToast(this, "注册成功");
		// A successful registration leads straight into login, using the phone and encoded
		// password kept from register().
		login();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_two);
		init();
	}

	private void init() {
		findViews();
	}

	private void findViews() {
		pwdEdit = (EditText) findViewById(R.id.edit_pwd);
		repwdEdit = (EditText) findViewById(R.id.edit_repwd);

	}
	
	
	public void login() {
		JSONObject json = new JSONObject();

		try {
			json.put("UserName", phone);
			json.put("Password", password);
			json.put("IP", IpUtils.getIpAddress(this));
			json.put("DeviceID", MyApplication.getLocalDeviceId());
			json.put("DeviceType", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		new Thread(new RequestTask(loginHandler, json, "Login_Member")).start();
		// The dialog is created after the thread starts, but the handler runs on the main thread,
		// so the reply cannot be processed before show() returns here.
		progressDialog = DialogUtil.createLoadingDialog(this, new String[]{"登录中..."});
		progressDialog.show();
	}

	
	/**
	 * 自动登录成功，修改用户登录状态
	 * @param json
	 * @throws JSONException 
	 */
	public void onLoginSuccess(JSONObject json) throws JSONException{
		Logger.logInfo("autoLoginSuccess", json.optString("UserName"));
		PrefsStore prefsStore = PrefsStore.getInstance(this);
		prefsStore.setUsername(json.getString("UserName"));
		prefsStore.setToken(json.getString("Token"));
		// MemberID arrives as a string and is parsed to an int; a non-numeric value throws after
		// the username and token are already saved, and loginHandler's catch only prints it,
		// leaving the user on this screen.
		prefsStore.setMemberId(Integer.parseInt(json.getString("MemberID")));
		prefsStore.setUserType(json.getInt("UserType"));
		// 登录后才有新账号的 token，此时上传推送信息
		uploadPushInfo();
		
		MyApplication.getInstance().uploadLocation();
		
		Intent intent = new Intent(this, MainActivity.class);
		// If a MainActivity instance is already in the task, the activities above it are cleared.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
	
	
	/**
	 * 自动登录失败，修改用户登录状态
	 */
	public void onLoginFailed(){
		PrefsStore prefsStore = PrefsStore.getInstance(this);
		// The stored token is overwritten with an empty string before LoginActivity opens.
		prefsStore.setToken("");

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
	public void back(View view) {

		// This starts a new RegisterOneActivity, so the number and code entered earlier are not
		// kept.
		Intent intent = new Intent(this, RegisterOneActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}

	/**
	 * Exceptions are caught here so that a push failure cannot stop the move to MainActivity that follows.
	 */
	private void uploadPushInfo() {
		try {
			// 注册推送
			PushService.setDefaultPushCallback(this, MainActivity.class);
			PushService.subscribe(this, "public", MainActivity.class);
			PushService.subscribe(this, "private", MainActivity.class);
			PushService.subscribe(this, "protected", MainActivity.class);

			// 保存用户提交到leanCloud
			AVInstallation.getCurrentInstallation().saveInBackground(
					new SaveCallback() {
						@Override
						public void done(AVException e) {
							AVInstallation installation = AVInstallation
									.getCurrentInstallation();
							installation.add("valid", true);
							installation.saveInBackground();

						}
					});
			// 上传leanCloud token到app服务器
			JSONObject json = new JSONObject();
			json.put("Channels", "public|protect|private");
			json.put("DeviceToken", AVInstallation
					.getCurrentInstallation().getInstallationId());
			json.put("DeviceType", "android");
			Logger.logDebug("DeviceToken", AVInstallation
					.getCurrentInstallation().getInstallationId());

			// PrefsStore is read through the application instance, and the RequestTask reply goes
			// to a fresh Handler that does not examine it.
			json.put("Token", PrefsStore.getInstance(MyApplication.getInstance()).getToken());
			new Thread(new RequestTask(new Handler(), json,
					"UploadInstallationID")).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void register(View view) {
		// Both fields are trimmed, so leading or trailing spaces neither count toward the length
		// nor need to match.
		String pwd = pwdEdit.getText().toString().trim();
		String repwd = repwdEdit.getText().toString().trim();

		if (pwd.isEmpty()) {
			DialogUtil.showToast(this, "密码不能为空！");
			pwdEdit.requestFocus();

		} else if (pwd.length() < 6 || pwd.length() > 15) {
			// Length is checked before the character pattern, so the pattern's 6–50 range never
			// admits more than 15: "abc12" fails here, while "abc123!" passes on to the pattern.
			DialogUtil.showToast(this, "密码位数必须是6-15位！");
			pwdEdit.requestFocus();
		} else if (!pwd.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,50}$")) {
			DialogUtil.showToast(this, "密码中有非法字符，请检查！");
			pwdEdit.requestFocus();
		} else if (repwd.isEmpty() || !repwd.equals(pwd)) {
			DialogUtil.showToast(this, "两个密码不一致！");
			repwdEdit.requestFocus();

		} else {
			Intent intent = getIntent();
			// The phone and code come from the extras set by RegisterOneActivity's next(); they
			// are read only now and kept in fields for login().
			phone = intent.getStringExtra("telephone");
			checkCode = intent.getStringExtra("checkcode");

			JSONObject json = new JSONObject();

			try {
				json.put("UserName", phone);
				json.put("Code", checkCode);
				// Only the encoded form is put in the request, and it is kept in password.
				password = PasswordEncoder.encode(pwd);
				json.put("Password", password);
				json.put("IP", IpUtils.getIpAddress(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new Thread(new RequestTask(registerHandler, json, "Register_Member"))
					.start();
			progressDialog = DialogUtil.createLoadingDialog(this, new String[]{"正在注册..."});
			progressDialog.show();
		}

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
	
}
