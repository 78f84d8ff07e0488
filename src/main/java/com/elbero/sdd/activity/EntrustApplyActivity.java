/*
 * Shows one entrust record fetched from the server and lets a user with real-name authentication
 * apply for it. On creation, the id from the "entrustid" extra goes with the stored token to
 * "GetWSHEntrust", and the apply button sends the same id to "EntrustApply". Both requests run on
 * a new thread through RequestTask and report back through the one shared handler. That handler
 * closes the loading dialog and passes a successful reply to showDetail. showDetail tells the two
 * replies apart only by whether "entrustModel" is null, so an apply reply without that field ends
 * the screen.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.PrefsStore;
import com.elbero.sdd.views.HtmlTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class EntrustApplyActivity extends MyActivity {
	private Dialog progressDialog;
	private long entrustId;
	private int userType;

	/**
	 * Runs on the main thread. A what of 1 carries the reply text under "data", and any other
	 * value is reported as a network problem. A reply that is not JSON, or that lacks ResultNo,
	 * falls into the catch and closes the screen.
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
						DialogUtil.showMessage(EntrustApplyActivity.this, obj.getString("ResultNo"), obj.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				DialogUtil.showToast(EntrustApplyActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entrust_apply);
		init();
	}

	private void init() {
		// Without the extra the id is 0, and that 0 is still sent in the request.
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

			// The dialog is assigned right after the thread starts. The handler runs on the main
			// thread, which is busy in this call, so the reply cannot be handled before
			// progressDialog is set.
			progressDialog = DialogUtil.createLoadingDialog(this, new String[0]);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtil.showToast(this, "请求数据过程有异常");
		}
	}

	protected void showDetail(final JSONObject obj) throws JSONException {
		// A null or absent model is the reply shape taken as a finished application. The toast and
		// the list refresh go to MainActivity's static instance before this screen closes.
		if (obj.isNull("entrustModel")) {
			DialogUtil.showToast(MainActivity.instance, "提交成功");
			MainActivity.instance.refreshCurrentFragment();
			finish();
			return;
		}

		JSONObject model = obj.getJSONObject("entrustModel");

		TextView titleView = (TextView) findViewById(R.id.tv_title);
		TextView timeView = (TextView) findViewById(R.id.tv_time);
		HtmlTextView contentView = (HtmlTextView) findViewById(R.id.tv_content);
		TextView areaView = (TextView) findViewById(R.id.tv_area);
		TextView telView = (TextView) findViewById(R.id.tv_telephone);
		TextView priceView = (TextView) findViewById(R.id.tv_price);

		titleView.setText(model.getString("Title"));
		timeView.setText(DateUtil.formatIsoDate(model.getString("ExpirationTime"), 0));
		contentView.setHtmlFromString(model.getString("Content"));
		areaView.setText(model.getString("AreaText") + " " + model.getString("Address"));
		telView.setText(model.getString("ContectTel"));
		// Concatenating with an empty string turns the double into text, so a price of 25 shows as
		// "25.0".
		priceView.setText("" + model.getDouble("Price"));
	}

	public void apply(View v) {
		// Any stored value other than 0 counts as authenticated. With 0, only a toast is shown and
		// nothing is sent.
		boolean realName = PrefsStore.getInstance(this).getRealNameAuthentication() != 0;
		if (!realName) {
			DialogUtil.showToast(this, "请通过实名认证后再来申请");
		} else {
			JSONObject obj = new JSONObject();
			try {
				obj.put("EntrustId", entrustId);
				obj.put("Token", PrefsStore.getInstance(this).getToken());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new Thread(new RequestTask(handler, obj, "EntrustApply")).start();

			progressDialog = DialogUtil.createLoadingDialog(this, new String[0]);
			progressDialog.show();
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
