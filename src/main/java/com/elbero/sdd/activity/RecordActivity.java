/*
 * Shows the detail of one record whose id comes from the intent extra "recordid". onCreate starts
 * a "GetWSHEntrustApply" request on a background thread. detailHandler then receives the response
 * and passes its "entrustApplyModel" object to showRecordDetail, which fills the title, time, HTML
 * content and price.
 */
package com.elbero.sdd.activity;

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
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;
import com.elbero.sdd.views.HtmlTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends MyActivity {

	/**
     * 记录详情
     */
    private Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (msg.what == 1) {
                try {
                	JSONObject result = new JSONObject(bundle.getString("data"));
                    if ("00000000".equals(result.getString("ResultNo"))) {
                    	showRecordDetail(result.getJSONObject("entrustApplyModel"));
                        
                    } else {
                    	DialogUtil.showMessage(RecordActivity.this, result.getString("ResultNo"), result.getString("ResultRemark"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            } else {
            	DialogUtil.showToast(RecordActivity.this, "网络不太好哦，请检查~");
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record);
		
		loadRecordFromIntent();
	}
	
	/**
	 * 从intent中载入选中信息
	 */
	private void loadRecordFromIntent() {
		// When the extra is absent, the id defaults to 0 and is still requested.
		long recordId = getIntent().getLongExtra("recordid", 0);
		requestRecord(recordId);
	}
	
	private void requestRecord(long recordId) {
		try {
            JSONObject jsonObject = new JSONObject();
            
            jsonObject.put("Id", recordId);
            jsonObject.put("Token", PrefsStore.getInstance(this).getToken());

            new Thread(new RequestTask(detailHandler, jsonObject, "GetWSHEntrustApply")).start();

        } catch (Exception e) {
        	e.printStackTrace();
            DialogUtil.showToast(this, "请求数据过程有异常");
        }
	}
	
	/**
	 * Throws JSONException on any missing field, which detailHandler catches by closing the
	 * screen. The price is a double converted to text, so 12 appears as "12.0".
	 */
	protected void showRecordDetail(JSONObject record) throws JSONException {
		TextView title = (TextView) findViewById(R.id.tv_title);
		TextView time = (TextView) findViewById(R.id.tv_time);
		HtmlTextView content = (HtmlTextView) findViewById(R.id.tv_content);
		TextView price = (TextView) findViewById(R.id.tv_price);
		
		Logger.logInfo("RecordActivity", record.toString());
		title.setText(record.getString("Title"));
		content.setHtmlFromString(record.getString("Content"));
		time.setText(DateUtil.formatIsoDate(record.getString("ApplyTime"), 1));
		price.setText("" + record.getDouble("MyPrice"));
		
	}
	
	/**
	 * exit and cancel do the same thing, closing the screen with no result set.
	 */
	public void exit(View v) {
		finish();
	}
	
	public void cancel(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the call in onResume, so analytics sees each time this screen leaves and
		// returns to the foreground.
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

}
