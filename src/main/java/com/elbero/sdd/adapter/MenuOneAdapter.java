/*
 * Single-choice list for one menu level, with the selection stored as a row position and -1
 * meaning none. bindView colours the matching row, so after calling either setter the caller must
 * notify the adapter before visible rows repaint.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.elbero.sdd.R;

import java.util.List;

/**
 * 发布类型三级菜单的列表，选中的一行高亮；二、三级菜单也用它
 */
public class MenuOneAdapter extends BaseListAdapter<String> {

	private int selectedPosition = -1;

	public MenuOneAdapter(Context context, List<String> items) {
		super(context, items, R.layout.item_type);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public void clearSelection() {
		selectedPosition = -1;
	}

	@Override
	protected void bindView(View view, int position, String item) {
		TextView nameView = setText(view, R.id.tv_name, item);
		boolean selected = position == selectedPosition;
		nameView.setTextColor(context.getResources().getColor(selected ? R.color.titlebar : R.color.label));
		// Unselected rows are reset to a transparent background and the label colour, so a
		// recycled row does not keep an old highlight.
		view.setBackgroundColor(selected ? Color.WHITE : Color.TRANSPARENT);
	}
}
