/*
 * Shows one entrust record fetched by id. onCreate binds the views, then requestDetail sends the
 * id from the "entrustid" extra and the saved token to GetWSHEntrust on a new thread through
 * RequestTask. handler runs on the main thread, reads the reply, and passes its entrustModel
 * object to showDetail to fill the views.
 */
package com.elbero.sdd.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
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

public class PublishDetailActivity extends MyActivity implements View.OnClickListener {

	private TextView titleView, timeView,areaView,telephoneView,certificateView,priceView;
	private HtmlTextView contentView;
	private Button submitButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_detail);
		initViews();
		requestDetail();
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

	/**
	 * 按发布记录传来的委托编号(entrustid)向后台取这条委托
	 */
	private void requestDetail() {
		try {
			JSONObject obj = new JSONObject();
			// A missing extra sends Id 0.
			obj.put("Id", getIntent().getLongExtra("entrustid", 0));
			obj.put("Token", PrefsStore.getInstance(this).getToken());
			new Thread(new RequestTask(handler, obj, "GetWSHEntrust")).start();
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtil.showToast(this, "请求数据过程有异常");
		}
	}

	/**
	 * what == 1 carries the reply JSON under "data". ResultNo "00000000" shows the model, and any
	 * other code is shown in a dialog with ResultRemark. A parse error closes the screen,
	 * including a field missing in showDetail.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(msg.getData().getString("data"));
					if ("00000000".equals(jo.getString("ResultNo"))) {
						showDetail(jo.getJSONObject("entrustModel"));
					} else {
						DialogUtil.showMessage(PublishDetailActivity.this, jo.getString("ResultNo"), jo.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				DialogUtil.showToast(PublishDetailActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	/**
	 * Every field except IsCertificate is read with a getter that throws when the field is absent;
	 * optBoolean makes a missing IsCertificate count as false. Price is shown as Java prints a
	 * double, so 150 appears as "150.0".
	 */
	private void showDetail(JSONObject model) throws JSONException {
		titleView.setText(model.getString("Title"));
		timeView.setText(DateUtil.formatIsoDate(model.getString("ExpirationTime"), 0));
		contentView.setHtmlFromString(model.getString("Content"));
		areaView.setText(model.getString("AreaText") + " " + model.getString("Address"));
		telephoneView.setText(model.getString("ContectName") + " " + model.getString("ContectTel"));
		certificateView.setText(model.optBoolean("IsCertificate") ? "需要证书" : "不需要证书");
		priceView.setText("" + model.getDouble("Price"));
	}

	private void submit() {
		
	}
	
	public void exit(View v) { finish(); overridePendingTransition(R.anim.finish_in, R.anim.finish_out); }
	@Override
	public void onBackPressed() { super.onBackPressed(); exit(null); }
	/**
	 * Reports pause and resume to AVAnalytics so the time this screen is visible is tracked.
	 */
	@Override protected void onPause() { super.onPause(); AVAnalytics.onPause(this); }
	@Override protected void onResume() { super.onResume(); AVAnalytics.onResume(this); }
	
}
