/*
 * Lets the user pick one item from a list of industries or service types and returns the choice to
 * the caller. The "from" extra decides the source: 0 fetches industries from the server with
 * GetEngineerCategory and fills the list in the handler; 1 builds the list locally from the
 * ServiceSteps code and name arrays. Tapping a row returns its name and id with result code 11 or
 * 12, matching the source, and closes the screen. initViews must run before initData because
 * initData sets the title.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.TypeAdapter;
import com.elbero.sdd.config.ServiceSteps;
import com.elbero.sdd.model.TypeItem;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.NetworkUtil;
import com.elbero.sdd.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公开任务里的各类型选择界面
 *
 */
public class PublishTypeSelectActivity extends MyActivity {

	private Dialog loadingDialog;
	private TextView titleView;
	private ListView listView;
	private List<TypeItem> items;
	private TypeAdapter adapter;
	/**
	 * Source code from the "from" extra, 0 for industries and 1 for service types; it also selects
	 * the result code.
	 */
	private int fromType = 0;

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message m) {
			// The dialog shown by requestData is dismissed on every reply, success or failure.
			loadingDialog.dismiss();
			Bundle data = m.getData();
			if ( m.what == 1 ){
				try{
					JSONObject jo = new JSONObject(data.getString("data"));
					// The reply's Success flag decides the outcome; on failure ErrorMessage is
					// used as both the title and the text.
					if (jo.getBoolean("Success") ){
						showCategories(jo);

					} else {
						DialogUtil.showMessage(PublishTypeSelectActivity.this, jo.getString("ErrorMessage"), jo.getString("ErrorMessage"));
					}
				} catch (Exception e){
					e.printStackTrace();
					DialogUtil.showToast(PublishTypeSelectActivity.this, "请求数据过程中有异常");
				}
			} else {
				DialogUtil.showToast(PublishTypeSelectActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_type_select);
		initViews();
		initData();
	}

	/**
	 * Init views
	 */
	private void initViews() {
		titleView = (TextView) this.findViewById(R.id.tv_title);
		listView = (ListView) this.findViewById(R.id.lv_type);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent back = new Intent();
				back.putExtra("name", items.get(position).getName());
				// The int id is returned as a string; for example, 5 becomes "5".
				back.putExtra("id", "" + items.get(position).getId());
				// Result codes 11 and 12 let the caller tell an industry pick from a service-type
				// pick; any other fromType sets no result but still closes.
				if (fromType == 0){
					setResult(11, back);
				} else if (fromType == 1){
					setResult(12, back);
				}

				cancel(null);
			}
		});
	}

	private void initData() {
		fromType = getIntent().getIntExtra("from", 0);
		if (fromType == 0) {
			titleView.setText("服务行业选择");
			// 获取所有行业
			loadIndustries();
		} else if (fromType == 1) {
			// 获取所有类型
			titleView.setText("服务类型选择");
			loadServiceTypes();
		}
	}

	private void loadIndustries() {
		requestData("GetEngineerCategory");
	}

	private void loadServiceTypes() {
		items = new ArrayList<TypeItem>();
		// The two ServiceSteps arrays are read in parallel by index, bounded by the length of
		// stepCodes.
		for (int i = 0; i < ServiceSteps.stepCodes.length; i++) {
			TypeItem type = new TypeItem();
			type.setId(ServiceSteps.stepCodes[i]);
			type.setName(ServiceSteps.stepNames[i]);
			items.add(type);
		}
		adapter = new TypeAdapter(this, items);
		listView.setAdapter(adapter);
	}

	public void requestData (String method) {
		// When the network is reported unavailable, only a toast is shown: no request is sent and
		// no loading dialog appears.
		if (NetworkUtil.isNetworkAvailable(this)){
			try{
				JSONObject data = new JSONObject();
				data.put("MemberID", PrefsStore.getInstance(this).getMemberId());
				data.put("Token", PrefsStore.getInstance(this).getToken());
				new Thread(new RequestTask(handler, data, method)).start();
				// The dialog is created after the thread starts; the handler dismisses it once
				// RequestTask posts back.
				loadingDialog = DialogUtil.createLoadingDialog(this);
				loadingDialog.show();
			} catch (Exception e){
				e.printStackTrace();
				DialogUtil.showToast(this, "请求数据过程中有异常");
			}
		} else {
			DialogUtil.showToast(this, "没有可用网络");
		}
	}

	protected void showCategories(JSONObject jo) throws JSONException {

		items = new ArrayList<TypeItem>();

		// JsonData holds the array as a JSON string, so it is parsed a second time.
		JSONArray ja = new JSONArray(jo.getString("JsonData"));
		for (int i = 0; i < ja .length(); i++) {
			JSONObject item = (JSONObject) ja .get(i);
			TypeItem type = new TypeItem();
			type.setId(item.getInt("EngineerCategoryID"));
			type.setName(item.getString("EngineerCategoryName"));
			items.add(type);
		}
		// An empty array attaches no adapter, so the list stays as it was.
		if (items.size() > 0) {
			adapter = new TypeAdapter(this, items);
			listView.setAdapter(adapter);
		}
	}

	public void cancel(View v) {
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
