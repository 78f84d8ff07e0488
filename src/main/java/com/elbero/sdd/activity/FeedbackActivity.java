/*
 * Collects a feedback message with contact details, validates it and posts it to
 * "AddWSHLeaveMessage". onCreate binds the six input fields that submit later reads, so submit
 * relies on initViews having run first. The request runs on a new thread through RequestTask, and
 * its reply comes back to the handler on the main thread. The handler closes the loading dialog
 * and, on success, shows a toast and leaves the screen.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.IpUtils;
import com.elbero.sdd.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends MyActivity {
	private Dialog progressDialog;
	private EditText titleEdit;
	private EditText nameEdit;
	private EditText telEdit;
	private EditText qqEdit;
	private EditText emailEdit;
	private EditText feedbackEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initViews();
	}

	private void initViews() {
		titleEdit = (EditText) findViewById(R.id.edit_title);
		nameEdit = (EditText) findViewById(R.id.edit_name);
		telEdit = (EditText) findViewById(R.id.edit_tel);
		qqEdit = (EditText) findViewById(R.id.edit_qq);
		emailEdit = (EditText) findViewById(R.id.edit_email);
		feedbackEdit = (EditText) findViewById(R.id.edit_feedback);
	}

	/**
	 * ResultNo "00000000" counts as success. Other codes are shown with ResultRemark in a dialog,
	 * and the screen stays open for another try. A malformed reply shows a toast and closes the
	 * screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			Bundle data = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject obj = new JSONObject(data.getString("data"));
					String resultNo = obj.getString("ResultNo");
					if ("00000000".equals(resultNo)) {
						onFeedbackSuccess();
					} else {
						DialogUtil.showMessage(FeedbackActivity.this, obj.getString("ResultNo"), obj.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					DialogUtil.showToast(FeedbackActivity.this, "请求数据过程中有异常");
					finish();
				}
			} else {
				DialogUtil.showToast(FeedbackActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	protected void onFeedbackSuccess() {
		DialogUtil.showToast(this, "提交成功");
		// exit ignores its argument, so null is passed.
		exit(null);
	}

	public void submit(View v) {
		String message = feedbackEdit.getText().toString();
		// Title, name and message keep their surrounding spaces, while phone, QQ and email are
		// trimmed.
		String title = titleEdit.getText().toString();
		String name = nameEdit.getText().toString();
		String phone = telEdit.getText().toString().trim();
		String qq = qqEdit.getText().toString().trim();
		String email = emailEdit.getText().toString().trim();

		// Checks run in order and stop at the first failure: an empty message, then an empty
		// phone, then the mobile pattern. The pattern needs 11 digits starting with 1, with a
		// second digit from 3, 4, 5, 7, 8 or 9, so "13812345678" passes and "12812345678" fails.
		// Title, name, QQ and email may be empty.
		if (message.isEmpty()) {
			DialogUtil.showToast(this, "对不起，请输入反馈内容再提交");
		} else if (phone.isEmpty()) {
			DialogUtil.showToast(this, "对不起，请输入电话再提交");
		} else if (!phone.matches("^1[345789]\\d{9}$")) {
			DialogUtil.showToast(this, "对不起，请输入正确的手机号");
		} else {
			JSONObject obj = new JSONObject();
			try {
				obj.put("Token", PrefsStore.getInstance(this).getToken());
				obj.put("Title", title);
				obj.put("Name", name);
				obj.put("Tel", phone);
				obj.put("QQ", qq);
				obj.put("Email", email);
				obj.put("TypeID", 1);
				obj.put("Message", message);
				// The device IP from IpUtils is sent along with the message.
				obj.put("IP", IpUtils.getIpAddress(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new Thread(new RequestTask(handler, obj, "AddWSHLeaveMessage")).start();

			// The handler runs on the main thread after this call, so progressDialog is always set
			// before it is dismissed.
			progressDialog = DialogUtil.createLoadingDialog(this, new String[0]);
			progressDialog.show();
		}
	}

	public void exit(View v) {
		finish();
			overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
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
