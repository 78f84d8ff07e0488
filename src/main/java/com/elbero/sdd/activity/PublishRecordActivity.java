/*
 * Lists the member's published entrusts page by page, with pull-down refresh and pull-up loading.
 * requestRecords sends a paged GetCheckEntrustList request on a worker thread through RequestTask,
 * and the reply comes back in the handler. On success, showRecords sets the page count, fills or
 * resets the shared records list and advances pageIndex. The loading flag, isRefresh and pageIndex
 * are shared by the pull listener, LoadTask and the handler, so a pull is ignored while a request
 * is outstanding. Tapping a row opens the detail screen, and certain results from it reload the
 * list from page 1.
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

import com.avos.avoscloud.AVAnalytics;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.OrderPublishAdapter;
import com.elbero.sdd.model.Spec;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 委托发布记录界面
 *
 */
public class PublishRecordActivity extends MyActivity {

    private ListView listView;

    /**
     * Backing list for the adapter; it is created on the first non-empty reply and afterwards only
     * cleared or appended to, so the adapter keeps the same list.
     */
    List<Spec> records;
    OrderPublishAdapter adapter;
    private PullToRefreshListView refreshView;
    /**
     * True while a load is outstanding; it is set when a request or LoadTask starts and cleared by
     * the handler or when the last page has been passed.
     */
    private boolean loading;

    private LinearLayout emptyLayout;

    /**
     * Decides whether the next load restarts at page 1 (pull down) or appends the next page (pull
     * up).
     */
    private boolean isRefresh = true;
    /**
     * 1-based page to request next; showRecords advances it after a page is appended.
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    /**
     * Starts at 1 so the first request is allowed before the server total is known.
     */
    private int totalPages = 1;
    private int total = 0;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // Every reply, good or bad, ends the load: the flag is cleared, pull-up loading is
            // turned off and both pull indicators are stopped.
            loading = false;
            refreshView.setPullLoadEnabled(false);
            refreshView.onPullDownRefreshComplete();
            refreshView.onPullUpRefreshComplete();
            Bundle data = m.getData();
            if (m.what == 1) {
                try {
                    JSONObject jo = new JSONObject(data.getString("data"));
                    // Only this exact result code counts as success; otherwise the server's code
                    // and remark are shown in a dialog.
                    if ("00000000".equals(jo.getString("ResultNo"))) {
                        showRecords(jo);
                    } else {
                        DialogUtil.showMessage(PublishRecordActivity.this, jo.getString("ResultNo"), jo.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed closes the screen.
                    finish();
                }
            } else {
                DialogUtil.showToast(PublishRecordActivity.this, "网络不太好哦，请检查~");
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_record);
        initViews();
        requestRecords();
    }

    private void initViews() {
        initPlaceholder();
        initListView();
    }

    private void initPlaceholder() {

    }

    private void initListView() {
        emptyLayout = (LinearLayout) findViewById(R.id.ll_no_order);
        refreshView = (PullToRefreshListView) findViewById(R.id.ptrsview);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshBase) {
                if (!loading) {
                    isRefresh = true;
                    // Pull-up loading is turned on again for a refresh; the handler turns it off
                    // after each reply.
                    refreshView.setPullLoadEnabled(true);
                    new LoadTask().execute();
                    loading = true;
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshBase) {
                if (!loading) {
                    isRefresh = false;
                    new LoadTask().execute();
                    loading = true;
                }
            }
        });
        refreshView.setPullLoadEnabled(false);
        refreshView.setScrollLoadEnabled(true);
        listView = refreshView.getRefreshableView();
    }

    public void reloadRecords() {
        pageIndex = 1;
        isRefresh = true;
        totalPages = 1;
        requestRecords();
    }

    /**
     * Does no background work; it only runs the reload or next-page request on the main thread
     * once the pull gesture has started.
     */
    private class LoadTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            return null;
        }


        @Override
        protected void onPostExecute(String[] rs) {
            if (isRefresh) {
                reloadRecords();
            } else {
                requestRecords();
            }

            super.onPostExecute(rs);
        }

    }

    private void requestRecords() {
        // Requests only while pageIndex is within the known page count. For example, a total of 45
        // with pageSize 20 gives 3 pages, so asking for page 4 shows the end toast instead.
        if (pageIndex <= totalPages) {
            try {
                JSONObject data = new JSONObject();
                data.put("MemberID", PrefsStore.getInstance(this).getMemberId());
                data.put("Token", PrefsStore.getInstance(this).getToken());
                data.put("PageIndex", pageIndex);
                data.put("PageSize", pageSize);
                new Thread(new RequestTask(handler, data, "GetCheckEntrustList")).start();
                loading = true;
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtil.showToast(this, "请求数据过程有异常");
            }
        } else if (pageIndex > totalPages) {
            DialogUtil.showToast(this, "已经到底啦");
            loading = false;
            refreshView.setHasMoreData(false);
        }
    }

    protected void showRecords(JSONObject jo) throws JSONException {
        total = jo.getInt("Total");
        if (total > 0) {
            // Rounds the page count up: 45 records give 45/20 = 2, plus 1 for the remainder, so 3
            // pages; 40 records give exactly 2. A total of 0 leaves totalPages unchanged.
            if (total % pageSize > 0) {
                totalPages = total / pageSize + 1;
            } else {
                totalPages = total / pageSize;
            }
        }

        if (total != 0) {
            emptyLayout.setVisibility(View.GONE);
            if (!refreshView.isShown()) {
                refreshView.setVisibility(View.VISIBLE);
            }
            // On the first data the list is created and the adapter attached once. Later, a
            // refresh clears the list so page 1 replaces the old rows, while pull-up appends to
            // it.
            if (records == null) {
                records = new ArrayList<Spec>();
                if (adapter == null) {
                    adapter = new OrderPublishAdapter(this, records);
                    listView.setAdapter(adapter);
                }
            } else if (isRefresh) {
                records.clear();
            }

            JSONArray ja = jo.getJSONArray("Data");
            Logger.logInfo("PublishRecordActivity", ja.toString());
            for (int i = 0; i < ja.length(); i++) {
                JSONObject item = (JSONObject) ja.get(i);
                Spec record = new Spec();
                record.setAudit(item.getInt("Audit"));
                record.setEntrustId(item.getInt("EntrustId"));
                record.setExpirationTime(DateUtil.formatIsoDate(item.getString("ExpirationTime"), 1));
                record.setPrice(item.getDouble("Price"));
                record.setStatus(item.getInt("Status"));
                record.setTitle(item.getString("Title"));
                record.setType(item.getInt("Type"));
                records.add(record);
                // pageIndex advances once per page, after its last item; an empty Data array
                // leaves it unchanged.
                if (i == ja.length() - 1) {
                    pageIndex++;
                }
            }
            adapter.notifyDataSetChanged();
            // The listener reads from records at click time, so the position always maps into the
            // current list.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(PublishRecordActivity.this, PublishDetailActivity.class);
                    // The id is sent as a long under "entrustid"; request code 1 brings the detail
                    // screen's result back to onActivityResult.
                    intent.putExtra("entrustid", (long) records.get(position).getEntrustId());
                    startActivityForResult(intent, 1);
                }
            });
        } else { // no records
            // The empty placeholder and toast appear only for page 1; a total of 0 on a later page
            // leaves the current list as it is.
            if (pageIndex == 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                DialogUtil.showToast(this, "对不起，您还没有发布委托");
            }

        }
    }

    public void exit(View v) {
        finish();
        overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel flag from the detail screen, or result code 8 or 9 with its success toast, each
        // reload the list from page 1.
        if (data != null && data.getBooleanExtra("isCancel", false)) {
            reloadRecords();
        } else if (resultCode == 8) {
            DialogUtil.showToast(this, getString(R.string.upload_taskbill_success));
            reloadRecords();
        } else if (resultCode == 9) {
            DialogUtil.showToast(this, getString(R.string.upload_key_success));
            reloadRecords();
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
