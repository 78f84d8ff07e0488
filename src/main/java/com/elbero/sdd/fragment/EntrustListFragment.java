/*
 * Shows a paged list of entrusts for the stored service area, loaded from the server method
 * GetWSHEntrustList, with pull-down refresh and pull-up paging. A pull gesture sets refreshing and
 * runs a LoadTask, whose onPostExecute calls resetAndLoad or loadEntrusts. loadEntrusts starts a
 * RequestTask thread, and requestHandler passes a successful reply to showEntrusts, which fills
 * the shared list and advances pageIndex. The loading flag makes both pull listeners ignore new
 * gestures until requestHandler gets a reply. The first load waits until lazyLoad sees the
 * activity created and the fragment visible, and it runs only once.
 */
package com.elbero.sdd.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.elbero.sdd.MyApplication;
import com.elbero.sdd.R;
import com.elbero.sdd.activity.EntrustApplyActivity;
import com.elbero.sdd.activity.EntrustContestActivity;
import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.adapter.EntrustAdapter;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.model.Product;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.NetworkUtil;
import com.elbero.sdd.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class EntrustListFragment extends LazyFragment{
	
	private LinearLayout errorLayout;
    private ListView listView;
    private List<Product> entrusts;
    private PullToRefreshListView refreshListView;
    private EntrustAdapter adapter;
    private TextView areaText;
    private Context context;
    private String areaPath;
    /**
     * True from the moment a pull starts a LoadTask or a request is sent until requestHandler gets
     * any reply; both pull listeners do nothing while it is set.
     */
    private boolean loading;
    /**
     * One-based number of the next page to request. showEntrusts raises it by one after adding the
     * last item of a non-empty page, and resetAndLoad puts it back to 1.
     */
    private int pageIndex = 1;
    /**
     * Picks what happens next: true makes LoadTask reload from page 1 and makes showEntrusts clear
     * the list before adding; false appends the next page.
     */
    private boolean refreshing = true;
    private int pageSize = 20;
	/**
	 * Page count from the last reply whose Total was above 0; loadEntrusts stops sending once
	 * pageIndex passes it. It starts at 1 so that page 1 passes the check.
	 */
	private int totalPages = 1;
	
	/**
	 * Set by lazyLoad so its first load runs only once per fragment instance.
	 */
	private boolean requested;
    /**
     * Set in onActivityCreated, which runs after onCreateView has built the views that a load
     * writes to.
     */
    private boolean dataReady;
    
    public EntrustListFragment() {
    	areaPath = PrefsStore.getInstance(context).getAreaPath();
    }

    /**
     * Keeps the given context for requests, dialogs and prefs; refreshAreaAndLoad reads the area
     * path again later.
     */
    public EntrustListFragment(Context context) {
        this.context = context;
        areaPath = PrefsStore.getInstance(this.context).getAreaPath();
    }

    /**
     * Marks the fragment ready and tries the lazy first load, which also needs the fragment to be
     * visible.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dataReady = true;
        lazyLoad();
    }
    
    /**
     * The background step returns null and does no work; the task only brings finishLoad onto the
     * UI thread, where refreshing chooses a reload from page 1 or the next page.
     */
    private class LoadTask extends AsyncTask <Void, Void, String[]>{
		@Override
		protected String[] doInBackground(Void... params) {
			return doLoad(params);
		}

		@Override
		protected void onPostExecute(String[] results) {
		    finishLoad(results);
		    super.onPostExecute(results);
		}
		
		protected String[] doLoad(Void... params) {
			return null;
		}

		protected void finishLoad(String[] results) {
			if (refreshing) {
				resetAndLoad();
			} else {
				loadEntrusts();
			}
		}
	}
	
    /**
     * Sends the request for the current pageIndex, or shows why it can't. With no area path it
     * shows the not-found page, whose retry button calls back here with the same pageIndex.
     */
    private void loadEntrusts(){
    	if(isAreaMissing()){
    		loading = false;
    		refreshListView.onPullDownRefreshComplete();
            refreshListView.onPullUpRefreshComplete();
            if(!errorLayout.isShown()){
    			refreshListView.setVisibility(View.GONE);
    			errorLayout.setVisibility(View.VISIBLE);
    		}
    		Button retryBtn = (Button) errorLayout.findViewById(R.id.btn_refresh);
    		retryBtn.setOnClickListener( new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				loading = false;
					loadEntrusts();
    			}
    		} );
    		TextView textView = (TextView) errorLayout.findViewById(R.id.tv_errorpromption);
    		textView.setText(getString(R.string.notfoundcontent_push));
    	} else {
    		// No request goes out: both pull indicators are completed. On page 1 this shows the
    		// network error view. Past the last page it stops further pull-up loading.
    		if(!NetworkUtil.isNetworkAvailable(context) || pageIndex > totalPages){
        		loading = false;
        		refreshListView.onPullDownRefreshComplete();
        		refreshListView.onPullUpRefreshComplete();
        		// pageIndex 1 only gets here with no network, because totalPages never drops below
        		// 1.
        		if(pageIndex == 1){
        			if(!errorLayout.isShown()){
            			refreshListView.setVisibility(View.GONE);
            			errorLayout.setVisibility(View.VISIBLE);
            		}
            		Button retryBtn = (Button) errorLayout.findViewById(R.id.btn_refresh);
            		retryBtn.setOnClickListener( new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				loading = false;
        					loadEntrusts();
            			}
            		} );
            		TextView textView = (TextView) errorLayout.findViewById(R.id.tv_errorpromption);
            		textView.setText(getString(R.string.nouserful_network));
        		}else if(pageIndex > totalPages ){
        			// Reached only past page 1: with Total 45 and pageSize 20, totalPages is 3, so
        			// after page 3 pageIndex is 4 and the list is told there are no more pages.
        			refreshListView.setHasMoreData(false);
        		}
        		return;
        	}
    		try {
    	        // Request body: page number and size, the area query from putQuery, and the stored
    	        // token.
    	        JSONObject json = new JSONObject();
    			json.put("PageIndex", pageIndex);
    			json.put("PageSize", pageSize);
    			putQuery(json);
    			json.put("Token", PrefsStore.getInstance(MyApplication.getInstance()).getToken());
    			// The request runs on its own thread and reports back through requestHandler;
    			// loading stays true until then.
    			new Thread(new RequestTask(requestHandler, json, "GetWSHEntrustList")).start();
    			loading = true;
    		} catch (Exception e) {
    			e.printStackTrace();
    			DialogUtil.showToast(context, "请求数据过程中有异常" );
    		}
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.layout_error);
        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.ptrsview);
        // Both gestures go through a LoadTask and are ignored while loading is set; pull-down
        // reloads from page 1, pull-up asks for the next page.
        refreshListView.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(!loading){
					refreshing = true;
					new LoadTask().execute();
					loading = true;
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(!loading){
					refreshing = false;
					new LoadTask().execute();
					loading = true;
				}
			}
		} );
        refreshListView.setPullLoadEnabled(true);
        listView = refreshListView.getRefreshableView();
        areaText = (TextView) rootView.findViewById(R.id.tv_area);
        // Shows the stored service area and, if one is set, starts loading page 1 right away.
        refreshAreaAndLoad();
        return rootView;
    }

	/**
	 * Starts over from page 1; showEntrusts sees refreshing and clears the list before adding the
	 * reply.
	 */
	public void resetAndLoad() {
		pageIndex = 1;
		refreshing = true;
		loadEntrusts();
	}

	/**
	 * Handles each RequestTask reply: what 1 carries the response JSON under data, and anything
	 * else is shown as a network problem. Loading and both pull indicators are reset first,
	 * whatever the outcome.
	 */
	private Handler requestHandler = new Handler(){
    	public void handleMessage(Message msg)
		{
    		loading = false;
    		refreshListView.onPullDownRefreshComplete();
            refreshListView.onPullUpRefreshComplete();
			Bundle bundle = msg.getData();
			if(msg.what == 1){
				try {
					JSONObject json = new JSONObject( bundle.getString("data"));
					// Only ResultNo 00000000 counts as success; any other code is shown with its
					// ResultRemark.
					if("00000000".equals(json.getString("ResultNo"))){
						showEntrusts(json);
					} else {
						DialogUtil.showMessage(context, json.getString("ResultNo"), json.getString("ResultRemark"));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					DialogUtil.showToast(context, "请求数据过程中有异常");
				}
			} else {
				DialogUtil.showToast( context, "网络不太好哦，请检查~" );
			}
		}
    };
	
	/**
	 * Turns a successful reply into list items: derives totalPages from Total, shows the empty
	 * view when Total is 0 on page 1, then appends or replaces items and sets the item click
	 * handler.
	 */
	protected void showEntrusts(JSONObject json) throws JSONException {
		int total = json.getInt("Total");
		if(total > 0){
			// Rounds up: Total 45 with pageSize 20 gives 45 / 20 + 1 = 3 pages, and Total 40 gives
			// 2. A Total of 0 leaves totalPages as it was.
			if( total % pageSize > 0){
				totalPages = total / pageSize + 1;
			}else{
				totalPages = total / pageSize;
			}
		}
		// A Total of 0 past page 1 changes nothing on screen and keeps pageIndex.
		if( total == 0 ){
			if(pageIndex == 1){
				if(!errorLayout.isShown()){
        			refreshListView.setVisibility(View.GONE);
        			errorLayout.setVisibility(View.VISIBLE);
        		}
        		Button retryBtn = (Button) errorLayout.findViewById(R.id.btn_refresh);
        		retryBtn.setOnClickListener( new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				loading = false;
    					loadEntrusts();
        			}
        		} );
        		TextView textView = (TextView) errorLayout.findViewById(R.id.tv_errorpromption);
        		textView.setText(getString(R.string.notfoundcontent_push));
			}
    		return;
		}
		// A non-empty reply swaps the error view back for the list.
		if(!refreshListView.isShown()){
			refreshListView.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
		}
		// The adapter is built once around this same list. Later pages are added to it, and a
		// refresh clears it instead of replacing it, and counts pages from 1 again (two refreshes
		// may be under way at once: the first visible load and the engineer info's reload).
		if (entrusts == null) {
			entrusts = new ArrayList<Product>();
			if(adapter == null){
				adapter = new EntrustAdapter( context, entrusts );
				listView.setAdapter(adapter);
			}
		} else if (refreshing) {
			entrusts.clear();
			pageIndex = 1;
		}
		JSONArray jsonArray = json.getJSONArray("Data");
		Logger.logInfo("push: entrusts: ", jsonArray.toString());
		// pageIndex moves on once, after the last item; an empty Data array leaves it on the same
		// page, so the next pull asks for that page again.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonOb = (JSONObject) jsonArray.get(i);
			Product product = new Product();
			product.setId(jsonOb.getLong("EntrustId"));
			product.setTitle(jsonOb.getString("Title"));
			product.setExpirationTime(jsonOb.getString("ExpirationTime"));
			product.setType(jsonOb.getInt("Type"));
			product.setApplyCount(jsonOb.getInt("Apply"));
			// Price is read only for type 0 items; for other types the reply needs no Price field.
			if (product.getType() == 0 ) {
    			product.setPrice(jsonOb.getDouble("Price"));
    		}
			entrusts.add(product);
			if( i == jsonArray.length() - 1 ){
				pageIndex ++;
			}
			
		}
		adapter.notifyDataSetChanged();
		// The listener is set again on each reply and reads entrusts at click time. Type 0 opens
		// EntrustApplyActivity and any other type EntrustContestActivity, both with the entrust
		// id.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
				Product product = entrusts.get(position);
				Intent intent = null;
				if(product.getType() == 0){
					intent = new Intent(context, EntrustApplyActivity.class);
				}else{
					intent = new Intent(context, EntrustContestActivity.class);
				}
				intent.putExtra("entrustid", product.getId());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			}
		} );
		// Runs after each reply with a Total above 0.
		MainActivity.instance.setUnreadMsgVisibility(View.GONE);
	}

	/**
	 * Rereads the area path and service area text from PrefsStore. Only a non-empty service area
	 * text starts a reload; otherwise the label asks the user to complete their profile and
	 * nothing is requested. The two values are stored separately, so loadEntrusts still checks the
	 * path itself.
	 */
	public void refreshAreaAndLoad() {
		areaPath = PrefsStore.getInstance(context).getAreaPath();
		String areaText = PrefsStore.getInstance(context).getServiceArea();
		if (!areaText.isEmpty()) {
			this.areaText.setText(areaText);
			resetAndLoad();
		}else{
			this.areaText.setText("请先完善个人信息");
		}
	}

	// 以下三处由首页(HomeFragment)改写：布局、是否缺少服务区域、查询条件
	protected int getLayoutId() {
		return R.layout.push;
	}

	/**
	 * Checked before each request; an empty path shows the not-found page instead of sending.
	 */
	protected boolean isAreaMissing() {
		return areaPath.isEmpty();
	}

	protected void putQuery(JSONObject json) throws JSONException {
		json.put("AreaPath", areaPath);
	}

	@Override
	protected void lazyLoad() {
		if (dataReady && visible && !requested) {
			requested = true;
			MainActivity.instance.loadEngineerInfo();
			resetAndLoad();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The no-argument constructor leaves context unset; the hosting activity fills it here for
		// later requests and dialogs.
		if(context == null) {
			context = getActivity();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onFragmentStart in onResume under the same page name.
		AVAnalytics.onFragmentEnd("push-fragment");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AVAnalytics.onFragmentStart("push-fragment");
	}
}
