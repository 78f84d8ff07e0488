/*
 * Tests for publishing an entrust: the cascading menu, the entrust form with its sub-screens, and
 * the record list with its detail page. The helpers input, type and pickDate each click a form
 * row, drive the screen or dialog it opens, and hand any result back through receiveResult, so the
 * form fills as it would from real sub-screens. send clicks the send button and compares the
 * latest toast, which lets a test walk the form's checks in order by filling one field after
 * another. date and midnight compute days relative to today in the default time zone, and they are
 * compared with the date pickers' bounds and the stored start time.
 */
package com.elbero.sdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.activity.PublishDetailActivity;
import com.elbero.sdd.activity.PublishEntrustActivity;
import com.elbero.sdd.activity.PublishInputActivity;
import com.elbero.sdd.activity.PublishRecordActivity;
import com.elbero.sdd.activity.PublishSelectActivity;
import com.elbero.sdd.activity.PublishTypeSelectActivity;
import com.elbero.sdd.activity.SelectProvinceActivity;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.util.PrefsStore;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PublishTest extends BackendTest {
	/** 点发布页的一行，在打开的输入页填 value 点确定，把结果交回发布页 */
	static PublishInputActivity input(PublishEntrustActivity e, int row, String title, String value) {
		e.findViewById(row).performClick();
		Intent it = shadowOf(e).getNextStartedActivityForResult().intent;
		PublishInputActivity in = start(PublishInputActivity.class, it);
		assertEquals(title, text(in, R.id.tv_title));
		((EditText) in.findViewById(R.id.et_content)).setText(value);
		in.findViewById(R.id.ib_ok).performClick();
		// Only a finishing input screen has accepted its value. A rejected value leaves it open
		// and nothing is returned, so callers can assert on the returned screen and the toast.
		if (in.isFinishing()) {
			shadowOf(e).receiveResult(it, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
		}
		return in;
	}

	/** 点发布页的一行，在打开的类型选择页选第 position 项，把结果交回发布页 */
	static void type(PublishEntrustActivity e, int row, String title, int position) {
		e.findViewById(row).performClick();
		Intent it = shadowOf(e).getNextStartedActivityForResult().intent;
		PublishTypeSelectActivity t = start(PublishTypeSelectActivity.class, it);
		assertEquals(title, text(t, R.id.tv_title));
		ListView list = t.findViewById(R.id.lv_type);
		await(() -> list.getCount() > 0);
		// The item is clicked with position used as both position and id. The result is handed
		// back right away, so the page must have set it on that single click.
		list.performItemClick(null, position, position);
		shadowOf(e).receiveResult(it, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
	}

	/** 点日期一行，打开的选择框选 day（今天起第几天）点确认；返回选框 */
	static DatePickerDialog pickDate(PublishEntrustActivity e, int row, int day) {
		e.findViewById(row).performClick();
		// The row opens a DatePickerDialog, and the latest dialog is taken as that one.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, day);
		// Calendar.add rolls over month and year ends, so day can be any offset. Calendar months
		// are zero-based, just like updateDate expects.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		// The form's confirm button is BUTTON_NEGATIVE. The dialog is returned so its min and max
		// dates can be checked.
		click(d, DialogInterface.BUTTON_NEGATIVE);
		return d;
	}

	static String date(int day) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, day);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static long midnight(int day) throws Exception {
		// This parses the formatted day back to local midnight in milliseconds. For example,
		// midnight(0) is today at 00:00, the value compared with the start picker's min date.
		return new SimpleDateFormat("yyyy-MM-dd").parse(date(day)).getTime();
	}

	static void send(PublishEntrustActivity e, String message) {
		e.findViewById(R.id.btn_send).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void publishEntrustFromHomeTab() throws Exception {
		login();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.tv_publish).performClick();
		assertEquals(PublishSelectActivity.class.getName(), nextStarted(main));
		PublishSelectActivity s = start(PublishSelectActivity.class);
		ListView l1 = s.findViewById(R.id.lv_menu1), l2 = s.findViewById(R.id.lv_menu2), l3 = s.findViewById(R.id.lv_menu3);
		// The menus cascade: the second list appears only after a pick in the first, and the third
		// after a pick in the second. Nothing is started until the third pick.
		assertFalse(l2.isShown());
		l1.performItemClick(null, 0, 0);
		assertTrue(l2.isShown());
		assertFalse(l3.isShown());
		l2.performItemClick(null, 1, 1);
		assertTrue(l3.isShown());
		assertEquals(null, nextStarted(s));
		l3.performItemClick(null, 2, 2);
		// The toast joins the three picks as item level-position.
		assertEquals("item 1-0->item 2-1->item 3-2", ShadowToast.getTextOfLatestToast());
		assertEquals(PublishEntrustActivity.class.getName(), nextStarted(s));

		PublishEntrustActivity e = start(PublishEntrustActivity.class);
		send(e, "请输入委托标题!");
		input(e, R.id.ll_need_title, "委托标题", "机房巡检");
		assertEquals("机房巡检", text(e, R.id.tv_publish_need_title));
		send(e, "请输入价格!");
		input(e, R.id.ll_price, "价格", "150");
		send(e, "请选择开始时间!");
		DatePickerDialog start = pickDate(e, R.id.ll_starttime, 2);
		// The start date cannot be before today.
		assertEquals(midnight(0), start.getDatePicker().getMinDate());
		assertEquals(date(2), text(e, R.id.tv_publish_starttime));
		send(e, "请选择结束时间!");
		// Opening the end date after a start on day 2 sets its minimum to day 2.
		assertEquals(midnight(2), pickDate(e, R.id.ll_endtime, 9).getDatePicker().getMinDate());
		// Once the end date is day 9, the start picker's maximum is day 9. This pick also moves
		// the start to day 3, the value stored at the end.
		assertEquals(midnight(9), pickDate(e, R.id.ll_starttime, 3).getDatePicker().getMaxDate());
		send(e, "请选择工作地点!");

		e.findViewById(R.id.ll_service_area).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);// 省级
		Intent it = shadowOf(e).getNextStartedActivity();
		// The negative button picks province only, and the picker is started with the extra from
		// set to 1.
		assertEquals(1, it.getIntExtra("from", 0));
		SelectProvinceActivity p = start(SelectProvinceActivity.class, it);
		ListView areas = p.findViewById(R.id.lv_area);
		await(() -> areas.getCount() > 0);
		int gd = 0;
		// The list order is unknown, so the loop scans for the 广东省 row before clicking it.
		while (!"广东省".equals(((com.elbero.sdd.model.Option) areas.getItemAtPosition(gd)).getDetail())) {
			gd++;
		}
		areas.performItemClick(null, gd, gd);
		// The area text is set asynchronously after the pick, so the form is polled rather than
		// checked at once.
		await(() -> "广东省".equals(text(e, R.id.tv_publish_service_area)));

		send(e, "请输入详细工作地址!");
		input(e, R.id.ll_detail_address, "详细地址", "天河路1号");
		send(e, "请选择服务行业!");
		type(e, R.id.ll_skill_type, "服务行业选择", 0);
		assertEquals("综合布线", text(e, R.id.tv_publish_skill_type));
		send(e, "请选择服务类型!");
		type(e, R.id.ll_entrust_type, "服务类型选择", 1);
		assertEquals("调试", text(e, R.id.tv_publish_entrust_type));
		send(e, "请输入联系人!");
		input(e, R.id.ll_contact, "联系人", "张工");
		send(e, "请输入联系电话!");
		input(e, R.id.ll_tel, "联系电话", "13912345678");
		send(e, "请填写工作内容!");
		input(e, R.id.ll_content, "工作内容", "两台机柜巡检");

		PrefsStore prefs = PrefsStore.getInstance(e);
		String token = prefs.getToken();
		prefs.setToken("refused");// 后台的拒绝原样显示，页面留着
		e.findViewById(R.id.btn_send).performClick();
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("错误代码：10000001"));
		// After the backend rejects the token the form stays open. Restoring the token and sending
		// again then succeeds and finishes the form.
		assertFalse(e.isFinishing());
		prefs.setToken(token);
		e.findViewById(R.id.btn_send).performClick();
		awaitToast("委托发布成功!");
		assertTrue(e.isFinishing());
		// The newest entrust comes first in GetCheckEntrustList, so row 0 is the one just sent.
		JSONObject mine = ApiClient.postApi(new JSONObject().put("Token", token), "GetCheckEntrustList")
				.getJSONArray("Data").getJSONObject(0);
		assertEquals("机房巡检", mine.getString("Title"));
		assertEquals(150, mine.getDouble("Price"), 0);
		// A province-only pick stores just the province code as AreaPath. StartTime is day 3,
		// taken from the last start pick.
		assertEquals("44", mine.getString("AreaPath"));
		assertEquals(date(3), mine.getString("StartTime"));
		assertEquals("101", mine.getString("ServicePath"));
		assertEquals("2", mine.getString("ServiceType"));
	}

	@Test
	public void inputRulesAndBidding() throws Exception {
		login();
		PublishEntrustActivity e = start(PublishEntrustActivity.class);
		// 0. parses to zero and is refused by the price > 0 rule, so the input screen stays open.
		PublishInputActivity in = input(e, R.id.ll_price, "价格", "0.");
		assertEquals("价格须大于0元", ShadowToast.getTextOfLatestToast());
		assertFalse(in.isFinishing());
		EditText price = in.findViewById(R.id.et_content);
		price.setText("");
		// The price field filters typing: a leading dot becomes 0., and digits after the second
		// decimal are dropped, so 0.501 reads 0.50.
		price.getText().append(".");
		assertEquals("0.", price.getText().toString());
		price.getText().append("5");
		price.getText().append("0");
		price.getText().append("1");
		assertEquals("0.50", price.getText().toString());

		// An eleven-digit number can still fail the phone check. A rejected value leaves the input
		// screen open.
		assertFalse(input(e, R.id.ll_tel, "联系电话", "12345678901").isFinishing());
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		input(e, R.id.ll_tel, "联系电话", "139123456789");// 只收 11 位
		// The twelve-digit entry is stored as its first eleven digits.
		assertEquals("13912345678", text(e, R.id.tv_publish_tel));

		input(e, R.id.ll_need_title, "委托标题", "竞价委托");
		e.findViewById(R.id.rb_bidding).performClick();
		// Choosing bidding hides the price row, and the checks skip the price: the next complaint
		// is the start time. Switching back to a fixed price shows the row and asks for a price
		// again.
		assertEquals(View.GONE, e.findViewById(R.id.ll_price).getVisibility());
		send(e, "请选择开始时间!");
		e.findViewById(R.id.rb_fixaction).performClick();
		assertEquals(View.VISIBLE, e.findViewById(R.id.ll_price).getVisibility());
		send(e, "请输入价格!");
	}

	@Test
	public void recordsPageByPageOpenDetailOrShowEmpty() throws Exception {
		login();
		JSONArray rows = new JSONArray();
		// 25 seeded rows: even ones carry price 100 × i and odd ones 0, with Type i % 2. This
		// gives a full first page plus a partial second.
		for (int i = 1; i <= 25; i++) {
			rows.put(new JSONObject().put("EntrustId", 2000 + i).put("MemberId", 1).put("Title", "委托" + i)
					.put("Content", "<p>内容" + i + "</p>").put("Type", i % 2).put("Price", i % 2 == 0 ? 100 * i : 0)
					.put("AreaPath", "44,4401").put("Address", "路" + i + "号").put("ContectName", "张工")
					.put("ContectTel", "13800138000").put("ExpirationTime", "2027-01-20T23:59:59").put("Audit", 1)
					.put("Status", 0));
		}
		server.setTable("entrusts", rows.toString());
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.tv_publish_record).performClick();
		assertEquals(PublishRecordActivity.class.getName(), nextStarted(main));
		PublishRecordActivity r = start(PublishRecordActivity.class);
		PullToRefreshListView v = r.findViewById(R.id.ptrsview);
		// The first load shows 20 rows. Scrolling to the end loads the remaining 5, and one more
		// scroll only produces the end-of-list toast.
		await(() -> rows(v) == 20);
		scrollToEnd(v);
		await(() -> rows(v) == 25);
		scrollToEnd(v);
		awaitToast("已经到底啦");

		ListView list = v.getRefreshableView();
		list.performItemClick(null, 1, 1);// 新的在前：第二行是 2024
		Intent it = shadowOf(r).getNextStartedActivity();
		assertEquals(2024, it.getLongExtra("entrustid", 0));
		PublishDetailActivity d = start(PublishDetailActivity.class, it);
		await(() -> "委托24".equals(text(d, R.id.tv_title)));
		// The detail page reformats ExpirationTime as a Chinese date.
		assertEquals("2027年01月20日", text(d, R.id.tv_time));
		// AreaPath 44,4401 is shown as province and city names, followed by the address.
		assertEquals("广东省 广州市 路24号", text(d, R.id.tv_area));
		assertEquals("张工 13800138000", text(d, R.id.tv_telephone));
		// Row 24 is even, so its price is 2400, shown as a double. The content's HTML tags are
		// stripped for display.
		assertEquals("2400.0", text(d, R.id.tv_price));
		assertEquals("内容24", text(d, R.id.tv_content).trim());

		// With an empty table, a fresh record page shows the empty toast and the no-order view.
		server.setTable("entrusts", "[]");
		PublishRecordActivity empty = start(PublishRecordActivity.class);
		awaitToast("对不起，您还没有发布委托");
		assertEquals(View.VISIBLE, empty.findViewById(R.id.ll_no_order).getVisibility());
	}
}
