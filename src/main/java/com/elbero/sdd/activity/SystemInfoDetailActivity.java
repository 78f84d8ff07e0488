/*
 * Loads a single system message, chosen by the "systeminfoid" extra (0 if the extra is absent),
 * from GetAppsysmessages and shows its title and HTML content. The reply also supplies SerOrderID,
 * which skip passes to OrderActivity as "orderid". orderId stays 0 until the reply has been shown.
 */
package com.elbero.sdd.activity;

import android.content.Intent;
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
import com.elbero.sdd.util.PrefsStore;
import com.elbero.sdd.views.HtmlTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoDetailActivity extends MyActivity {

	private long orderId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details);
		requestDetail();
	}
	
	private void requestDetail(){
		try {
			JSONObject params=new JSONObject();
			params.put("Id", getIntent().getLongExtra("systeminfoid",0l));
			params.put("Token", PrefsStore.getInstance(this).getToken());
			RequestTask task=new RequestTask(handler,params, "GetAppsysmessages");
			(new Thread(task)).start();
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtil.showToast(this, "请求数据过程有异常");
		}
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			Bundle data=msg.getData();
			if(msg.what==1){
				try {
					JSONObject result=new JSONObject(data.getString("data"));
					if("00000000".equals(result.getString("ResultNo"))){
						showDetail(result.getJSONObject("AppsysmessagesModel"));
					}else
						DialogUtil.showMessage(SystemInfoDetailActivity.this,
								result.getString("ResultNo"),
								result.getString("ResultRemark"));
				} catch (Exception e) {
					e.printStackTrace();
					SystemInfoDetailActivity.this.finish();
				}
			}else
				DialogUtil.showToast(SystemInfoDetailActivity.this, "网络不太好哦，请检查~");
		};
	};
	
	protected void showDetail(JSONObject jsonObject)throws JSONException {
		// This runs before any view is filled, so the home fragment is updated even if a later
		// field is missing and throws.
		MainActivity.instance.updateHomeFragment(-1, true);
		
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		HtmlTextView contentView = (HtmlTextView) findViewById(R.id.tv_content);
		Button skipBtn = (Button) findViewById(R.id.btn_skip);
		titleView.setText(jsonObject.getString("Title"));
		// A null ContentText leaves the content view unchanged.
		if(!(jsonObject.isNull("ContentText")))
			contentView.setHtmlFromString(jsonObject.getString("ContentText"));
		jsonObject.getInt("Type");
		orderId = jsonObject.getLong("SerOrderID");
	}
	
	/**
	 * If the detail has not loaded yet, this opens OrderActivity with order id 0.
	 */
	public void skip(View view){
		Intent intent=new Intent(this, OrderActivity.class);
		
		intent.putExtra("orderid", orderId);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
	
	public void exit(View view){
		finish();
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
