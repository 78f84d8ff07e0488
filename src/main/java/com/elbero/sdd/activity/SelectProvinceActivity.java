/*
 * Starts the area picker at its top level by asking for the children of area 0 and listing them.
 * It uses the same request, parse and click flow as SelectCityActivity. With "from" equal to 1, a
 * tap broadcasts the chosen area and calls AreaActivityStack.finishAll. With any other value,
 * SelectCityActivity is opened for the chosen area and "from" is passed on, so the chain can stop
 * at city level or go one step further.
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
 * 选择省份
 * 
 */
public class SelectProvinceActivity extends AreaBaseActivity {
	private TextView selectedText;
	private ListView areaListView;
	private List<Option> areaList;
	private AreaAdapter areaAdapter;

	private Context context;

	/**
	 * Defaults to 1, so a launch without a "from" extra ends at province level.
	 */
	private int sourceType = 1; // 来源

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province);
		initViews();
		initData();
		// Area id 0 asks for the top level; unlike SelectCityActivity, the request is always made.
		loadAreas(0);
	}

	private void initViews() {
		selectedText = (TextView) findViewById(R.id.tv_hasselect);
		areaListView = (ListView) findViewById(R.id.lv_area);
		// Nothing has been chosen yet at this level, so the running-name label is hidden.
		selectedText.setVisibility(View.GONE);

		context = this;
	}

	private void initData() {
		sourceType = getIntent().getIntExtra("from", 1);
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
			// A what of 1 means a response whose "data" string holds the JSON body; anything else
			// is shown as a network problem.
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
					// Bad JSON or a missing key only logs a stack trace, leaving the list
					// unchanged.
					e.printStackTrace();
				}
			} else {
				DialogUtil.showToast(context, "网络不太好哦，请检查~");
			}
		}
	};

	private void showAreas(JSONObject result) throws JSONException {
		// The list and adapter are built once; each later response is appended to the same list.
		if (areaList == null) {
			areaList = new ArrayList<Option>();
			if (areaAdapter == null) {
				areaAdapter = new AreaAdapter(context, areaList);
				areaListView.setAdapter(areaAdapter);
			}
		}

		// JsonData is a JSON string in its own right, so it is parsed again into objects with
		// AreaID, Path and AreaName.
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
				if(sourceType==1){
					Intent intent = new Intent();
					intent.putExtra("areaPath", area.getLabel());
					// Starts the running name with just this area's name; the city screen appends
					// to it.
					intent.putExtra("selectName", area.getDetail());
					intent.setAction(CustomBroadCast.selectAreaAction);
					sendBroadcast(intent);
					AreaActivityStack.finishAll(SelectProvinceActivity.this);
				}else{
					Intent intent = new Intent(SelectProvinceActivity.this,SelectCityActivity.class);
					intent.putExtra("from", sourceType);
					intent.putExtra("areaId", area.getCode());
					intent.putExtra("selectName", area.getDetail());
					startActivity(intent);
					overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
				}
			}
		});
	}
	
	/**
	 * Closes without the custom exit animation that SelectCityActivity uses.
	 */
	public void exit(View view){
		finish();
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
