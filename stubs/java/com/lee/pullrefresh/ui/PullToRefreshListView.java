/* 代替下拉刷新库 com.lee.pullrefresh.ui 的 PullToRefreshListView：该库无法获取，这里是按调用方写的简版 */
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/** 可下拉刷新的 ListView；开启滚动加载时，列表停在最底部且还有数据就触发 onPullUpToRefresh */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	private ListView listView;
	private TextView footerView;
	private boolean scrollLoadEnabled;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		footerView.setPadding(0, pad, 0, pad);
		listView.setOnScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		listView = new ListView(context);
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		return listView.getChildCount() == 0
				|| (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		return listView.getCount() == 0 || listView.getLastVisiblePosition() >= listView.getCount() - 1;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		if (enabled == scrollLoadEnabled) {
			return;
		}
		scrollLoadEnabled = enabled;
		if (enabled) {
			listView.addFooterView(footerView, null, false);
			onLoadStateChanged();
		} else {
			listView.removeFooterView(footerView);
		}
	}

	@Override
	protected void onLoadStateChanged() {
		footerView.setText(refreshingUp ? "正在加载..." : hasMoreData ? "上拉加载更多" : "没有更多数据了");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollLoadEnabled && scrollState == SCROLL_STATE_IDLE && isReadyForPullUp()) {
			startPullUp();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
