/*
 * Shows one entrust record and lets a user with real-name authentication submit a bidding price
 * for it. Creation sends the "entrustid" extra and the stored token to "GetWSHEntrust", and submit
 * sends the id, token and typed price to "EntrustApply". Both requests run on their own thread
 * through RequestTask and return to one shared handler. That handler closes the loading dialog and
 * hands a success reply to showDetail, which takes a reply without "entrustModel" as a completed
 * bid and closes the screen.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;
import com.elbero.sdd.views.HtmlTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class EntrustContestActivity extends MyActivity {
	private Dialog progressDialog;
	private long entrustId;
	private int userType;

	/**
	 * Runs on the main thread. A what of 1 means "data" holds the reply text, and any other value
	 * shows a network toast. ResultNo "00000000" counts as success, and any other code is shown
	 * with ResultRemark in a dialog. A malformed reply closes the screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			Bundle data = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject obj = new JSONObject(data.getString("data"));
					if ("00000000".equals(obj.getString("ResultNo"))) {
						showDetail(obj);
					} else {
						DialogUtil.showMessage(EntrustContestActivity.this, obj.getString("ResultNo"), obj.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				DialogUtil.showToast(EntrustContestActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entrust_contest);
		init();
	}

	private void init() {
		// A missing extra yields id 0, which is still sent.
		entrustId = getIntent().getLongExtra("entrustid", 0);
		userType = PrefsStore.getInstance(this).getUserType();
		requestDetail();
	}

	private void requestDetail() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("Id", entrustId);
			obj.put("Token", PrefsStore.getInstance(this).getToken());
			new Thread(new RequestTask(handler, obj, "GetWSHEntrust")).start();

			// Because the handler and this call share the main thread, the reply cannot be handled
			// before progressDialog is assigned here.
			progressDialog = DialogUtil.createLoadingDialog(this, new String[0]);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtil.showToast(this, "请求数据过程有异常");
		}
	}

	protected void showDetail(final JSONObject obj) throws JSONException {
		// The bid reply carries no model, so this branch confirms the bid through MainActivity's
		// static instance, refreshes its current fragment and leaves.
		if (obj.isNull("entrustModel")) {
			DialogUtil.showToast(MainActivity.instance, "提交成功");
			MainActivity.instance.refreshCurrentFragment();
			finish();
			return;
		}

		JSONObject model = obj.getJSONObject("entrustModel");
		// Logs the whole model JSON under this class's name.
		Logger.logInfo("EntrustContestActivity", model.toString());

		TextView titleView = (TextView) findViewById(R.id.tv_title);
		TextView timeView = (TextView) findViewById(R.id.tv_time);
		HtmlTextView contentView = (HtmlTextView) findViewById(R.id.tv_content);
		TextView areaView = (TextView) findViewById(R.id.tv_area);
		TextView telView = (TextView) findViewById(R.id.tv_telephone);

		titleView.setText(model.getString("Title"));
		timeView.setText(DateUtil.formatIsoDate(model.getString("ExpirationTime"), 0));
		contentView.setHtmlFromString(model.getString("Content"));
		areaView.setText(model.getString("AreaText") + " " + model.getString("Address"));
		telView.setText(model.getString("ContectTel"));
	}

	public void submit(View v) {
		// Any stored value other than 0 counts as authenticated. Otherwise only a toast is shown.
		boolean realName = PrefsStore.getInstance(this).getRealNameAuthentication() != 0;
		if (!realName) {
			DialogUtil.showToast(this, "请通过实名认证后再来竞价");
		} else {
			EditText edit_price = (EditText) findViewById(R.id.edit_price);
			// The text is trimmed, so input of only spaces counts as empty. The price is sent as
			// the typed string, so "12.5" goes out as "12.5".
			String price = edit_price.getText().toString().trim();

			if (price.isEmpty()) {
				DialogUtil.showToast(this, "请输入您的报价！");
			} else {
				JSONObject obj = new JSONObject();
				try {
					obj.put("EntrustId", entrustId);
					obj.put("Token", PrefsStore.getInstance(this).getToken());
					obj.put("BiddingPrice", price);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				new Thread(new RequestTask(handler, obj, "EntrustApply")).start();

				progressDialog = DialogUtil.createLoadingDialog(this, new String[0]);
				progressDialog.show();
			}
		}
	}

	public void exit(View v) {
		finish();
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}

	public void cancel(View view) {
		this.finish();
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
