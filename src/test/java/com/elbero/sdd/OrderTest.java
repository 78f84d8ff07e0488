/*
 * Tests the order list, the bidding record list, and the order screen's status actions, photo
 * report upload and acceptance request, all against the test backend. Before each test, external
 * storage is marked mounted and the account logs in. The helpers open a list by type, open an
 * order and wait for its title, read an order straight from the backend, and wait for an order
 * screen to finish with a given result code. That result code tells which action ran. Photo
 * picking reuses RealNameTest's picker helpers, JPEG writer and media provider.
 */
package com.elbero.sdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbero.sdd.activity.OrderActivity;
import com.elbero.sdd.activity.OrderRecordActivity;
import com.elbero.sdd.activity.RecordActivity;
import com.elbero.sdd.activity.SelectPicPopupWindow;
import com.elbero.sdd.common.PasswordEncoder;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.model.Post;
import com.elbero.sdd.util.PrefsStore;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.renvanix.ui.HorizontalListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends BackendTest {
	@Before
	public void loggedIn() throws Exception {
		// External storage is reported mounted for every test, ahead of the login.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login();
	}

	static OrderRecordActivity records(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderRecordActivity.class);
		// Type 0 sends no extra and gets the order list; other types go in the type extra, with 1
		// giving bidding records.
		return start(OrderRecordActivity.class, type == 0 ? intent : intent.putExtra("type", type));
	}

	static OrderActivity order(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("orderid", id);
		OrderActivity a = start(OrderActivity.class, intent);
		// An empty title means the order has not loaded yet.
		await(() -> !((TextView) a.findViewById(R.id.tv_title)).getText().toString().isEmpty());
		return a;
	}

	static JSONObject detail(long id) throws Exception {
		// Reads the order straight from the backend, so tests check stored state rather than what
		// the screen shows.
		return ApiClient.postApi(new JSONObject().put("Id", id)
				.put("Token", PrefsStore.getInstance(RuntimeEnvironment.getApplication()).getToken()), "GetWSHSerOrderDetail")
				.getJSONObject("SerOrder");
	}

	static void awaitResult(OrderActivity a, int code) {
		// Each action ends by finishing the screen with its own result code.
		await(a::isFinishing);
		assertEquals(code, shadowOf(a).getResultCode());
	}

	@Test
	public void orderListOpensOrderAndReloadsOnResult() throws Exception {
		OrderRecordActivity a = records(0);
		PullToRefreshListView v = a.findViewById(R.id.ptrsview);
		ListView list = v.getRefreshableView();
		await(() -> rows(v) == 10);
		list.performItemClick(null, 4, 0);// 新的在前：9009, 9006, 9005, 9004, 9003 ...
		IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		// The order is opened for result so that the list can reload when the order screen
		// returns.
		assertEquals(9003L, open.intent.getLongExtra("orderid", 0));
		OrderActivity order = start(OrderActivity.class, open.intent);
		await(() -> "开始工作".equals(((TextView) order.findViewById(R.id.btn_submit)).getText().toString()));
		// For an order waiting to start, submit notifies the employer and finishes with code 12.
		order.submit(null);
		awaitResult(order, 12);
		// Handing result 12 back makes the list show a toast and reload; the wait expects row 4 to
		// be working and still 10 rows.
		shadowOf(a).receiveResult(open.intent, 12, shadowOf(order).getResultIntent());
		assertEquals("已通知雇主开始工作", ShadowToast.getTextOfLatestToast());
		await(() -> "工作中".equals(((Post) list.getAdapter().getItem(4)).getStatusText()) && rows(v) == 10);
		scrollToEnd(v);// 只有一页
		awaitToast("已经到底啦");

		// 新注册的账号没有订单，也没有竞价记录
		ApiClient.postApi(new JSONObject().put("Tel", "13900139000").put("Type", 3), "SMSPostCode");
		ApiClient.postApi(new JSONObject().put("UserName", "13900139000").put("Password", PasswordEncoder.encode("abc123"))
				.put("Code", server.smsCode("13900139000", 3)), "Register_Member");
		// Switches the session to the new account before the list screens open.
		login("13900139000", "abc123");
		OrderRecordActivity none = records(0);
		awaitToast("对不起，您还没有订单");
		assertEquals(View.VISIBLE, none.findViewById(R.id.ll_no_order).getVisibility());
		// Type 1 is the bidding record list, which is also empty for this account.
		records(1);
		awaitToast("对不起，您还没有竞价记录");
	}

	@Test
	public void statusActions() throws Exception {
		OrderActivity a = order(9002);// 待托管赏金：提醒雇主
		a.submit(null);
		// For an order waiting on the bounty, submit sends a reminder and finishes with 11.
		awaitResult(a, 11);

		a = order(9005);// 工作中，有秘钥：凭秘钥确认
		// An order with a key shows the install panel and hides the factory one.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_install).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_factory).getVisibility());
		EditText key = a.findViewById(R.id.edit_key);
		key.setText(" 734 ");
		a.submit(null);
		// " 734 " is refused at once on the device. The well-formed but wrong 7343 goes to the
		// backend and gets error 20000004.
		assertEquals("您输入的秘钥有误！", ShadowToast.getTextOfLatestToast());
		key.setText("7343");
		a.submit(null);
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("错误代码：20000004"));
		key.setText("7342");
		a.submit(null);
		// The correct key finishes with code 9, and the backend status becomes 6.
		awaitResult(a, 9);
		assertEquals(6, detail(9005).getInt("Status"));

		a = order(9001);// 待接受：取消要先确认
		// Cancel asks for confirmation first. After confirm, the screen returns code 10 with
		// isCancel set, and the order status becomes -1.
		a.cancelOrder(null);
		confirm();
		awaitResult(a, 10);
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isCancel", false));
		assertEquals(-1, detail(9001).getInt("Status"));

		a = order(9006);// 待验收
		// An order awaiting acceptance hides submit, and cancel only shows a toast.
		assertEquals(View.GONE, a.findViewById(R.id.btn_submit).getVisibility());
		a.cancelOrder(null);
		assertEquals("您已处于待验收状态!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportPhotosThenApplyForAcceptance() throws Exception {
		OrderActivity a = order(9004);// 工作中，无秘钥
		// Without a key, the factory panel shows and the cancel button reads as the acceptance
		// request.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_factory).getVisibility());
		assertEquals("申请验收", ((TextView) a.findViewById(R.id.btn_cancel)).getText().toString());
		a.submit(null);
		// Submit checks for a report photo on the device. Cancel, acting as the acceptance
		// request, goes to the backend, which refuses with 20000003.
		assertEquals("请先上传报告单后再提交！", ShadowToast.getTextOfLatestToast());
		a.cancelOrder(null);// 还没有报告单，后台不受理
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("错误代码：20000003"));

		HorizontalListView photos = a.findViewById(R.id.hlv_update);
		photos.performItemClick(null, 0, 0);
		// The first tile opens the picker with remind 6. The value drops by the photos already
		// chosen, so after two are picked it is 4.
		assertEquals(6, shadowOf(a).peekNextStartedActivityForResult().intent.getIntExtra("remind", 0));
		// 图片浏览页按所选返回文件路径
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		ArrayList<String> picked = new ArrayList<>(Arrays.asList(RealNameTest.jpeg(new File(dir, "r1.jpg")),
				RealNameTest.jpeg(new File(dir, "r2.jpg"))));
		// viaPicker goes through the pick popup to the image browser and returns the browser's
		// intent, which carries the same remind value.
		Intent browser = RealNameTest.viaPicker(a, new Intent().putExtra("dataList", picked));
		assertEquals("com.example.imagescan.MainActivity", browser.getComponent().getClassName());
		assertEquals(6, browser.getIntExtra("remind", 0));
		photos.performItemClick(null, 0, 0);
		assertEquals(4, shadowOf(a).peekNextStartedActivityForResult().intent.getIntExtra("remind", 0));
		// Cancelling the second pick adds nothing; a second later the strip's adapter holds 4
		// items.
		RealNameTest.viaPicker(a, null);
		RealNameTest.afterASecond();
		assertEquals(4, photos.getAdapter().getCount());
		// Long-pressing item 2 and confirming removes it, leaving 3 items.
		photos.getOnItemLongClickListener().onItemLongClick(photos, null, 2, 0);
		confirm();
		assertEquals(3, photos.getAdapter().getCount());

		// Submit uploads the report photos and finishes with 8; the backend then lists two paths
		// under the test server's files location.
		a.submit(null);
		awaitResult(a, 8);
		JSONArray paths = new JSONArray(detail(9004).getString("PathList"));
		assertEquals(2, paths.length());
		assertTrue(paths.getString(0).startsWith("http://127.0.0.1:18089/files/"));

		a = order(9004);// 已上传的照片不再上传
		a.submit(null);
		awaitResult(a, 8);
		assertEquals(paths.toString(), detail(9004).getString("PathList"));
		// With a report on file, the acceptance request finishes with 13 and the status becomes 5.
		a = order(9004);
		a.cancelOrder(null);
		awaitResult(a, 13);
		assertEquals(5, detail(9004).getInt("Status"));
	}

	/** 工作中、无秘钥的订单 9004，已从图片浏览页选了一张报告单 */
	static OrderActivity withReportPhoto(String photo) throws Exception {
		OrderActivity a = order(9004);
		// selectpic starts the picker for result, and viaPicker then returns the single photo as
		// the browser's dataList.
		a.selectpic(null);
		RealNameTest.viaPicker(a, new Intent().putExtra("dataList", new ArrayList<>(Arrays.asList(photo))));
		return a;
	}

	@Test
	public void submitDoesNotWaitForPhotoUpload() throws Exception {
		OrderActivity a = withReportPhoto(RealNameTest.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "r1.jpg")));
		// Submit is called while this thread holds the server's lock. Finishing with 8 after the
		// block shows that submit returned without waiting on the upload.
		synchronized (server) {// 后台正忙：提交即返回，上传在后台等它
			a.submit(null);
		}
		awaitResult(a, 8);
	}

	@Test
	public void rejectedPhotoUploadClosesProgressAndShowsWhy() throws Exception {
		// An empty file is picked as the report, and the backend rejects it with 20000001; the
		// progress dialog must be closed afterwards.
		File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.jpg");
		empty.createNewFile();
		OrderActivity a = withReportPhoto(empty.getPath());
		a.submit(null);
		awaitToast("错误代码：20000001\n文件内容为空");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void reportButtonPicksInImageBrowser() throws Exception {
		// Registers RealNameTest's media provider under the media authority with two JPEGs, so the
		// image browser lists them.
		Robolectric.setupContentProvider(RealNameTest.Media.class, "media");
		RealNameTest.Media.files.clear();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		RealNameTest.Media.files.add(RealNameTest.jpeg(new File(dir, "r1.jpg")));
		RealNameTest.Media.files.add(RealNameTest.jpeg(new File(dir, "r2.jpg")));
		OrderActivity a = order(9004);
		a.selectpic(null);// 上传报告单
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		SelectPicPopupWindow popup = start(SelectPicPopupWindow.class, req.intent);
		popup.findViewById(R.id.btn_pick_photo).performClick();// 从相册选择
		IntentForResult scan = shadowOf(popup).getNextStartedActivityForResult();
		Activity browser = start(com.example.imagescan.MainActivity.class, scan.intent);
		// The browser's views are reached by position: the root's second child wraps the photo
		// grid, and its third child is the confirm button.
		ViewGroup root = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		GridView grid = (GridView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		root.getChildAt(2).performClick();// 确定
		// Results are chained back by hand, first from the browser to the popup, then from the
		// popup to the order screen.
		shadowOf(popup).receiveResult(scan.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		shadowOf(a).receiveResult(req.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		// Two picked photos leave 3 items in the strip.
		assertEquals(3, ((HorizontalListView) a.findViewById(R.id.hlv_update)).getAdapter().getCount());
	}

	@Test
	public void biddingRecordOpensRecord() {
		// Type 1 opens the bidding records, one row for this account.
		OrderRecordActivity a = records(1);
		PullToRefreshListView v = a.findViewById(R.id.ptrsview);
		ListView list = v.getRefreshableView();
		await(() -> rows(v) == 1);
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(1L, open.getLongExtra("recordid", 0));
		RecordActivity r = start(RecordActivity.class, open);
		TextView price = r.findViewById(R.id.tv_price);
		await(() -> price.getText().length() > 0);
		// The bid price is shown as a double, so 4200 appears as 4200.0.
		assertEquals("4200.0", price.getText().toString());
		assertFalse(((TextView) r.findViewById(R.id.tv_title)).getText().toString().isEmpty());
	}
}
