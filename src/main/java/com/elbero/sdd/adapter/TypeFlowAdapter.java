/*
 * TagAdapter for a FlowLayout of job subcategories. The constructor turns the selected ids into
 * item positions and passes them to setSelectedList. getView builds a fresh TextView for every
 * tag, whose background and text colour switch on state_selected. As a result, the layout's own
 * selected state alone decides the highlight, with no per-bind code.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.myview.flowlayout.FlowLayout;
import com.myview.flowlayout.TagAdapter;
import com.elbero.sdd.R;
import com.elbero.sdd.model.TypeItem;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 工作小类的流式标签，选中的标签高亮；开始时选中编号在 selectedIds 里的标签
 */
public class TypeFlowAdapter extends TagAdapter<TypeItem> {

	private Context context;

	public TypeFlowAdapter(Context context, List<TypeItem> items, Set<Integer> selectedIds) {
		super(items);
		this.context = context;
		// The TreeSet keeps the positions in ascending order; ids not found among the items are
		// simply ignored.
		Set<Integer> positions = new TreeSet<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (selectedIds.contains(items.get(i).getId())) {
				positions.add(i);
			}
		}
		setSelectedList(positions);
	}

	@Override
	public View getView(FlowLayout parent, int position, TypeItem item) {
		TextView tag = (TextView) LayoutInflater.from(context).inflate(R.layout.item_type_flow, parent, false);
		tag.setText(item.getName());
		// 标签随选中状态(state_selected，由 TagFlowLayout 设)换背景和字色
		Resources res = context.getResources();
		// A StateListDrawable uses the first entry that matches, and the empty state set matches
		// everything, so the selected entry must be added before the default one.
		int[] checked = { android.R.attr.state_selected };
		StateListDrawable background = new StateListDrawable();
		background.addState(checked, res.getDrawable(R.drawable.textview_bg));
		background.addState(new int[0], res.getDrawable(R.drawable.textview_bg_gray));
		tag.setBackgroundDrawable(background);
		// The same first-match order holds for ColorStateList: white when selected, otherwise the
		// label colour.
		tag.setTextColor(new ColorStateList(new int[][] { checked, new int[0] },
				new int[] { Color.WHITE, res.getColor(R.color.label) }));
		return tag;
	}
}
