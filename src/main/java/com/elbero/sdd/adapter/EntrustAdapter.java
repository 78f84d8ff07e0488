/*
 * Binds entrust rows to the title, the type label, the deadline formatted by
 * DateUtil.formatIsoDate in mode 1, the applicant count and an optional price. The price view's
 * visibility is set on every bind, so recycled rows never keep a stale price.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;

import com.elbero.sdd.R;
import com.elbero.sdd.config.BiddingLabels;
import com.elbero.sdd.model.Product;
import com.elbero.sdd.util.DateUtil;

import java.util.List;

/**
 * 委托列表：标题、类型、截止时间、已申请人数，一口价的委托还显示价格
 */
public class EntrustAdapter extends BaseListAdapter<Product> {

	public EntrustAdapter(Context context, List<Product> entrusts) {
		super(context, entrusts, R.layout.item_entrust);
	}

	@Override
	protected void bindView(View view, int position, Product entrust) {
		setText(view, R.id.tv_title, entrust.getTitle());
		// The type code indexes BiddingLabels.biddingLabels directly, so it must lie within that
		// array's bounds.
		setText(view, R.id.tv_type, BiddingLabels.biddingLabels[entrust.getType()]);
		setText(view, R.id.tv_time, "截止时间：" + DateUtil.formatIsoDate(entrust.getExpirationTime(), 1));
		// A count of 3 renders as "已申请3人".
		setText(view, R.id.tv_apply, "已申请" + entrust.getApplyCount() + "人");
		// 只有一口价(类型 0)的委托有价格
		setText(view, R.id.tv_price, "￥" + entrust.getPrice())
				.setVisibility(entrust.getType() == 0 ? View.VISIBLE : View.GONE);
	}
}
