/*
 * Grid of job main categories with exactly one highlighted cell. Selection is a row position that
 * starts at 0, and the caller must notify the adapter after setSelectedPosition for the grid to
 * repaint.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.elbero.sdd.R;
import com.elbero.sdd.model.TypeItem;

import java.util.List;

/**
 * 工作大类的格子，选中的一格高亮，默认选中第一格
 */
public class TypeSelectAdapter extends BaseListAdapter<TypeItem> {

	/**
	 * Starts at 0, so the first cell is highlighted before any tap; unlike MenuOneAdapter there is
	 * no "none" value.
	 */
	private int selectedPosition = 0;

	public TypeSelectAdapter(Context context, List<TypeItem> items) {
		super(context, items, R.layout.item_type_select);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	protected void bindView(View view, int position, TypeItem item) {
		TextView nameView = setText(view, R.id.tv_name, item.getName());
		// Both branches set colour and background, so recycled cells are fully repainted.
		if (position == selectedPosition) {
			nameView.setTextColor(Color.WHITE);
			nameView.setBackgroundResource(R.drawable.textview_bg);
		} else {
			nameView.setTextColor(context.getResources().getColor(R.color.label));
			nameView.setBackgroundResource(R.drawable.textview_bg_gray);
		}
	}
}
