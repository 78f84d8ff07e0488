/*
 * Binds wallet detail rows to the title, the time and a signed amount.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;

import com.elbero.sdd.R;
import com.elbero.sdd.model.Summary;

import java.util.List;

/**
 * 钱包收支明细：说明、时间、金额
 */
public class IncomeAdapter extends BaseListAdapter<Summary> {

	public IncomeAdapter(Context context, List<Summary> records) {
		super(context, records, R.layout.item_income);
	}

	@Override
	protected void bindView(View view, int position, Summary record) {
		setText(view, R.id.tv_title, record.getTitle());
		setText(view, R.id.tv_time, record.getTime());
		// A plus sign is added only when the amount is positive: 50 shows "+50", 0 shows "0", and
		// -20 keeps its own minus as "-20".
		setText(view, R.id.tv_amount, (record.getAmount() > 0 ? "+" : "") + record.getAmount());
	}
}
