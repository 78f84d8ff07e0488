/* 代替下拉刷新库 com.lee.pullrefresh.ui 的 PullToRefreshBase：该库无法获取，这里是按调用方写的简版 */
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 上面一行提示文字，下面是可刷新的视图 T。在顶部往下拉过 threshold 松手触发 onPullDownToRefresh；
 * 开启上拉加载时在底部往上拉过 threshold 松手触发 onPullUpToRefresh。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final TextView headerView;
	private final T refreshableView;
	private final int threshold;
	private OnRefreshListener<T> refreshListener;
	private boolean pullLoadEnabled;
	boolean hasMoreData = true;
	private boolean pullingDown;
	private boolean refreshingDown;
	boolean refreshingUp;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setVisibility(GONE);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** 建出被刷新的视图 */
	protected abstract T createRefreshableView(Context context);

	/** 内容已在顶部，可以下拉 */
	protected abstract boolean isReadyForPullDown();

	/** 内容已在底部，可以上拉 */
	protected abstract boolean isReadyForPullUp();

	/** 上拉加载的状态变了（开始、结束、没有更多），子类更新底部提示 */
	protected void onLoadStateChanged() {
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public void setPullLoadEnabled(boolean enabled) {
		pullLoadEnabled = enabled;
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
		onLoadStateChanged();
	}

	public void onPullDownRefreshComplete() {
		refreshingDown = false;
		headerView.setVisibility(GONE);
	}

	public void onPullUpRefreshComplete() {
		refreshingUp = false;
		onLoadStateChanged();
	}

	private void startPullDown() {
		refreshingDown = true;
		// 从头重新加载，又可能有更多数据了
		hasMoreData = true;
		headerView.setPadding(0, 0, 0, 0);
		headerView.setText("正在刷新...");
		onLoadStateChanged();
		if (refreshListener != null) {
			refreshListener.onPullDownToRefresh(this);
		}
	}

	/** 到底部时开始加载下一页；正在刷新、正在加载或没有更多数据时不做 */
	protected void startPullUp() {
		if (refreshingDown || refreshingUp || !hasMoreData) {
			return;
		}
		refreshingUp = true;
		onLoadStateChanged();
		if (refreshListener != null) {
			refreshListener.onPullUpToRefresh(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pullingDown = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshingDown && dy > 0 && (pullingDown || isReadyForPullDown())) {
				pullingDown = true;
				headerView.setVisibility(VISIBLE);
				headerView.setPadding(0, (int) Math.min(dy / 2, threshold), 0, 0);
				headerView.setText(dy >= threshold ? "松开刷新" : "下拉刷新");
			} else if (pullingDown) {
				pullingDown = false;
				headerView.setVisibility(GONE);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pullingDown) {
				pullingDown = false;
				if (dy >= threshold) {
					startPullDown();
				} else {
					headerView.setVisibility(GONE);
				}
			} else if (pullLoadEnabled && -dy >= threshold && isReadyForPullUp()) {
				startPullUp();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (pullingDown) {
				pullingDown = false;
				headerView.setVisibility(GONE);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
