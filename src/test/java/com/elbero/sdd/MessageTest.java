/*
 * Exercises the system message list and detail screens, the unread badge on MainActivity, the
 * location upload after login, and the jump from an order message to its order. loginOnScreen logs
 * in through the login screen and asserts that MainActivity follows. messages starts the list and
 * waits for a given row count. Tests that need paging or an empty list replace the backend's
 * messages with server.setTable.
 */
package com.elbero.sdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.activity.OrderActivity;
import com.elbero.sdd.activity.SystemInfoActivity;
import com.elbero.sdd.activity.SystemInfoDetailActivity;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessageTest extends BackendTest {
	static final String USER = "13800138000";

	static void loginOnScreen() {
		// Fails unless the screen login leads to MainActivity.
		assertEquals(MainActivity.class.getName(), awaitStarted(loginOnScreen(USER, "abc123", false)));
	}

	static SystemInfoActivity messages(int count) {
		SystemInfoActivity s = start(SystemInfoActivity.class);
		PullToRefreshListView v = s.findViewById(R.id.plv_info);
		// Returns only once the list holds exactly count rows.
		await(() -> rows(v) == count);
		return s;
	}

	@Test
	public void messagesFromHomeTabOpenAndShowDelete() throws Exception {
		login();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.iv_message).performClick();
		assertEquals(SystemInfoActivity.class.getName(), nextStarted(main));
		SystemInfoActivity s = messages(4);
		ListView list = ((PullToRefreshListView) s.findViewById(R.id.plv_info)).getRefreshableView();
		// Idling the main looper lets the list lay out its rows, so getChildAt returns views.
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = list.getChildAt(0).findViewById(R.id.tv_title);
		assertEquals("验收未通过", title.getText().toString());
		// An unread message has a bold title; after the row is opened, the title is normal.
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent it = shadowOf(s).getNextStartedActivity();
		assertEquals(SystemInfoDetailActivity.class.getName(), it.getComponent().getClassName());
		// Row 0 carries message id 4.
		assertEquals(4, it.getLongExtra("systeminfoid", 0));
		shadowOf(Looper.getMainLooper()).idle();
		title = list.getChildAt(0).findViewById(R.id.tv_title);
		// A null typeface is counted as style 0, normal, since a plain title may have none set.
		assertEquals(Typeface.NORMAL, title.getTypeface() == null ? 0 : title.getTypeface().getStyle());

		View row = list.getChildAt(1);
		// A long press on a row shows that row's delete button.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_del).getVisibility());
	}

	@Test
	public void messagesPageByPageOrEmpty() throws Exception {
		login();
		JSONArray rows = new JSONArray();
		// 25 unread messages give a first page of 20 and a second of 5.
		for (int i = 1; i <= 25; i++) {
			rows.put(new JSONObject().put("ID", i).put("MemberId", 1).put("Title", "消息" + i).put("ContentText", "<p>" + i + "</p>")
					.put("AddTime", "2026-12-01T08:00:00").put("Type", 1).put("IsRead", false));
		}
		server.setTable("messages", rows.toString());
		PullToRefreshListView v = messages(20).findViewById(R.id.plv_info);
		scrollToEnd(v);
		await(() -> rows(v) == 25);
		// A further scroll at the end adds nothing and only shows the end-of-list toast.
		scrollToEnd(v);
		awaitToast("已经到底啦");

		// With an empty table, a new list screen shows the no-message toast and the empty layout.
		server.setTable("messages", "[]");
		SystemInfoActivity empty = start(SystemInfoActivity.class);
		awaitToast("对不起，没有系统消息");
		assertEquals(View.VISIBLE, empty.findViewById(R.id.ll_no_message).getVisibility());
	}

	@Test
	public void detailShowsMessageMarksReadAndBadgeDrops() throws Exception {
		login();
		MainActivity main = start(MainActivity.class);
		TextView badge = main.findViewById(R.id.tv_unread);
		// Three messages start unread; opening message 2 marks it read, and the badge drops to 2.
		await(() -> "3".equals(badge.getText().toString()));
		SystemInfoDetailActivity d = start(SystemInfoDetailActivity.class,
				new Intent(main, SystemInfoDetailActivity.class).putExtra("systeminfoid", 2L));
		await(() -> "证书审核中".equals(text(d, R.id.tv_title)));
		assertEquals("您提交的安防工程企业技术人员证正在审核，请耐心等待。", text(d, R.id.tv_content).trim());
		await(() -> "2".equals(badge.getText().toString()));

		// An unknown id, 99, gets backend error 20000002 shown as a toast.
		start(SystemInfoDetailActivity.class, new Intent(main, SystemInfoDetailActivity.class).putExtra("systeminfoid", 99L));
		awaitToast("错误代码：20000002\n记录不存在");
	}

	@Test
	public void locationUploadedAfterLoginOnlyWhenKnown() throws Exception {
		loginOnScreen();
		// With no known location, login uploads none.
		assertNull(server.location(USER));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(113.33);
		here.setLatitude(23.13);
		here.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		// Once GPS has a last known fix, the next screen login uploads its longitude and latitude.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		loginOnScreen();
		await(() -> server.location(USER) != null);
		JSONObject at = new JSONObject(server.location(USER));
		assertEquals(113.33, at.getDouble("Longitude"), 1e-9);
		assertEquals(23.13, at.getDouble("Latitude"), 1e-9);
	}

	@Test
	public void orderMessageOpensItsOrder() throws Exception {
		login();
		start(MainActivity.class);
		// Message 3 refers to an order; its skip button starts OrderActivity for that order, which
		// offers the start-work action.
		SystemInfoDetailActivity d = start(SystemInfoDetailActivity.class, new Intent().putExtra("systeminfoid", 3L));
		await(() -> "订单待开工".equals(text(d, R.id.tv_title)));
		d.findViewById(R.id.btn_skip).performClick();
		OrderActivity order = start(OrderActivity.class, shadowOf(d).getNextStartedActivity());
		await(() -> "酒店公共广播调试".equals(text(order, R.id.tv_title)));
		assertEquals("开始工作", text(order, R.id.btn_submit));
	}
}
