/*
 * Binds published-entrust rows to the title, the type label, the deadline, an optional price and
 * the audit text. Like EntrustAdapter it indexes BiddingLabels by type and shows the price only
 * for type 0, but it prints the expiration time unformatted.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;

import com.elbero.sdd.R;
import com.elbero.sdd.config.BiddingLabels;
import com.elbero.sdd.model.Spec;

import java.util.List;

/**
 * 委托发布记录：标题、类型、截止时间、审核状态，一口价的委托还显示价格
 */
public class OrderPublishAdapter extends BaseListAdapter<Spec> {

	public OrderPublishAdapter(Context context, List<Spec> records) {
		super(context, records, R.layout.item_order_publish);
	}

	@Override
	protected void bindView(View view, int position, Spec record) {
		setText(view, R.id.tv_title, record.getTitle());
		// The type must be a valid index into BiddingLabels.biddingLabels.
		setText(view, R.id.tv_type, BiddingLabels.biddingLabels[record.getType()]);
		setText(view, R.id.tv_time, "截止时间：" + record.getExpirationTime());
		setText(view, R.id.tv_price, "￥" + record.getPrice())
				.setVisibility(record.getType() == 0 ? View.VISIBLE : View.GONE);
		setText(view, R.id.tv_status, auditText(record.getAudit()));
	}
}
