/* 代替流式布局库 com.myview.flowlayout 的 TagFlowLayout：该库无法获取，这里是按调用方写的简版 */
package com.myview.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import java.util.Set;
import java.util.TreeSet;

/** 按行排的标签，点一下选中，再点取消；每次变化把选中的位置交给 OnSelectListener */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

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
		adapter.setOnDataChangedListener(this);
		onChanged();
	}

	@Override
	public void onChanged() {
		removeAllViews();
		selected.clear();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tag = tagView(adapter, i);
			TagView tagView = new TagView(getContext());
			tagView.setLayoutParams(tag.getLayoutParams() != null ? tag.getLayoutParams() : generateDefaultLayoutParams());
			// 标签跟着外框显示选中状态（state_checked、state_selected）
			tag.setDuplicateParentStateEnabled(true);
			tagView.addView(tag, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			if (adapter.getPreCheckedList().contains(i)) {
				tagView.setChecked(true);
				selected.add(i);
			}
			final int position = i;
			tagView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle((TagView) v, position);
				}
			});
			addView(tagView);
		}
	}

	private <T> View tagView(TagAdapter<T> adapter, int position) {
		return adapter.getView(this, position, adapter.getItem(position));
	}

	private void toggle(TagView tagView, int position) {
		if (selected.remove(position)) {
			tagView.setChecked(false);
		} else {
			selected.add(position);
			tagView.setChecked(true);
		}
		if (onSelectListener != null) {
			onSelectListener.onSelected(new TreeSet<Integer>(selected));
		}
	}

	/** 包住一个标签的外框，可选中 */
	static class TagView extends FrameLayout implements Checkable {

		private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
		private boolean checked;

		TagView(Context context) {
			super(context);
		}

		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;
			setSelected(checked);
			refreshDrawableState();
		}

		@Override
		public boolean isChecked() {
			return checked;
		}

		@Override
		public void toggle() {
			setChecked(!checked);
		}

		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
			int[] state = super.onCreateDrawableState(extraSpace + 1);
			if (checked) {
				mergeDrawableStates(state, CHECKED_STATE);
			}
			return state;
		}
	}
}
