/*
 * Lists service industries or service types by name, using the shared single-line item_type row.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;

import com.elbero.sdd.R;
import com.elbero.sdd.model.TypeItem;

import java.util.List;

/**
 * 服务行业/服务类型选择列表，每行显示名称
 */
public class TypeAdapter extends BaseListAdapter<TypeItem> {

	public TypeAdapter(Context context, List<TypeItem> items) {
		super(context, items, R.layout.item_type);
	}

	@Override
	protected void bindView(View view, int position, TypeItem item) {
		setText(view, R.id.tv_name, item.getName());
	}
}
