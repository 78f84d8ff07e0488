/*
 * Binds bid records to rows showing the title, the apply time prefixed with a label, and a status
 * word derived from the numeric status.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;

import com.elbero.sdd.R;
import com.elbero.sdd.model.Category;

import java.util.List;

/**
 * 竞价记录列表：标题、申请时间、状态
 */
public class ApplyRecordAdapter extends BaseListAdapter<Category> {

	public ApplyRecordAdapter(Context context, List<Category> records) {
		super(context, records, R.layout.item_apply_record);
	}

	@Override
	protected void bindView(View view, int position, Category record) {
		setText(view, R.id.tv_title, record.getTitle());
		setText(view, R.id.tv_time, "申请时间：" + record.getApplyTime());
		// Status 0, 1 and 2 map to pending, selected and not selected; any other code leaves the
		// label empty instead of failing, and it is still set so that a recycled row loses its old
		// text.
		String status = "";
		if (record.getStatus() == 0) {
			status = "待确认";
		} else if (record.getStatus() == 1) {
			status = "已选中";
		} else if (record.getStatus() == 2) {
			status = "未选中";
		}
		setText(view, R.id.tv_status, status);
	}
}
