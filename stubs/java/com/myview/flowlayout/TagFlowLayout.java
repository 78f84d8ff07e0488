/* 代替流式布局库 com.myview.flowlayout 的 TagFlowLayout：该库无法获取，这里是按调用方写的简版 */
package com.myview.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Set;
import java.util.TreeSet;

/** 按行排的标签，点一下选中，再点取消；每次变化把选中的位置交给 OnSelectListener */
public class TagFlowLayout extends FlowLayout {

	public interface OnSelectListener {
		void onSelected(Set<Integer> selectPosSet);
	}

	private TagAdapter<?> adapter;
	private OnSelectListener onSelectListener;
	private final Set<Integer> selected = new TreeSet<Integer>();

	public TagFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectListener(OnSelectListener listener) {
		onSelectListener = listener;
	}

	public void setAdapter(TagAdapter<?> adapter) {
		this.adapter = adapter;
		adapter.layout = this;
		rebuild();
	}

	/** 按适配器重建标签；选中的标签 setSelected(true) */
	void rebuild() {
		removeAllViews();
		selected.clear();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tag = tagView(adapter, i);
			if (adapter.checkedPositions.contains(i)) {
				tag.setSelected(true);
				selected.add(i);
			}
			final int position = i;
			tag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(v, position);
				}
			});
			addView(tag);
		}
	}

	private <T> View tagView(TagAdapter<T> adapter, int position) {
		return adapter.getView(this, position, adapter.getItem(position));
	}

	private void toggle(View tag, int position) {
		if (selected.remove(position)) {
			tag.setSelected(false);
		} else {
			selected.add(position);
			tag.setSelected(true);
		}
		if (onSelectListener != null) {
			onSelectListener.onSelected(new TreeSet<Integer>(selected));
		}
	}
}
