/*
 * Runs the startup login chain. autoLogin posts the stored credentials as Login_Member on a new
 * thread, and loginHandler takes the reply. On the expected ResultNo, onLoginSuccess saves the
 * account fields and registerInstallation posts the push installation id as UploadInstallationID;
 * installHandler then opens MainActivity. Each failure along the way ends in goToLogin, which
 * clears the stored token. The singleton keeps one static Activity, replaced on each getInstance
 * call, which both handlers and both navigation methods use.
 */
package com.elbero.sdd.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.avos.avoscloud.AVInstallation;
import com.elbero.sdd.MyApplication;
import com.elbero.sdd.R;
import com.elbero.sdd.activity.LoginActivity;
import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.net.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 说明:程序启动后的登陆操作
 */
public class LoginHelper {
	private static LoginHelper instance;
	private static Activity activity;

	private LoginHelper(Context context) {

	}

	/**
	 * The first call creates the singleton and later calls only swap the Activity, so the handlers
	 * navigate from whichever Activity was passed last.
	 */
	public static LoginHelper getInstance(Context context, Activity _activity) {
		if (instance == null) {
			instance = new LoginHelper(context);
		}
		activity=_activity;
		return instance;
	}

	// 登录用的账号、密码和是否记住密码，autoLogin 从配置文件读取
	private String username = PrefsStore.getInstance(MyApplication.getInstance())
			.getUsername();// 用于在登录时使用
	private String password = PrefsStore.getInstance(MyApplication.getInstance())
			.getPassword();
	private Boolean rememberPwd = PrefsStore.getInstance(MyApplication.getInstance())
			.isRememberPwd();

	/**
	 * 启动App后自动登录
	 */
	public void autoLogin() {
		// The fields were filled when the singleton was built, so they are read again here to pick
		// up credentials saved since.
		PrefsStore store = PrefsStore.getInstance(MyApplication.getInstance());
		username = store.getUsername();
		password = store.getPassword();
		rememberPwd = store.isRememberPwd();

		Logger.logInfo("isRemmber_updataToken", rememberPwd + "");
		Logger.logInfo("isRemmber_updataToken", String.valueOf(!"".equals(PrefsStore.getInstance(MyApplication.getInstance()).getPassword())));
		// 记住密码且用户名和密码不为空时才以密码形式登陆，否则直接走登陆页面
		if (rememberPwd == true && !username.equals("") && !password.equals("")) {

			// This is the body of the Login_Member request; a JSONException while filling it is
			// only printed, and the request still goes out.
			JSONObject data = new JSONObject();

			try {
				data.put("UserName", username);
				data.put("Password", password);
				data.put("IP", IpUtils.getIpAddress(activity));
				data.put("DeviceID", MyApplication.getLocalDeviceId());
				data.put("DeviceType", "android");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The handlers are built with the no-argument Handler constructor during construction.
			// They therefore bind to the Looper of the thread that first called getInstance, and
			// handleMessage runs there.
			new Thread(new RequestTask(loginHandler, data, "Login_Member"))
					.start();
		} else {
			goToLogin();
		}
	}

	/**
	 * 登录成功后，分别保存token、username、memberid、usertype到配置文件
	 * 
	 * @param data
	 */
	public void onLoginSuccess(JSONObject data) throws JSONException {

		Logger.logInfo("autoLoginSuccess", data.toString());

		PrefsStore saveStore = PrefsStore.getInstance(MyApplication
				.getInstance());
		saveStore.setUsername(data.getString("UserName"));

		// The token is saved before registerInstallation runs, because that method reads it back
		// from the store for its request.
		saveStore.setToken(data.getString("Token"));

		// MemberID arrives as a string and is parsed; a non-numeric value throws
		// NumberFormatException, which loginHandler catches and answers with goToLogin.
		saveStore.setMemberId(Integer.parseInt(data.getString("MemberID")));

		saveStore.setUserType(data.getInt("UserType"));

		// 向服务器注册installationId
		registerInstallation();
	}

	/**
	 * 向服务器注册installationId
	 * 
	 * @throws JSONException
	 */
	private void registerInstallation() throws JSONException {
		LoginActivity.registerPush(activity);

		JSONObject params = new JSONObject();
		params.put("Channels", "public|protect|private");

		params.put("DeviceToken",
				AVInstallation.getCurrentInstallation().getInstallationId());
		params.put("DeviceType", "android");

		Logger.logDebug("deviceToken", AVInstallation.getCurrentInstallation()
				.getInstallationId());

		params.put(
				"Token",
				PrefsStore.getInstance(MyApplication.getInstance()).getToken());
		new Thread(new RequestTask(installHandler, params,
				"UploadInstallationID")).start();
	}

	// 自动登录请求的回调
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// Only code 1 carries a body. The other codes from RequestTask (0, -1, -2, -3) show a
			// toast and return to login.
			if (msg.what == 1) { // 连接成功
				try {
					JSONObject data_back = new JSONObject(data
							.getString("data"));
					// 自动登陆
					if ("00000000".equals(data_back.get("ResultNo"))) {
						onLoginSuccess(data_back);
					} else {// 自动登录不成功，直接进去登陆界面

						goToLogin();
					}
				} catch (Exception e) {
					e.printStackTrace();
					goToLogin();
				}
			} else {
				DialogUtil.showToast(LoginHelper.activity, "网络不太好哦，请检查~");
				goToLogin();
			}
		}
	};

	private Handler installHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (msg.what == 1) { // 连接成功
				try {
					JSONObject data_back = new JSONObject(data
							.getString("data"));

					if ("00000000".equals(data_back.get("ResultNo"))) {
						// 注册了 installationId 后进入
						goToMain();
					} else {
						goToLogin();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					goToLogin();
				}

			} else {
				DialogUtil.showToast(LoginHelper.activity, "网络不太好哦，请检查~");
				goToLogin();
			}
		}
	};

	/**
	 * Starts the location upload, then opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP and
	 * finishes the current Activity with a fade transition.
	 */
	protected void goToMain() {
		MyApplication.getInstance().uploadLocation();
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addCategory(Intent.CATEGORY_HOME); // 添加HOME类别
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
		activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);

	}

	/**
	 * Clearing the token first means getJson sends an empty Token header until the next login
	 * saves a new one.
	 */
	public void goToLogin() {
		// 清空配置文件中的token值，跳转到登录界面
		PrefsStore.getInstance(MyApplication.getInstance()).setToken("");
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.finish();
		activity.overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

}
