/*
 * Shows the user's system messages as a paged list, loaded pageSize at a time from
 * GetAppsysmessagesList. Pulling down reloads from page 1 and replaces the list, while pulling up
 * or scrolling to the end fetches the next page and appends it. pageIndex, pageCount, isRefresh
 * and loading are shared between the pull listener, requestPage and the reply handler, and loading
 * blocks a second request until a reply arrives. Tapping a message opens SystemInfoDetailActivity,
 * and a long press shows that row's delete button.
 */
package com.elbero.sdd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.avos.avoscloud.AVAnalytics;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.SystemInfoAdapter;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.model.SystemMessage;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoActivity extends MyActivity {

	private ListView listView;
	private PullToRefreshListView pullListView;
	private List<SystemMessage> items;
    private SystemInfoAdapter adapter;
	
	/**
	 * Next page to ask for. It moves forward only after a reply that holds at least one item.
	 */
	private int pageIndex=1;
	private int pageSize=20;
	/**
	 * Starts at 1 so that the first request is always sent. It is then set from the Total in each
	 * reply.
	 */
	private int pageCount=1;
	/**
	 * True while a request is pending. The pull listener ignores gestures while it is set.
	 */
	private boolean loading;
	/**
	 * Tells showMessages whether to clear the list before adding, which is true for a pull-down
	 * and false for a next-page load.
	 */
	private boolean isRefresh=true;
	private LinearLayout emptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_info);
		initViews();
		requestPage();
	}
	
	private void initViews() {
		bindViews();
		initPlaceholder();
	}
	
	private void initPlaceholder(){
		
	}
	
	private void bindViews(){
		emptyView=(LinearLayout) findViewById(R.id.ll_no_message);
		pullListView=(PullToRefreshListView) findViewById(R.id.plv_info);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(!loading){
					isRefresh=true;
					// RefreshTask does no background work. Its onPostExecute simply starts the
					// request on the main thread.
					new RefreshTask().execute();
					loading=true;
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(!loading){
					isRefresh=false;
					new RefreshTask().execute();
					loading=true;
				}
			}
		});
		// Loading more is triggered by scrolling to the end rather than by a pull-up gesture.
		pullListView.setPullLoadEnabled(false);
		pullListView.setScrollLoadEnabled(true);
		listView=pullListView.getRefreshableView();
	}
	
	/**
	 * Goes back to page 1 and marks the load as a refresh, so the reply replaces the items already
	 * shown.
	 */
	public void reload() {
		pageIndex=1;
		isRefresh=true;
		requestPage();
	}
	
	private class RefreshTask extends AsyncTask<Void, Void, String[]>{
		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}
		@Override
		protected void onPostExecute(String[] results) {
			if(isRefresh)
				reload();
			else
				requestPage();
			super.onPostExecute(results);
		}
	}
	
	private void requestPage(){
		// Once pageIndex passes pageCount, no request is sent, and the list is told it has no more
		// data.
		if(pageIndex<=pageCount){
			try {
				JSONObject params=new JSONObject();
				params.put("Token",PrefsStore.getInstance(this).getToken());
				params.put("PageIndex", pageIndex);
				params.put("PageSize",pageSize);
				RequestTask task=new RequestTask(handler, params, "GetAppsysmessagesList");
				(new Thread(task)).start();
				loading=true;
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtil.showToast(this, "请求数据过程有异常");
			}
		}else if(pageIndex>pageCount){
			DialogUtil.showToast(this, "已经到底啦");
			loading=false;
			pullListView.setHasMoreData(false);
		}
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			// The loading flag and both pull indicators are reset before the reply is read, so a
			// failed or invalid reply does not leave the list stuck loading.
			loading=false;
			pullListView.onPullDownRefreshComplete();
			pullListView.onPullUpRefreshComplete();
			Bundle data=msg.getData();
			if(msg.what==1){
				try {
					JSONObject result=new JSONObject(data.getString("data"));
					if("00000000".equals(result.getString("ResultNo"))){
						showMessages(result);
					}else
						DialogUtil.showMessage(SystemInfoActivity.this,
								result.getString("ResultNo"),
								result.getString("ResultRemark"));
				} catch (Exception e) {
					e.printStackTrace();
					// A reply that cannot be parsed closes the screen.
					SystemInfoActivity.this.finish();
				}
			}else
				DialogUtil.showToast(SystemInfoActivity.this, "网络不太好哦，请检查~");
		};
	};
	
	protected void showMessages(JSONObject result)throws JSONException {
		// pageCount is the ceiling of total / pageSize. For example, total 45 with size 20 gives 2
		// + 1 = 3, while total 40 gives 2. A total of 0 leaves pageCount unchanged.
		int total=result.getInt("Total");
		if(total>0){
			if(total%pageSize>0)
				pageCount=total/pageSize+1;
			else
				pageCount=total/pageSize;
		}
		if(total!=0){
			emptyView.setVisibility(View.GONE);
			if(!pullListView.isShown())
				pullListView.setVisibility(View.VISIBLE);
			// The list and adapter are created on the first reply with data. Clearing for a
			// refresh only applies to a list that already exists.
			if(items==null){
				items=new ArrayList<SystemMessage>();
				if(adapter==null){
					adapter=new SystemInfoAdapter(this, items);
					listView.setAdapter(adapter);
				}
			}else if(isRefresh){
				items.clear();
			}
			JSONArray jsonArray=result.getJSONArray("Data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject=(JSONObject) jsonArray.get(i);
				SystemMessage item=new SystemMessage();
				item.setId(jsonObject.getLong("ID"));
				item.setTitle(jsonObject.getString("Title"));
				item.setTime(DateUtil.formatIsoDate(jsonObject.getString("AddTime"),1));
				item.setRead(jsonObject.getBoolean("IsRead"));
				item.setContent(jsonObject.getString("ContentText"));
				item.setType(jsonObject.getInt("Type"));
				items.add(item);
				// The page counter is advanced once per non-empty page, after its last item has
				// been added.
				if(i==jsonArray.length()-1)
					pageIndex++;
			}
			adapter.notifyDataSetChanged();
			//设置监听事件
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					SystemMessage item = items.get(position);
					item.getType();
					Intent intent=new Intent(SystemInfoActivity.this,SystemInfoDetailActivity.class);
					intent.putExtra("systeminfoid",item.getId());
					startActivity(intent);
					overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					
					// The row is marked read locally, so it redraws without fetching the list
					// again.
					if(!item.isRead()){
						item.setRead(true);
						adapter.notifyDataSetChanged();
					}
				}
			});
			//添加删除事件
		    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					Button delBtn = (Button) view.findViewById(R.id.btn_del);
					delBtn.setVisibility(View.VISIBLE);
					return true;
				}
		    });
		}else{
			emptyView.setVisibility(View.VISIBLE);
			DialogUtil.showToast(this, "对不起，没有系统消息");
		}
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
