package com.elbero.sdd.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbero.sdd.MyApplication;
import com.elbero.sdd.R;
import com.elbero.sdd.activity.ConditionFilterActivity;
import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.activity.PublishRecordActivity;
import com.elbero.sdd.activity.PublishSelectActivity;
import com.elbero.sdd.activity.SystemInfoActivity;
import com.elbero.sdd.config.AreaConfig;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：按筛选条件列出公开的委托(列表和点击同任务页)，并提供系统消息、发布委托、发布记录和筛选的入口
 */
@SuppressLint("ValidFragment")
public class HomeFragment extends EntrustListFragment implements View.OnClickListener {

	private TextView unreadView;
	private int unreadNum;
	private boolean infoRequested;
	/**
	 * 取未读数时一页的条数；总数更多时按总数再取一次
	 */
	private int unreadPageSize = 20;
	/**
	 * 筛选条件，-1 表示不限：委托类型(BiddingLabels 的下标，即委托的 Type)、服务地区(AreaConfig 的下标)、服务类型(分类编号)
	 */
	private int type = -1;
	private int serviceArea = -1;
	private int serviceType = -1;

	public HomeFragment() {
	}

	public HomeFragment(Context context) {
		super(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		unreadView = (TextView) rootView.findViewById(R.id.tv_unread);
		rootView.findViewById(R.id.iv_message).setOnClickListener(this);
		rootView.findViewById(R.id.tv_publish).setOnClickListener(this);
		rootView.findViewById(R.id.tv_publish_record).setOnClickListener(this);
		rootView.findViewById(R.id.tv_filter).setOnClickListener(this);
		return rootView;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.home;
	}

	/**
	 * 首页不按个人的服务区域查询
	 */
	@Override
	protected boolean isAreaMissing() {
		return false;
	}

	@Override
	protected void putQuery(JSONObject json) throws JSONException {
		if (type != -1) {
			json.put("Type", type);
		}
		if (serviceArea != -1) {
			json.put("ServiceArea", AreaConfig.areaCodes[serviceArea]);
		}
		if (serviceType != -1) {
			json.put("ServiceType", serviceType);
		}
	}

	@Override
	public void refreshAreaAndLoad() {
		reload();
	}

	public void reload() {
		resetAndLoad();
	}

	/**
	 * 筛选页返回的条件(MainActivity.onActivityResult 转来)，按它重新加载列表
	 */
	public void setFilter(int type, int serviceArea, int serviceType) {
		this.type = type;
		this.serviceArea = serviceArea;
		this.serviceType = serviceType;
		reload();
	}

	/**
	 * 每次回到首页都重新查一次未读消息数；第一次还像任务页一样让 MainActivity 取工程师信息
	 * (等三个页卡都建好后再取，“我”页卡的视图那时才有)
	 */
	@Override
	protected void lazyLoad() {
		if (visible && unreadView != null) {
			if (!infoRequested) {
				infoRequested = true;
				unreadView.post(new Runnable() {
					@Override
					public void run() {
						MainActivity.instance.loadEngineerInfo();
					}
				});
			}
			loadUnreadNum();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_message:
			openSystemMessage();
			break;
		case R.id.tv_publish:
			open(new Intent(getActivity(), PublishSelectActivity.class));
			break;
		case R.id.tv_publish_record:
			open(new Intent(getActivity(), PublishRecordActivity.class));
			break;
		case R.id.tv_filter:
			Intent intent = new Intent(getActivity(), ConditionFilterActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("serviceArea", serviceArea);
			intent.putExtra("servicetype", serviceType);
			// 由 MainActivity 打开，返回码 8 的结果在 MainActivity.onActivityResult 里交给 setFilter
			getActivity().startActivityForResult(intent, 8);
			getActivity().overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		}
	}

	public void openSystemMessage() {
		open(new Intent(getActivity(), SystemInfoActivity.class));
	}

	private void open(Intent intent) {
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	/**
	 * 更新未读消息角标：newCount 不小于 0 时就是新的未读数；reloadFromServer 为 true 时再向服务器查一次
	 * (读过一条消息后传 -1, true)
	 */
	public void setUnreadNum(int newCount, boolean reloadFromServer) {
		if (newCount >= 0) {
			unreadNum = newCount;
			unreadView.setText(String.valueOf(unreadNum));
			unreadView.setVisibility(unreadNum > 0 ? View.VISIBLE : View.GONE);
		}
		if (reloadFromServer) {
			loadUnreadNum();
		}
	}

	private void loadUnreadNum() {
		try {
			JSONObject json = new JSONObject();
			json.put("Token", PrefsStore.getInstance(MyApplication.getInstance()).getToken());
			json.put("PageIndex", 1);
			json.put("PageSize", unreadPageSize);
			new Thread(new RequestTask(unreadHandler, json, "GetAppsysmessagesList")).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 数出未读的消息；网络不好时角标保持原样
	 */
	private Handler unreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					JSONObject json = new JSONObject(msg.getData().getString("data"));
					if ("00000000".equals(json.getString("ResultNo"))) {
						int total = json.getInt("Total");
						if (total > unreadPageSize) {
							unreadPageSize = total;
							loadUnreadNum();
							return;
						}
						JSONArray data = json.getJSONArray("Data");
						int count = 0;
						for (int i = 0; i < data.length(); i++) {
							if (!data.getJSONObject(i).getBoolean("IsRead")) {
								count++;
							}
						}
						setUnreadNum(count, false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
