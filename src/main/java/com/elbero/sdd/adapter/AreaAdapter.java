/*
 * Lists areas by their detail text, using the same single-line item_type row layout as the menu
 * and type adapters.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;

import com.elbero.sdd.R;
import com.elbero.sdd.model.Option;

import java.util.List;

/**
 * 省市区选择列表，每行显示地区名称
 */
public class AreaAdapter extends BaseListAdapter<Option> {

	public AreaAdapter(Context context, List<Option> areas) {
		super(context, areas, R.layout.item_type);
	}

	@Override
	protected void bindView(View view, int position, Option area) {
		setText(view, R.id.tv_name, area.getDetail());
	}
}
