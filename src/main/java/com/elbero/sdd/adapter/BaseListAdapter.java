/*
 * Generic ListView adapter that keeps a reference to the caller's list and one row layout id. It
 * inflates a row only when no recycled view is offered, and then always hands the row to the
 * subclass's bindView. Rows are reused, so bindView must set every field and state it changes on
 * each call. Changes made to the list appear after notifyDataSetChanged.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 列表适配器基类：持有数据列表，每行用同一个布局，由子类填写行内控件
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected List<T> items;
	private int layoutId;

	public BaseListAdapter(Context context, List<T> items, int layoutId) {
		this.context = context;
		this.items = items;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids move when items are removed or inserted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps whatever the previous bind left on it; only a brand-new row is
		// inflated, with attachToRoot false because the ListView attaches it.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		bindView(convertView, position, items.get(position));
		return convertView;
	}

	/**
	 * 把第 position 条数据填到行布局 view 上
	 */
	protected abstract void bindView(View view, int position, T item);

	/**
	 * The id must name a TextView in the row. The view is returned so that callers can chain
	 * visibility or typeface changes, as the entrust and message adapters do.
	 */
	protected TextView setText(View view, int id, CharSequence text) {
		TextView textView = (TextView) view.findViewById(id);
		textView.setText(text);
		return textView;
	}

	/**
	 * 审核状态：0 待审核，1 审核通过，2 审核失败
	 */
	protected static String auditText(int audit) {
		// Shared by the certificate and publish adapters; any code other than 0, 1 or 2 yields an
		// empty string.
		if (audit == 0) {
			return "待审核";
		} else if (audit == 1) {
			return "审核通过";
		} else if (audit == 2) {
			return "审核失败";
		}
		return "";
	}
}
