/*
 * Shows a list of sub-areas fetched for an area id passed in the intent, and on a tap reports the
 * choice by broadcast and closes the chain of area screens. The intent supplies a caller code
 * (from), the name chosen so far and the parent area id. onCreate reads these, registers with
 * CustomBroadCast and requests the list on a worker thread, whose reply reaches dataHandler on the
 * main thread. Only a caller code of 3 makes a tap do anything.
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

public class SelectAreaActivity extends AreaBaseActivity {

	private TextView selectedText;
	private ListView areaList;
	private Context context;
	private int from = 3;

	private String selectName = "";

	private List<Option> areas;
	private int areaId;

	private AreaAdapter areaAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province);

		initViews();
		readArguments();
		// An id of 0, the default when the extra is absent, makes no request and leaves the list
		// empty.
		if (areaId != 0) {
			loadAreas(areaId);
		}

	}

	private void initViews() {
		selectedText = (TextView) this.findViewById(R.id.tv_hasselect);
		areaList = (ListView) this.findViewById(R.id.lv_area);

		selectedText.setVisibility(View.VISIBLE);

		context = this;

	}

	private void readArguments() {

		// 获取跳转来源
		from = getIntent().getIntExtra("from", 3);

		// 获取已选的地区名字，不是必须的
		if (getIntent().hasExtra("selectName")) {
			selectName = getIntent().getStringExtra("selectName");
		}

		areaId = getIntent().getIntExtra("areaId", 0);

		selectedText.setText(selectName);

		// Paired with the unregister call in onDestroy.
		CustomBroadCast.getInstance().register(this);

	}

	private void loadAreas(int areaId) {
		// Without a network nothing is requested and no message is shown.
		if (NetworkUtil.isNetworkAvailable(context)) {
			try {
				new Thread(new RequestTask(dataHandler, "GetAreaRegion", String.valueOf(areaId))).start();
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtil.showToast(context, "请求数据过程中有异常");
			}

		}
	}

	private Handler dataHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				String result = bundle.getString("data");

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// The reply's Success flag decides the outcome; on failure, its ErrorMessage
					// is passed as both arguments of the message dialog.
					if (jsonObject.getBoolean("Success")) {
						parseAreas(jsonObject);
					} else {
						DialogUtil.showMessage(context, jsonObject.getString("ErrorMessage"),
								jsonObject.getString("ErrorMessage"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				DialogUtil.showToast(context, "网络不太好哦，请检查~");
			}

		}
	};

	private void parseAreas(JSONObject jsonObject) throws JSONException {
		// The list and adapter are created once and then reused, so a later reply adds to the
		// entries already shown instead of replacing them.
		if (areas == null) {
			areas = new ArrayList<Option>();
			if (areaAdapter == null) {
				areaAdapter = new AreaAdapter(context, areas);
				areaList.setAdapter(areaAdapter);

			}
		}

		// JsonData holds the array as a string, so it is parsed a second time; each entry keeps
		// AreaID as its code, Path as its label and AreaName as its detail.
		JSONArray array = new JSONArray(jsonObject.getString("JsonData"));
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = (JSONObject) array.get(i);
			Option option = new Option();
			option.setCode(json.getInt("AreaID"));
			option.setLabel(json.getString("Path"));
			option.setDetail(json.getString("AreaName"));
			areas.add(option);
		}
		areaAdapter.notifyDataSetChanged();
		areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Option option = areas.get(position);

				// Example: with selectName "Guangdong" and a tapped AreaName "Shenzhen", the
				// broadcast carries that entry's Path as areaPath and "Guangdong Shenzhen" as
				// selectName; with no selectName extra, the result starts with a space.
				if (from == 3) {
					Intent intent = new Intent();
					intent.putExtra("areaPath", option.getLabel());
					intent.putExtra("selectName",
							selectName + " " + option.getDetail());
					intent.setAction(CustomBroadCast.selectAreaAction);
					sendBroadcast(intent);
					// Closes the area screens tracked by AreaActivityStack once the broadcast has
					// been sent.
					AreaActivityStack.finishAll(SelectAreaActivity.this);
				}
			}
		});

	}

	public void exit(View v) {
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
		CustomBroadCast.getInstance().unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session tracking, paired with the call in onResume.
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
}
