/*
 * Shows the child areas of one parent area and lets the user pick one. The list is fetched by area
 * id on a background RequestTask, and the result comes back through dataHandler on the main
 * thread. The incoming "from" value decides what a tap does. With 2, the chosen area is sent out
 * as a broadcast and AreaActivityStack.finishAll is called. With any other value,
 * SelectAreaActivity is opened for that area. The "selectName" text collects the names chosen so
 * far; it is shown at the top and passed on at each step.
 */
package com.elbero.sdd.activity;

import android.content.Context;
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
import com.elbero.sdd.adapter.AreaAdapter;
import com.elbero.sdd.common.AreaActivityStack;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.model.Option;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.receiver.CustomBroadCast;
import com.elbero.sdd.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择地区
 * 
 */
public class SelectCityActivity extends AreaBaseActivity {
	private TextView selectedText;
	private ListView areaListView;
	private List<Option> areaList;
	private AreaAdapter areaAdapter;

	private Context context;

	/**
	 * Defaults to 2, so a caller that sends no "from" extra ends the selection at this level.
	 */
	private int sourceType = 2; // 来源

	/**
	 * Parent whose children are listed. 0, the default when the extra is absent, means onCreate
	 * makes no request and the list stays empty.
	 */
	private int areaId; // 地区id
	private String selectName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province);
		initViews();
		initData();
		if(areaId!=0){
			loadAreas(areaId);
		}
	}

	private void initViews() {
		selectedText = (TextView) findViewById(R.id.tv_hasselect);
		areaListView = (ListView) findViewById(R.id.lv_area);
		selectedText.setVisibility(View.VISIBLE);

		context = this;
	}

	private void initData() {
		sourceType = getIntent().getIntExtra("from", 2);
		if(getIntent().hasExtra("selectName")){
			selectName = getIntent().getStringExtra("selectName");
		}
		areaId = getIntent().getIntExtra("areaId",0);

		// initViews must run before this, since selectedText is assigned there.
		selectedText.setText(selectName);
		// 注册
		CustomBroadCast.getInstance().register(this);
	}

	private void loadAreas(int areaId) {
		// With no network the request is skipped and no message is shown.
		if (NetworkUtil.isNetworkAvailable(context)) {
			try {
				new Thread(new RequestTask(dataHandler,
						"GetAreaRegion", String.valueOf(areaId))).start();
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtil.showToast(context, "请求数据过程中有异常");
			}
		}
	}

	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// A what of 1 means a response arrived whose "data" string holds the JSON body; any
			// other value is treated as a network failure.
			if (msg.what == 1) {
				try {
					JSONObject result = new JSONObject(bundle.getString("data"));
					if (result.getBoolean("Success")) {
						showAreas(result);
					} else {
						DialogUtil.showMessage(context, result.getString("ErrorMessage"),
								result.getString("ErrorMessage"));
					}
				} catch (Exception e) {
					// Malformed JSON or a missing key ends here with only a stack trace, and the
					// list is left as it was.
					e.printStackTrace();
				}
			} else {
				DialogUtil.showToast(context, "网络不太好哦，请检查~");
			}
		}
	};

	private void showAreas(JSONObject result) throws JSONException {
		// The list and adapter are built once. Later calls append to the same list, so entries
		// from earlier responses stay.
		if (areaList == null) {
			areaList = new ArrayList<Option>();
			if (areaAdapter == null) {
				areaAdapter = new AreaAdapter(context, areaList);
				areaListView.setAdapter(areaAdapter);
			}
		}

		// JsonData is itself a JSON string, so it is parsed a second time into an array of objects
		// carrying AreaID, Path and AreaName.
		JSONArray jsonList = new JSONArray(result.getString("JsonData"));
		for (int i = 0; i < jsonList.length(); i++) {
			JSONObject obj = (JSONObject) jsonList.get(i);
			Option option = new Option();
			option.setCode(obj.getInt("AreaID"));
			option.setLabel(obj.getString("Path"));
			option.setDetail(obj.getString("AreaName"));
			areaList.add(option);
		}
		areaAdapter.notifyDataSetChanged();

		areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final Option area = areaList.get(position);
				if(sourceType==2){
					Intent intent = new Intent();
					intent.putExtra("areaPath", area.getLabel());
					// Appends this area's name after a space, e.g. "Guangdong" plus "Shenzhen"
					// gives "Guangdong Shenzhen".
					intent.putExtra("selectName", selectName+" "+area.getDetail());
					intent.setAction(CustomBroadCast.selectAreaAction);
					sendBroadcast(intent);
					AreaActivityStack.finishAll(SelectCityActivity.this);
				}else{
					Intent intent = new Intent(SelectCityActivity.this,SelectAreaActivity.class);
					intent.putExtra("from", sourceType);
					intent.putExtra("areaId", area.getCode());
					intent.putExtra("selectName", selectName+" "+area.getDetail());
					startActivity(intent);
					overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
				}
			}
		});
	}
	
	/**
	 * Public and taking a View so it can serve as a click handler; it closes with the same exit
	 * animation as the back key.
	 */
	public void exit(View view){
		finish();
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in initData.
		CustomBroadCast.getInstance().unregister(this);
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
