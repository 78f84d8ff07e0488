/*
 * Drives the home and entrust tabs of MainActivity, the condition filter screen and the two
 * entrust application screens against the backend from BackendTest, then checks what the lists
 * show and what the backend records. The helpers find a tab's pull-to-refresh list by whether its
 * page holds a tv_filter view, read filter options out of their layouts, and query the current
 * account's applications through ApiClient. Each test waits with await for asynchronous loads
 * before it asserts. Activities started for result are launched separately with start, and their
 * results are fed back by hand through the Robolectric shadow.
 */
package com.elbero.sdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbero.sdd.activity.ConditionFilterActivity;
import com.elbero.sdd.activity.EntrustApplyActivity;
import com.elbero.sdd.activity.EntrustContestActivity;
import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.common.PasswordEncoder;
import com.elbero.sdd.model.Product;
import com.elbero.sdd.util.PrefsStore;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

public class EntrustTest extends BackendTest {
	/** 某页卡（0 首页，1 任务）里的列表 */
	private static PullToRefreshListView list(MainActivity a, int tab) {
		// Walks the pager's pages and keeps only those that match the tab. Tab 0 matches the page
		// containing tv_filter, and any other tab value matches pages without it. The first
		// matching page that also holds a ptrsview is returned; if none matches, the test fails
		// with an AssertionError.
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.tabpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if ((tab == 0) == (page.findViewById(R.id.tv_filter) != null) && page.findViewById(R.id.ptrsview) != null) {
				return (PullToRefreshListView) page.findViewById(R.id.ptrsview);
			}
		}
		throw new AssertionError("no list");
	}

	private static TextView option(ConditionFilterActivity f, int layout, int i) {
		// Each child of the layout is a FrameLayout whose first child is the option's TextView,
		// and i is the option's position in that layout. An index past the end makes getChildAt
		// return null, which ends in a NullPointerException.
		return (TextView) ((FrameLayout) ((ViewGroup) f.findViewById(layout)).getChildAt(i)).getChildAt(0);
	}

	private String token() {
		// Reads the session token that login leaves in preferences, using the application context
		// so no activity has to be running.
		return PrefsStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getToken();
	}

	/** 当前账号对某委托的申请，没有则 null */
	private JSONObject myApply(long entrustId) throws Exception {
		// Looks only at page 1, at most 20 rows, and returns the first row whose EntrustId equals
		// the given id.
		JSONArray mine = ApiClient.postApi(new JSONObject().put("Token", token()).put("PageIndex", 1).put("PageSize", 20),
				"GetWSHEntrustApplyList").getJSONArray("Data");
		for (int i = 0; i < mine.length(); i++) {
			if (mine.getJSONObject(i).getLong("EntrustId") == entrustId) {
				return mine.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void homeListFollowsFilter() throws Exception {
		// The home list starts with 8 products. The filter opens for result with request code 8,
		// and the same code 8 comes back as the result code handed to MainActivity below.
		MainActivity a = MainTabsTest.main().get();
		PullToRefreshListView home = list(a, 0);
		await(() -> rows(home) == 8);
		a.findViewById(R.id.tv_filter).performClick();
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(8, open.requestCode);
		ConditionFilterActivity f = start(ConditionFilterActivity.class, open.intent);
		// The service-type layout fills asynchronously, so waiting for all 13 options keeps the
		// later clicks from landing on an empty layout.
		await(() -> ((ViewGroup) f.findViewById(R.id.fl_servicetype)).getChildCount() == 13);
		assertEquals("竞价", option(f, R.id.fl_type, 1).getText().toString());
		assertEquals("浙江省", option(f, R.id.fl_serviceArea, 2).getText().toString());
		option(f, R.id.fl_type, 1).performClick();
		option(f, R.id.fl_serviceArea, 2).performClick();
		option(f, R.id.fl_serviceArea, 2).performClick();// 再点一次取消
		// A deselected option falls back to the label colour, which is how the test sees that the
		// second click undid the first.
		assertEquals(f.getResources().getColor(R.color.label), option(f, R.id.fl_serviceArea, 2).getCurrentTextColor());
		option(f, R.id.fl_serviceArea, 3).performClick();// 广东省
		option(f, R.id.fl_servicetype, 3).performClick();// 无线覆盖 104
		// selected builds the result from the chosen options and finishes with result code 8; the
		// servicetype extra carries 104 from the option clicked above.
		f.selected(null);
		assertEquals(8, shadowOf(f).getResultCode());
		Intent result = shadowOf(f).getResultIntent();
		assertEquals(104, result.getIntExtra("servicetype", -1));
		// Delivering the result reloads the home list with the filter applied, and the wait
		// expects exactly one matching product.
		shadowOf(a).receiveResult(open.intent, 8, result);
		await(() -> rows(home) == 1);
		assertEquals("仓库无线网络覆盖", ((Product) home.getRefreshableView().getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void filterRestoresChoiceWithKeptServiceTypes() throws Exception {
		MainActivity a = MainTabsTest.main().get();
		// Stored skill types replace the full service-type list: with two entries saved, the
		// filter screen shows only those two options.
		PrefsStore.getInstance(a).setSkillType(new JSONObject().put("Data", new JSONArray()
				.put(new JSONObject().put("EngineerCategoryID", 201).put("EngineerCategoryName", "视频监控"))
				.put(new JSONObject().put("EngineerCategoryID", 202).put("EngineerCategoryName", "门禁考勤"))).toString());
		a.findViewById(R.id.tv_filter).performClick();
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		ConditionFilterActivity f = start(ConditionFilterActivity.class, open.intent);
		option(f, R.id.fl_type, 0).performClick();
		option(f, R.id.fl_serviceArea, 2).performClick();
		option(f, R.id.fl_servicetype, 1).performClick();
		f.selected(null);
		shadowOf(a).receiveResult(open.intent, 8, shadowOf(f).getResultIntent());
		// Reopening the filter after a choice was returned must show the same three options
		// selected, and a selected option has white text.
		a.findViewById(R.id.tv_filter).performClick();
		f = start(ConditionFilterActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);
		assertEquals(2, ((ViewGroup) f.findViewById(R.id.fl_servicetype)).getChildCount());
		assertEquals(Color.WHITE, option(f, R.id.fl_type, 0).getCurrentTextColor());
		assertEquals(Color.WHITE, option(f, R.id.fl_serviceArea, 2).getCurrentTextColor());
		assertEquals(Color.WHITE, option(f, R.id.fl_servicetype, 1).getCurrentTextColor());
	}

	@Test
	public void entrustTabListsAreaPageByPage() throws Exception {
		// 25 entrusts in one area make paging visible: the first page holds 20 and a pull-up adds
		// the other 5. Type is i % 2, so i = 24 gives id 2024 with Type 0 and i = 25 gives id 2025
		// with Type 1.
		JSONArray rows = new JSONArray();
		for (int i = 1; i <= 25; i++) {
			rows.put(new JSONObject().put("EntrustId", 2000 + i).put("MemberId", 0).put("Title", "委托" + i)
					.put("Content", "").put("Type", i % 2).put("Price", 100 * i).put("AreaPath", "44,4401,440106")
					.put("Address", "").put("ContectTel", "").put("ServicePath", "101")
					.put("ExpirationTime", "2027-01-20T23:59:59").put("Audit", 1).put("Status", 0));
		}
		server.setTable("entrusts", rows.toString());
		MainActivity a = MainTabsTest.main().get();
		PullToRefreshListView push = list(a, 1);
		a.findViewById(R.id.rl_push).performClick();
		TextView area = (TextView) a.findViewById(R.id.tv_area);
		// The entrust tab first shows the member's area name and then the first page of entrusts
		// for that area.
		await(() -> "广东省 广州市".equals(area.getText().toString()) && rows(push) == 20);
		// Row 19 is the last of the first page, so selecting it puts the list at its end and an
		// upward drag counts as a pull-up.
		push.getRefreshableView().setSelection(19);
		await(() -> push.getRefreshableView().getLastVisiblePosition() == 19);
		// 没有网络时上拉什么也不加载，有网后再上拉照常加载
		ShadowConnectivityManager net = shadowOf(a.getSystemService(ConnectivityManager.class));
		// The current network info is kept so it can be restored after the offline pull.
		NetworkInfo online = a.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		net.setActiveNetworkInfo(null);
		drag(push, -400);
		// execute() runs AsyncTasks one after another, so once this empty task reaches
		// onPostExecute, whatever the pull-up queued has finished. The one-element array lets the
		// lambda read the flag.
		boolean[] ran = new boolean[1];
		new AsyncTask<Void, Void, Void>() {// 排在上拉的任务之后
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				ran[0] = true;
			}
		}.execute();
		await(() -> ran[0]);
		// Still 20 rows, so nothing was appended while offline.
		assertEquals(20, rows(push));
		net.setActiveNetworkInfo(online);
		drag(push, -400);
		await(() -> rows(push) == 25);
		// Back at the top, a downward drag refreshes, and the list drops back to the single first
		// page of 20.
		push.getRefreshableView().setSelection(0);
		await(() -> push.getRefreshableView().getFirstVisiblePosition() == 0);
		drag(push, 400);
		await(() -> rows(push) == 20);
		push.getRefreshableView().performItemClick(null, 1, 1);// 委托24，Type 0
		// Type 0 rows start EntrustApplyActivity with the entrust id as the entrustid extra; Type
		// 1 rows start EntrustContestActivity.
		Intent row = shadowOf(a).getNextStartedActivity();
		assertEquals(EntrustApplyActivity.class.getName(), row.getComponent().getClassName());
		assertEquals(2024, row.getLongExtra("entrustid", 0));
		push.getRefreshableView().performItemClick(null, 0, 0);// 委托25，Type 1
		assertEquals(EntrustContestActivity.class.getName(), nextStarted(a));
	}

	@Test
	public void entrustTabWithoutAreaOrEntrusts() throws Exception {
		login();
		// Clearing the member's AreaPath on the backend before MainActivity starts makes the
		// entrust tab show a prompt in place of an area.
		ApiClient.postApi(new JSONObject().put("Token", token()).put("AreaPath", ""), "Update_Member");
		MainActivity a = start(MainActivity.class);
		a.findViewById(R.id.rl_push).performClick();
		TextView area = (TextView) a.findViewById(R.id.tv_area);
		await(() -> "请先完善个人信息".equals(area.getText().toString()));
		// The list's parent holds the error layout with its prompt text and retry button.
		View push = (View) list(a, 1).getParent();
		TextView prompt = (TextView) push.findViewById(R.id.tv_errorpromption);
		assertEquals(a.getString(R.string.notfoundcontent_push), prompt.getText().toString());
		// 地区里没有委托：空视图，重试再查
		ApiClient.postApi(new JSONObject().put("Token", token()).put("AreaPath", "33,3301,330108"), "Update_Member");
		// Blanking the prompt means the wait can only pass once a reload writes the message again.
		prompt.setText("");
		// loadEngineerInfo re-reads the member, who is now in an area with no entrusts, so the
		// not-found text returns and the error layout is visible.
		a.loadEngineerInfo();
		await(() -> area.getText().toString().endsWith("滨江区")
				&& a.getString(R.string.notfoundcontent_push).equals(prompt.getText().toString()));
		assertEquals(View.VISIBLE, push.findViewById(R.id.layout_error).getVisibility());
		prompt.setText("");
		// The retry button queries again and writes the same not-found prompt.
		push.findViewById(R.id.btn_refresh).performClick();
		await(() -> a.getString(R.string.notfoundcontent_push).equals(prompt.getText().toString()));
	}

	@Test
	public void applyFromHomeAfterLoginFollowsRealNameCheck() throws Exception {
		// Logs in through the login screen and waits for the screen it starts.
		awaitStarted(loginOnScreen(StartLoginTest.USER, StartLoginTest.PWD, false));
		MainActivity a = start(MainActivity.class);
		PullToRefreshListView home = list(a, 0);
		await(() -> rows(home) == 8);
		// Lets the engineer-info request finish before the apply screen relies on it.
		joinRequests();// 工程师信息
		int row = 0;
		// The row is found by its title, not by a fixed position.
		while (!"酒店公共广播调试".equals(((Product) home.getRefreshableView().getAdapter().getItem(row)).getTitle())) {
			row++;
		}
		home.getRefreshableView().performItemClick(null, row, row);
		EntrustApplyActivity apply = start(EntrustApplyActivity.class, shadowOf(a).getNextStartedActivity());
		TextView title = (TextView) apply.findViewById(R.id.tv_title);
		await(() -> "酒店公共广播调试".equals(title.getText().toString()));
		// The price is shown as a double, so 950 appears as 950.0.
		assertEquals("950.0", ((TextView) apply.findViewById(R.id.tv_price)).getText().toString());
		apply.apply(null);
		await(apply::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// The backend recorded entrust 1008, the one behind that title, with MyPrice equal to the
		// listed 950.
		assertEquals(950, myApply(1008).getInt("MyPrice"));
		int applied = row;
		// applied copies row because the lambda needs an effectively final variable. The wait ends
		// once the home list shows an apply count of 1 for that row.
		await(() -> ((Product) home.getRefreshableView().getAdapter().getItem(applied)).getApplyCount() == 1);

		// 同一进程里退出，换一个未通过实名认证的账号登录
		a.findViewById(R.id.rl_exit).performClick();
		// confirm accepts the logout dialog, and the screen started after it is awaited.
		confirm();
		awaitStarted(a);
		// Registering a new account needs an SMS code of type 3 first, and the code is read back
		// from the test server.
		ApiClient.postApi(new JSONObject().put("Tel", "13900139000").put("Type", 3), "SMSPostCode");
		ApiClient.postApi(new JSONObject().put("UserName", "13900139000").put("Password", PasswordEncoder.encode("abc123"))
				.put("Code", server.smsCode("13900139000", 3)), "Register_Member");
		awaitStarted(loginOnScreen("13900139000", "abc123", false));
		start(MainActivity.class);
		joinRequests();
		// Entrust 1001 is opened directly by id. This account has not passed real-name checks, so
		// apply only shows a toast and the backend records no application.
		EntrustApplyActivity refused = start(EntrustApplyActivity.class, new Intent().putExtra("entrustid", 1001L));
		await(() -> "写字楼三层网络布线".equals(text(refused, R.id.tv_title)));
		refused.apply(null);
		assertEquals("请通过实名认证后再来申请", ShadowToast.getTextOfLatestToast());
		assertNull(myApply(1001));
	}

	@Test
	public void contestNeedsPriceAndSendsItAsBid() throws Exception {
		MainTabsTest.main();
		// Real-name authentication is stored as 1 so the contest screen accepts a submit.
		PrefsStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setRealNameAuthentication(1);
		EntrustContestActivity c = start(EntrustContestActivity.class, new Intent().putExtra("entrustid", 1002L));
		TextView title = (TextView) c.findViewById(R.id.tv_title);
		await(() -> "门店监控系统安装".equals(title.getText().toString()));
		// An empty price is refused with a toast at once.
		c.submit(null);
		assertEquals("请输入您的报价！", ShadowToast.getTextOfLatestToast());
		((EditText) c.findViewById(R.id.edit_price)).setText(" 4500 ");
		// " 4500 " with spaces is accepted and stored as 4500.
		c.submit(null);
		await(c::isFinishing);
		assertEquals(4500, myApply(1002).getInt("MyPrice"));
		// 已申请过的委托：显示后台的错误，界面不关
		EntrustContestActivity again = start(EntrustContestActivity.class, new Intent().putExtra("entrustid", 1007L));
		((EditText) again.findViewById(R.id.edit_price)).setText("3000");
		again.submit(null);
		// String.valueOf keeps contains from failing while no toast exists yet, because the latest
		// toast text can be null.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("您已经申请过这个委托了"));
		assertFalse(again.isFinishing());
	}
}
