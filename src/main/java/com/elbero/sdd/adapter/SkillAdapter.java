/*
 * Picker list for skills, engineer types or service areas. The constructor marks each row as
 * checked when its id is in selectedIds, storing the result by position in selectionMap, and
 * bindView renders each row's check state from it. When from is 2 the check box is hidden, but the
 * map is still kept.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.elbero.sdd.R;
import com.elbero.sdd.model.TypeItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 技能/工程师类型/服务地区选择列表。from 为 2(服务地区)时单选，不显示勾选框；
 * 其余多选，勾选状态按位置记在 selectionMap 里，初始为 selectedIds 中的编号
 */
public class SkillAdapter extends BaseListAdapter<TypeItem> {

	private int from;
	/**
	 * It holds an entry for every position present when the adapter was built; bindView unboxes
	 * the entry, so a position without one would fail.
	 */
	private Map<Integer, Boolean> selectionMap = new HashMap<Integer, Boolean>();

	public SkillAdapter(Context context, List<TypeItem> items, List<Integer> selectedIds, int from) {
		super(context, items, R.layout.item_skill);
		this.from = from;
		for (int i = 0; i < items.size(); i++) {
			selectionMap.put(i, selectedIds.contains(items.get(i).getId()));
		}
	}

	/**
	 * The live map is returned, so callers change a check by writing to it and then notifying the
	 * adapter.
	 */
	public Map<Integer, Boolean> getSelectionMap() {
		return selectionMap;
	}

	@Override
	protected void bindView(View view, int position, TypeItem item) {
		setText(view, R.id.tv_name, item.getName());
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_select);
		checkBox.setVisibility(from == 2 ? View.GONE : View.VISIBLE);
		checkBox.setChecked(selectionMap.get(position));
	}
}
