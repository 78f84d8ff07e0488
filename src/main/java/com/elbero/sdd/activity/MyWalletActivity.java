/*
 * Shows the wallet balance, gold count and a paged list of income records. requestWalletData posts
 * a GetMywallet request for page pageIndex + 1 on a background RequestTask, and requestHandler
 * parses the reply on the main thread into showWalletInfo. Pull-down and pull-up gestures go
 * through RefreshTask, which starts either a reset to page 1 or the next page. The loading flag
 * blocks a second gesture while a request is pending, and isRefresh tells showWalletInfo whether
 * to clear the list first.
 */
package com.elbero.sdd.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.IncomeAdapter;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.model.Summary;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.PrefsStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 类名称：MyWalletActivity
 * 类描述 ：钱包界面
 *
 */
public class MyWalletActivity extends MyActivity {
	List<Summary> records;
	IncomeAdapter recordAdapter;
	/**
	 * Count of pages loaded so far. Requests ask for pageIndex + 1, so 0 asks for page 1.
	 */
	long pageIndex;
	private PullToRefreshListView refreshListView;
	private boolean loading;
	TextView balanceText;
	TextView coinText;
	private ListView listView;
	DecimalFormat decimalFormat = new DecimalFormat("#.##");
	private boolean isRefresh = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mywallet);
		initViews();
		requestWalletData();
	}

	private void initViews() {
		initPullRefresh();
		bindViews();
	}

	/**
	 * 初始化界面控件
	 */
	private void bindViews() {
		balanceText = (TextView) findViewById(R.id.tv_balance);
		coinText = (TextView) findViewById(R.id.tv_coin);
	}

	/**
	 * 请求钱包数据
	 */
	private void requestWalletData() {
		try {
			JSONObject params = new JSONObject();
			params.put("Token", PrefsStore.getInstance(this).getToken());
			params.put("PageIndex", pageIndex + 1);
			new Thread(new RequestTask(requestHandler, params, "GetMywallet"))
					.start();
			// Set after the thread starts, but requestHandler runs on the main thread and so
			// cannot clear the flag before this line.
			loading = true;
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtil.showToast(this, "请求数据过程有异常");
		}
	}
	private Handler requestHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Both refresh indicators are completed on every reply, including failures, so the
			// list does not stay in its loading state.
			loading = false;
			refreshListView.onPullDownRefreshComplete();
			refreshListView.onPullUpRefreshComplete();
			Bundle data = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject result = new JSONObject(data.getString("data"));
					String resultNo = result.getString("ResultNo");
					if ("00000000".equals(resultNo)) {
						showWalletInfo(result.getJSONObject("Result"));
					} else {
						DialogUtil.showMessage(MyWalletActivity.this, result
								.getString("ResultNo"), result
								.getString("ResultRemark"));
					}
				} catch (Exception e) {
					// Bad JSON or a missing field in a reply closes the wallet screen.
					e.printStackTrace();
					finish();
				}

			} else {
				DialogUtil.showToast(MyWalletActivity.this, "网络不太好哦，请检查~");
			}
		};
	};
	// 初始化下拉刷新列表
	private void initPullRefresh() {
		refreshListView = (PullToRefreshListView) findViewById(R.id.ptrsview);
		refreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					// 下拉刷新
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Gestures made while a request is pending are dropped.
						if(!loading){
							isRefresh = true;
							new RefreshTask().execute();
							loading = true;
						}
					}

					// 上拉加载
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if(!loading){
							isRefresh = false;
							new RefreshTask().execute();
							loading = true;
						}
					}
				});
		refreshListView.setPullLoadEnabled(false);
		refreshListView.setScrollLoadEnabled(true);
		listView = refreshListView.getRefreshableView();
	}
	
	public void reload() {
		// Resets to page 1 and marks the reply as a refresh, so showWalletInfo clears the old
		// records.
		pageIndex = 0;
		isRefresh = true;
		requestWalletData();
	}
	// 显示钱包信息
	protected void showWalletInfo(JSONObject result) throws JSONException {
		balanceText.setText(result.getDouble("Balance")+"");
		coinText.setText(result.getInt("Golds")+"");
		// The list and adapter are created on the first reply. Later replies reuse them and clear
		// the list only when isRefresh is set; otherwise new records are appended.
		if (records == null) {
			records = new ArrayList<Summary>();
			if (recordAdapter == null) {
				recordAdapter = new IncomeAdapter(this, records);
				listView.setAdapter(recordAdapter);
			}
		} else {
			if(isRefresh) {
				records.clear();
			}
		}
		JSONArray data = result.getJSONArray("Data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject obj = data.getJSONObject(i);
			Summary record = new Summary();
			record.setTitle(obj.getString("Title"));
			record.setTime(DateUtil.formatIsoDate(obj.getString("AddTime"), 1));
			record.setAmount(obj.getDouble("Amount"));
			records.add(record);
		}
		// The counter advances only when records came back, so after an empty page the next
		// pull-up asks for the same page again. Example: after two non-empty pages, pageIndex is 2
		// and the next request is for page 3.
		if (data.length() > 0) {
			pageIndex++;
		}
		recordAdapter.notifyDataSetChanged();
	}
	private class RefreshTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Does no work in the background and returns null; the real request starts from
			// onPostExecute on the main thread.
			return loadRecords(params);
		}

		@Override
		protected void onPostExecute(String[] result) {
			onLoadFinished(result);
		}

		protected String[] loadRecords(Void[] params) {
			return null;
		}

		protected void onLoadFinished(String[] result) {
			// isRefresh chooses between restarting at page 1 and asking for the next page.
			if(isRefresh) {
				reload();
			}else {
				requestWalletData();
			}
			super.onPostExecute(result);
		}
	}
	public void exit(View view) {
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
