/*
 * Signs a member in. login() checks the typed account and password, encodes the password and posts
 * both on a background RequestTask, and loginHandler receives the reply on the main thread. A
 * success code leads to onLoginSuccess, which stores the session in PrefsStore, registers the
 * device for push and posts the installation id; installHandler then opens MainActivity. Both
 * handlers share loadingDialog, which is shown from the first request until the last reply. The
 * remember-password checkbox writes its state to PrefsStore at once, and login() uses that flag to
 * store or blank the saved passwords.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 *
 * 类名称：LoginActivity
 * 类描述：登录
 *
 */
public class LoginActivity extends MyActivity {
	private String token;
	private EditText accountInput;
	private EditText pwdInput;
	private CheckBox rememberCheckBox;
	/**
	 * Read once when the activity object is built; after that, the checkbox listener keeps this
	 * copy and the stored flag equal.
	 */
	private boolean rememberPwd = PrefsStore.getInstance(
			MyApplication.getInstance()).isRememberPwd();
	/**
	 * The stored name and plain password prefill the inputs in initInputs. On success, userName is
	 * overwritten with the server's UserName, which saveUserInfo then stores.
	 */
	private String userName = PrefsStore.getInstance(this).getUsername();
	private String password = PrefsStore.getInstance(this).getPlainPassword();
	private String memberId;
	private int userType;
	private Dialog loadingDialog;
	private String encryptedPassword;

	// 登录后返回信息处理
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// RequestTask reports what == 1 when a reply arrived and puts the body under "data";
			// any other value is treated as a network failure. The dialog is dismissed first so
			// that it closes on every path, including parse errors.
			loadingDialog.dismiss();
			Bundle data = msg.getData();
			if (msg.what == 1) {
				JSONObject result;
				try {
					result = new JSONObject(data.getString("data"));
					// Only a ResultNo equal to the string "00000000" counts as success; any other
					// code is shown with its ResultRemark. A missing field or a non-integer
					// MemberID thrown from onLoginSuccess lands in the catch below and shows a
					// toast.
					if ("00000000".equals(result.get("ResultNo"))) {
						onLoginSuccess(result);
					} else {
						DialogUtil.showMessage(LoginActivity.this,
								result.getString("ResultNo"), result
										.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					DialogUtil.showToast(LoginActivity.this, "请求数据过程中有异常");
				}
			} else {
				DialogUtil.showToast(LoginActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	// 登陆成功后处理
	protected void onLoginSuccess(JSONObject result) throws JSONException {
		// All four fields must be present; a missing one throws JSONException before anything is
		// saved.
		token = result.getString("Token");
		userName = result.getString("UserName");
		memberId = result.getString("MemberID");
		userType = result.getInt("UserType");
		// Saving must come first, because the Token put below is read back from PrefsStore and so
		// is the one just received.
		saveUserInfo();
		registerPush(this);
		JSONObject params = new JSONObject();
		params.put("Channels", "public|protect|private");
		params.put("DeviceToken", AVInstallation.getCurrentInstallation()
				.getInstallationId());
		params.put("DeviceType", "android");
		Logger.logDebug("deviceToken",AVInstallation
				.getCurrentInstallation().getInstallationId());
		params.put("Token", PrefsStore.getInstance(MyApplication.getInstance())
				.getToken());
		// The reply goes to installHandler, so MainActivity opens only after this upload reports
		// success.
		new Thread(new RequestTask(installHandler, params,
				"UploadInstallationID")).start();
	}

	protected void gotoMain() {
		MyApplication.getInstance().uploadLocation();
		Intent intent = new Intent(this, MainActivity.class);
		intent.addCategory(Intent.CATEGORY_HOME);
		// CLEAR_TOP removes any activities above an existing MainActivity, and finish() takes the
		// login screen off the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		this.overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	/**
	 * Static so that it can be called with any Context. Pushes on all three channels open
	 * MainActivity.
	 */
	public static void registerPush(Context context) {
		PushService.setDefaultPushCallback(context, MainActivity.class);
		PushService.subscribe(context, "public", MainActivity.class);
		PushService.subscribe(context, "private", MainActivity.class);
		PushService.subscribe(context, "protected", MainActivity.class);
		// The callback ignores e, adds the "valid" entry and saves the installation a second time,
		// whether or not the first save worked.
		AVInstallation.getCurrentInstallation().saveInBackground(
				new SaveCallback() {

					@Override
					public void done(AVException e) {
						// 为当前设备添加 "valid" 标签并保存
						AVInstallation installation = AVInstallation.getCurrentInstallation();
						installation.add("valid", true);
						installation.saveInBackground();
					}

				});
	}
	
	// 上传装置/token到服务器
	private Handler installHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is also dismissed here whatever the outcome. On failure the user stays on
			// this screen with the session already stored.
			if (msg.what == 1) {
				gotoMain();
			} else {
				DialogUtil.showToast(LoginActivity.this, "网络不太好哦，请检查~");
			}
			loadingDialog.dismiss();
		}
	};

	/**
	 * Validates locally before any request. Both fields must be non-empty, the account must be 6
	 * to 20 letters, digits or underscores, and the password 6 to 50 characters from letters,
	 * digits and @!#$%^&*.~. For example, "abc12" fails as too short and "user name" fails for its
	 * space. The local variables hide the prefilled fields.
	 */
	public void login(View view) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		String userName = accountInput.getText().toString();
		String password = pwdInput.getText().toString();
		if ((!"".equals(userName)) && (!"".equals(password))) {
			// 账号须为6-20位字母、数字或下划线
			if (!userName.matches("^[A-Za-z0-9\\_]{6,20}$")) {
				DialogUtil.showToast(this, "账号格式错误！");
			} else {
				if (!password
						.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,50}$")) {
					// A malformed password gets the same message as bad credentials, and no
					// request is sent.
					DialogUtil.showToast(this, "用户名或密码错误！");
				} else {
					// 登录
					JSONObject loginParams = new JSONObject();
					try {
						loginParams.put("UserName", userName);
						encryptedPassword = PasswordEncoder
								.encode(password);
						loginParams.put("Password", encryptedPassword);
						loginParams.put("IP", IpUtils.getIpAddress(this));
						loginParams.put("DeviceID", MyApplication.getLocalDeviceId());
						loginParams.put("DeviceType", "android");
					} catch (JSONException e) {
						// Even on a JSON error the request is still sent, with whatever params
						// were already put.
						e.printStackTrace();
					}
					new Thread(new RequestTask(loginHandler, loginParams,
							"Login_Member")).start();
					// The dialog is created after the thread starts, but loginHandler runs on this
					// same main thread. Its dismiss therefore cannot run before login() returns
					// and loadingDialog is set.
					loadingDialog = DialogUtil.createLoadingDialog(this,
							new String[] { "登录中..." });
					loadingDialog.show();
					Logger.logInfo("isRemmber", rememberPwd + "");
					// The passwords are written before the reply arrives, so a remembered password
					// is stored even if the login then fails.
					if (rememberPwd) {
						PrefsStore.getInstance(this).setPassword(
								PasswordEncoder.encode(password));
						PrefsStore.getInstance(this).setPlainPassword(password);
					} else {
						PrefsStore.getInstance(this).setPassword("");
						PrefsStore.getInstance(this).setPlainPassword("");
					}
					Logger.logInfo("isRemmber", PrefsStore.getInstance(
							MyApplication.getInstance()).isRememberPwd() + "");
				}
			}
		} else {
			DialogUtil.showToast(this, "帐号或者密码不能为空，\n请输入后再登录！");
		}
	}

	public void forget(View view) {
		// finish() removes the login screen, so it is not left behind on the back stack.
		startActivity(new Intent(this, FoundPwdActivity.class));
		this.finish();
		this.overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	public void back(View view) {
		back();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initUi();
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

	private void initUi() {
		initInputs();
		initRememberBox();
	}

	private void initInputs() {
		accountInput = (EditText) findViewById(R.id.edit_account);
		pwdInput = (EditText) findViewById(R.id.edit_pwd);
		rememberCheckBox = (CheckBox) findViewById(R.id.checkbox_remember_pwd);

		accountInput.setText(userName);
		accountInput.setSelection(accountInput.getText().length()); // 将光标移至文字末尾
		pwdInput.setText(password);
		pwdInput.setSelection(pwdInput.getText().length()); // 将光标移至文字末尾
	}

	/**
	 * setChecked runs before the listener is attached, so restoring the saved state does not write
	 * it back to PrefsStore.
	 */
	private void initRememberBox() {
		rememberCheckBox.setChecked(rememberPwd);
		rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PrefsStore.getInstance(LoginActivity.this).setRememberPwd(
						isChecked);
				rememberPwd = isChecked;
			}
		});
	}

	protected void saveUserInfo() {
		PrefsStore.getInstance(this).setFirstEnter(false);
		PrefsStore.getInstance(this).setToken(token);
		PrefsStore.getInstance(this).setUsername(userName);
		// Throws NumberFormatException if MemberID is not an integer. The token and name are
		// already saved by then, so they stay stored.
		PrefsStore.getInstance(this).setMemberId(Integer.parseInt(memberId));
		PrefsStore.getInstance(this).setUserType(userType);
	}

	/**
	 * Only the first back press (repeat count 0) returns to WelcomeActivity. false is returned in
	 * every case, so the event is never marked as handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 是否触发按键为back键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
		}
		return false;
	}

	private void back() {
		Intent intent = new Intent();
		intent.setClass(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
		this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}
}
