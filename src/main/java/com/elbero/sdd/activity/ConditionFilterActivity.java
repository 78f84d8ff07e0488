/*
 * Shows three groups of selectable tags (bidding type, service area and engineer service type) and
 * returns the chosen values to the caller with result code 8. Each group allows at most one
 * selection, and tapping the selected tag clears it. The type and area tags come from static
 * arrays. The service-type tags come from the category list cached in PrefsStore, or are fetched
 * from "GetEngineerCategory" when the cache is empty. Incoming intent extras restore earlier
 * choices, but for service type the extra holds a category ID, which parseCategories() maps to a
 * list index and selected() maps back.
 */
package com.elbero.sdd.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.config.AreaConfig;
import com.elbero.sdd.config.BiddingLabels;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.NetworkUtil;
import com.elbero.sdd.util.PrefsStore;
import com.elbero.sdd.views.FlowLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionFilterActivity extends MyActivity {
	FlowLayout typeLayout;
	FlowLayout serviceAreaLayout;
	FlowLayout serviceTypeLayout;

	/**
	 * One slot per group: 0 type, 1 service area, 2 service type. Each holds the highlighted item
	 * frame, or null.
	 */
	FrameLayout[] selectedViews;
	/**
	 * -1 means nothing is selected. selectedServiceType briefly holds a category ID from the
	 * intent until parseCategories() converts it.
	 */
	private int selectedType = -1;
	private int selectedServiceArea = -1;
	private int selectedServiceType = -1;
	/**
	 * Maps a position in the service-type list to its EngineerCategoryID.
	 */
	Map<Integer, Integer> categoryIdMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.condition_filter);
		initViews();
	}

	private void initViews() {
		setupOptionLayouts();
		restoreSelection();
	}

	private void setupOptionLayouts() {
		selectedViews = new FrameLayout[3];
		typeLayout = (FlowLayout) this.findViewById(R.id.fl_type);
		serviceAreaLayout = (FlowLayout) this.findViewById(R.id.fl_serviceArea);
		serviceTypeLayout = (FlowLayout) this.findViewById(R.id.fl_servicetype);

		// The group number passed here picks which selection field and selectedViews slot the tags
		// update.
		addOptions(typeLayout, BiddingLabels.biddingLabels, 0);
		addOptions(serviceAreaLayout, AreaConfig.areaNames, 1);
	}

	private void restoreSelection() {
		Intent intent = getIntent();

		selectedType = intent.getIntExtra("type", -1);
		selectedServiceArea = intent.getIntExtra("serviceArea", -1);
		selectedServiceType = intent.getIntExtra("servicetype", -1);

		if (selectedType != -1) {
			FrameLayout fl = (FrameLayout) typeLayout.getChildAt(selectedType);
			((TextView) fl.getChildAt(0)).performClick();
			selectedViews[0] = fl;
		}
		if (selectedServiceArea != -1) {
			FrameLayout fl = (FrameLayout) serviceAreaLayout
					.getChildAt(selectedServiceArea);
			((TextView) fl.getChildAt(0)).performClick();
			selectedViews[1] = fl;
		}
		String skillTypeStr = PrefsStore.getInstance(ConditionFilterActivity.this)
				.getSkillType();
		// A cached response is parsed right away. Otherwise the service-type tags appear only
		// after categoryHandler receives the response.
		if (skillTypeStr.isEmpty()) {
			requestCategories();
		} else {
			try {
				parseCategories(new JSONObject(skillTypeStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void addOptions(FlowLayout parent, String[] optionNames,
			final int optionType) {
		for (int i = 0; i < optionNames.length; i++) {
			// Each item inflated from select_filter must have a TextView at child 0 and an
			// ImageView at child 1, as bindOption() expects.
			FrameLayout itemLayout = (FrameLayout) LayoutInflater.from(this)
					.inflate(R.layout.select_filter, null, false);
			bindOption(optionNames[i], itemLayout, i, optionType);
			parent.addView(itemLayout);
		}
	}

	private void bindOption(final String name, final FrameLayout frameLayout,
			final int index, final int category) {
		final TextView textView = (TextView) frameLayout.getChildAt(0);
		final ImageView imageView = (ImageView) frameLayout.getChildAt(1);
		textView.setText(name);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int previousIndex = -1;
				switch (category) {
				case 0:
					previousIndex = selectedType;
					break;
				case 1:
					previousIndex = selectedServiceArea;
					break;
				case 2:
					previousIndex = selectedServiceType;
					break;
				}
				// The highlight is applied first. If the same tag is tapped again, the reset below
				// targets this same TextView and undoes it, which is how deselection clears the
				// look.
				textView.setTextColor(Color.WHITE);// 选中的string的颜色变化...
				textView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.textview_bg));

				if (previousIndex != -1) {// 将上一个设置为过去的状态
					if (selectedViews[category] != null) {
						TextView tvOld = (TextView) selectedViews[category]
								.getChildAt(0);
						ImageView ivOld = (ImageView) selectedViews[category]
								.getChildAt(1);
						tvOld.setTextColor(getResources().getColor(
								R.color.label));
						tvOld.setBackgroundResource(0);
					}
				}
				// Tapping the selected tag clears the group to -1. Any other tag becomes the new
				// selection with its position as the index.
				if (selectedViews[category] == frameLayout) { // 再选取这个条件
					selectedViews[category] = null;
					switch (category) {
					case 0:
						selectedType = -1;
						break;
					case 1:
						selectedServiceArea = -1;
						break;
					case 2:
						selectedServiceType = -1;
						break;
					}

				} else { // 选择下一个条件
					selectedViews[category] = frameLayout;
					switch (category) {
					case 0:
						selectedType = index;
						break;
					case 1:
						selectedServiceArea = index;
						break;
					case 2:
						selectedServiceType = index;
						break;
					}
				}
			}
		});
	}

	public void requestCategories() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			DialogUtil.showToast(this, "没有可用网络");
		} else {
			try {
				JSONObject obj = new JSONObject();
				obj.put("MemberID",
						PrefsStore.getInstance(ConditionFilterActivity.this)
								.getMemberId());
				obj.put("Token",
						PrefsStore.getInstance(ConditionFilterActivity.this)
								.getToken());
				new Thread(new RequestTask(categoryHandler, obj,
						"GetEngineerCategory")).start();
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtil.showToast(this, "请求数据过程中有异常");
			}

		}

	}

	/**
	 * Runs on the UI thread. A ResultNo of "00000000" builds the tags, and any other code is shown
	 * with its ResultRemark.
	 */
	private Handler categoryHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (msg.what == 1) {
				JSONObject res;
				try {
					res = new JSONObject(data.getString("data"));
					if ("00000000".equals(res.getString("ResultNo"))) {
						parseCategories(res);
					} else {
						DialogUtil.showMessage(ConditionFilterActivity.this,
								res.getString("ResultNo"),
								res.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				DialogUtil.showToast(ConditionFilterActivity.this, "网络不太好哦，请检查~");
			}
		};
	};

	protected void parseCategories(JSONObject data) {
		JSONArray array;
		try {
			array = data.getJSONArray("Data");
			Logger.logInfo("ConditionFilterActivity", array.toString());
			String[] items = new String[array.length()];
			JSONObject item;
			categoryIdMap = new HashMap<Integer, Integer>();
			// For example, an incoming servicetype of 7 with Data IDs [3, 7, 9] becomes index 1,
			// so tag 1 is highlighted below.
			int restoredId = selectedServiceType;
			for (int i = 0; i < array.length(); i++) {
				item = array.getJSONObject(i);
				int id = item.getInt("EngineerCategoryID");
				categoryIdMap.put(i, id);
				if (restoredId == id) {
					selectedServiceType = i;
				}
				items[i] = item.getString("EngineerCategoryName");
			}
			addOptions(serviceTypeLayout, items, 2);
			// The whole response is cached, so later opens skip the network request.
			PrefsStore.getInstance(ConditionFilterActivity.this).setSkillType(
					data.toString());
			if (selectedServiceType != -1) {
				Logger.logDebug("servicetype",selectedServiceType + "");
				FrameLayout fl = (FrameLayout) serviceTypeLayout.getChildAt(selectedServiceType);
				((TextView) fl.getChildAt(0)).performClick();
				selectedViews[2] = fl;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出
	 */
	public void exit(View v) {
		finish();
	}

	/**
	 * 确定选取
	 */
	public void selected(View v) {
		Intent intent = new Intent();
		intent.putExtra("type", selectedType);
		intent.putExtra("serviceArea", selectedServiceArea);
		// The index is turned back into a category ID, so index 1 in the example above returns 7.
		// The value is null when no categories were loaded, and a -1 index has no entry in the
		// map.
		intent.putExtra("servicetype",
				categoryIdMap != null ? categoryIdMap.get(selectedServiceType) : null);

		this.setResult(8, intent);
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
