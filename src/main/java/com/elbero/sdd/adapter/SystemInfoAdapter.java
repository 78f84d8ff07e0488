/*
 * Binds system messages to the title and time, with unread titles in bold. Each row has a delete
 * button that bindView hides and wires to remove its message from the shared list and refresh the
 * view.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import com.elbero.sdd.R;
import com.elbero.sdd.model.SystemMessage;

import java.util.List;

/**
 * 系统消息列表：标题(未读加粗)、时间；长按显示的删除按钮把这条消息移出列表
 */
public class SystemInfoAdapter extends BaseListAdapter<SystemMessage> {

	public SystemInfoAdapter(Context context, List<SystemMessage> messages) {
		super(context, messages, R.layout.item_system_info);
	}

	@Override
	protected void bindView(View view, final int position, SystemMessage message) {
		// The typeface is set in both cases, because a recycled row may still carry bold from an
		// unread message.
		setText(view, R.id.tv_title, message.getTitle())
				.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
		setText(view, R.id.tv_time, message.getTime());
		Button delBtn = (Button) view.findViewById(R.id.btn_del);
		// 复用的行先收起删除按钮，长按时再显示
		delBtn.setVisibility(View.GONE);
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener captures the position of this bind; notifyDataSetChanged rebinds
				// the rows, so the remaining listeners pick up their shifted positions.
				items.remove(position);
				notifyDataSetChanged();
			}
		});
	}
}
