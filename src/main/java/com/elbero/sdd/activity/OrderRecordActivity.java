/*
 * Shows a paged list, either the order list or the apply list, chosen by the "type" intent extra
 * and loaded from a remote service. onCreate reads the type, wires the pull-to-refresh list and
 * calls loadPage. loadPage sends member id, token and page position on a new thread through
 * RequestTask, and the reply reaches handler on the main thread, which passes it to bindData to
 * fill the list and advance pageIndex. Pulling down or up runs RefreshTask, whose onPostExecute
 * either restarts from page one or requests the next page. The loading flag keeps a pull from
 * starting a second request while one is pending.
 */
package com.elbero.sdd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.ApplyRecordAdapter;
import com.elbero.sdd.adapter.OrderRecordAdapter;
import com.elbero.sdd.model.Category;
import com.elbero.sdd.model.Post;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderRecordActivity extends MyActivity {

	private ListView listView;
	List<Post> orders;
	List<Category> records;
	OrderRecordAdapter orderAdapter;
	ApplyRecordAdapter recordAdapter;
	// 标识订单类型
	int orderType;

	/**
	 * Set when a request is sent and cleared in handler; both pull callbacks return early while it
	 * is true.
	 */
	private boolean loading;
	// 是否刷新
	private boolean refreshing = true;
	private LinearLayout noOrderLayout;

	/*** 分页 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Starts at 1 so the first loadPage passes its pageIndex <= pageCount check; bindData
	 * recomputes it from Total.
	 */
	private int pageCount = 1;
	private int total = 0;
	private PullToRefreshListView refreshView;
	/**
	 * Created on the main thread, so its messages run there and may touch views. Every reply first
	 * clears loading and ends both refresh animations. what == 1 means the message carries the
	 * reply JSON under "data"; anything else is treated as a network failure.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loading = false;
			refreshView.setPullLoadEnabled(false);
			refreshView.onPullDownRefreshComplete();
			refreshView.onPullUpRefreshComplete();
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject json = new JSONObject(bundle.getString("data"));
					// ResultNo "00000000" leads to bindData; any other code is shown in a dialog
					// together with ResultRemark.
					if ("00000000".equals(json.getString("ResultNo"))) {
						bindData(json);
					} else {
						DialogUtil.showMessage(OrderRecordActivity.this, json.getString("ResultNo"), json.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				DialogUtil.showToast(OrderRecordActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_record);
		init();
		loadPage();
	}

	private void init() {
		readOrderType();
		initViews();
	}

	private void readOrderType() {
		Intent intent = getIntent();
		// Defaults to 0, the order list, when the extra is absent.
		orderType = intent.getIntExtra("type", 0);
	}

	private void initViews() {
		// Only type 1 changes the title; other non-zero types still use the apply-list endpoint
		// but keep the layout's title.
		if (orderType == 1) {
			((TextView) findViewById(R.id.tv_title)).setText("竞价记录");
		}
		noOrderLayout = (LinearLayout) findViewById(R.id.ll_no_order);
		refreshView = (PullToRefreshListView) this.findViewById(R.id.ptrsview);
		refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (loading)
					return;
				refreshing = true;
				OrderRecordActivity.this.refreshView.setPullLoadEnabled(true);
				new RefreshTask().execute();
				loading = true;
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (loading)
					return;
				refreshing = false;
				new RefreshTask().execute();
				loading = true;
			}

		});
		refreshView.setPullLoadEnabled(false);
		refreshView.setScrollLoadEnabled(true);
		listView = refreshView.getRefreshableView();

	}

	/**
	 * Resetting pageCount to 1 lets page one pass the bound check in loadPage. refreshing stays
	 * true until a pull-up, so bindData clears the list before adding the new page.
	 */
	public void reload() {
		pageIndex = 1;
		refreshing = true;
		pageCount = 1;
		loadPage();
	}

	/**
	 * Sends a request only while pageIndex is within pageCount. For example, with pageCount 3 the
	 * fourth call sends nothing; it shows a toast and tells the list there is no more data.
	 */
	private void loadPage() {
		if (pageIndex <= pageCount) {
			try {
				JSONObject json = new JSONObject();
				json.put("MemberID", PrefsStore.getInstance(OrderRecordActivity.this).getMemberId());
				json.put("Token", PrefsStore.getInstance(OrderRecordActivity.this).getToken());
				json.put("PageIndex", pageIndex);
				json.put("PageSize", pageSize);

				// Type 0 asks GetWSHSerOrderList and any other type asks GetWSHEntrustApplyList;
				// the reply returns through handler.
				new Thread(new RequestTask(handler, json, orderType == 0 ? "GetWSHSerOrderList" : "GetWSHEntrustApplyList")).start();
				loading = true;
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtil.showToast(OrderRecordActivity.this, "请求数据过程有异常");
			}
		} else if (pageIndex > pageCount) {
			DialogUtil.showToast(OrderRecordActivity.this, "已经到底啦");
			loading = false;
			refreshView.setHasMoreData(false);
		}
	}

	/** 异步任务 */
	private class RefreshTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return fetch(params);
		}

		@Override
		protected void onPostExecute(String[] result) {
			finishLoad(result);
		}

		/**
		 * Yields null, so the task does no background work and only runs finishLoad on the main
		 * thread after it completes.
		 */
		protected String[] fetch(Void... params) {
			return null;
		}

		/**
		 * Chooses between a full reload from page one and fetching the next page, using the flag
		 * set by whichever pull started the task.
		 */
		protected void finishLoad(String[] result) {
			if (refreshing) {
				reload();
			} else {
				loadPage();
			}
			super.onPostExecute(result);
		}
	}

	protected void bindData(JSONObject json) throws JSONException {
		// Total is the item count across all pages. With pageSize 20, Total 45 gives 45 / 20 + 1 =
		// 3 pages and Total 40 gives exactly 2. A Total of 0 leaves pageCount as it was.
		total = json.getInt("Total");
		if (total > 0) {
			if (total % pageSize > 0) {
				pageCount = total / pageSize + 1;
			} else {
				pageCount = total / pageSize;
			}
		}
		if (orderType == 0) {
			if (total != 0) {
				noOrderLayout.setVisibility(View.GONE);
				if (!refreshView.isShown()) {
					refreshView.setVisibility(View.VISIBLE);
				}
				// The list and its adapter are created on the first non-empty reply. Later
				// refreshes clear and reuse the same list, so the adapter keeps its reference.
				if (orders == null) {
					orders = new ArrayList<Post>();
					if (orderAdapter == null) {
						orderAdapter = new OrderRecordAdapter(OrderRecordActivity.this, orders);
						listView.setAdapter(orderAdapter);
					}
				} else if (refreshing) {
					orders.clear();
				}
				JSONArray array = json.getJSONArray("Data");
				Logger.logInfo("OrderRecordActivity", array.toString());
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					Post post = new Post();
					post.setId(obj.getLong("SerOrderID"));
					post.setOrderNo(obj.getString("SerOrderNo"));
					post.setProductId(obj.getLong("ProductId"));
					post.setTitle(obj.getString("ProTitle"));
					post.setPrice(obj.getDouble("Price"));
					post.setType(obj.getInt("Type"));
					post.setStatus(obj.getInt("Status"));
					post.setCreateTime(obj.getString("CreateTime"));
					post.setFullName(obj.getString("FullName"));
					post.setStatusText(obj.getString("StatusToString"));
					orders.add(post);
					// pageIndex advances once per non-empty page, on its last element. An empty
					// Data array leaves it unchanged, so the same page is requested again.
					if (i == array.length() - 1)
						pageIndex++;
				}
				orderAdapter.notifyDataSetChanged();
				// The listener is replaced on each bind. It opens OrderActivity for the clicked
				// order with request code 1, and the result is handled in onActivityResult.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Post post = orders.get(position);
						Intent intent = new Intent(OrderRecordActivity.this, OrderActivity.class);
						intent.putExtra("orderid", post.getId());
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					}
				});
			} else if (pageIndex == 1) {
				noOrderLayout.setVisibility(View.VISIBLE);
				DialogUtil.showToast(OrderRecordActivity.this, "对不起，您还没有订单");
			}
		} else {
			if (total != 0) {
				noOrderLayout.setVisibility(View.GONE);
				if (!refreshView.isShown()) {
					refreshView.setVisibility(View.VISIBLE);
				}
				if (records == null) {
					records = new ArrayList<Category>();
					if (recordAdapter == null) {
						recordAdapter = new ApplyRecordAdapter(OrderRecordActivity.this, records);
						listView.setAdapter(recordAdapter);
					}
				} else if (refreshing) {
					refreshing = true;
					records.clear();
				}
				JSONArray array = json.getJSONArray("Data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					Category category = new Category();
					category.setId(obj.getLong("ApplyId"));
					category.setTitle(obj.getString("Title"));
					category.setApplyTime(DateUtil.formatIsoDate(obj.getString("ApplyTime"), 1));
					category.setStatus(obj.getInt("Status"));
					records.add(category);
					if (i == array.length() - 1)
						pageIndex++;
				}
				recordAdapter.notifyDataSetChanged();
				// Apply records open RecordActivity without waiting for a result, unlike orders.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(OrderRecordActivity.this, RecordActivity.class);
						intent.putExtra("recordid", records.get(position).getId());
						startActivity(intent);
						overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					}
				});
			} else if (pageIndex == 1) {
				noOrderLayout.setVisibility(View.VISIBLE);
				DialogUtil.showToast(OrderRecordActivity.this, "对不起，您还没有竞价记录");
			}
		}
	}

	public void exit(View v) {
		finish();
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}

	/**
	 * An intent carrying isCancel true reloads whatever the result code. Otherwise, result codes
	 * 8, 9, 11, 12 and 13 each show their string resource as a toast and reload, and any other
	 * code leaves the list as it is. The request code is not checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (intent != null && intent.getBooleanExtra("isCancel", false)) {
			this.reload();
		} else {
			if (resultCode == 8) {
				DialogUtil.showToast(OrderRecordActivity.this, this.getString(R.string.upload_taskbill_success));
				this.reload();
			} else if (resultCode == 9) {
				DialogUtil.showToast(OrderRecordActivity.this, this.getString(R.string.upload_key_success));
				this.reload();
			} else if (resultCode == 11) {
				DialogUtil.showToast(OrderRecordActivity.this, this.getString(R.string.buyer_remind));
				this.reload();
			} else if (resultCode == 12) {
				DialogUtil.showToast(OrderRecordActivity.this, this.getString(R.string.working_remind));
				this.reload();
			} else if (resultCode == 13) {
				DialogUtil.showToast(OrderRecordActivity.this, this.getString(R.string.apply_check));
				this.reload();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exit(null);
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
