/*
 * Binds service order rows. The status text arrives ready-made on each order, and the creation
 * time is formatted by DateUtil.formatIsoDate in mode 1, the same as the entrust deadline.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;

import com.elbero.sdd.R;
import com.elbero.sdd.model.Post;
import com.elbero.sdd.util.DateUtil;

import java.util.List;

/**
 * 服务订单列表：标题、订单号、客户、价格、下单时间、状态
 */
public class OrderRecordAdapter extends BaseListAdapter<Post> {

	public OrderRecordAdapter(Context context, List<Post> orders) {
		super(context, orders, R.layout.item_order_record);
	}

	@Override
	protected void bindView(View view, int position, Post order) {
		setText(view, R.id.tv_title, order.getTitle());
		setText(view, R.id.tv_order_no, "订单号：" + order.getOrderNo());
		setText(view, R.id.tv_name, order.getFullName());
		setText(view, R.id.tv_price, "￥" + order.getPrice());
		setText(view, R.id.tv_time, DateUtil.formatIsoDate(order.getCreateTime(), 1));
		setText(view, R.id.tv_status, order.getStatusText());
	}
}
