/*
 * Covers the Me tab of MainActivity and the wallet, feedback and about screens reached from it,
 * against the test backend. Each test logs in, starts a screen, waits for the asynchronous loads,
 * and then checks views, stored preferences, started activities or toasts. meTab starts
 * MainActivity and switches to the Me tab. Profile reloads go through the fragment's onRefresh.
 */
package com.elbero.sdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbero.sdd.activity.AboutActivity;
import com.elbero.sdd.activity.FeedbackActivity;
import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.activity.MyWalletActivity;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.util.PrefsStore;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MeTabTest extends BackendTest {
	/** Opens MainActivity on the Me tab and waits for the engineer info. */
	static MainActivity meTab() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.ll_myApp).performClick();
		return main;
	}

	@Test
	public void meTabShowsProfileReloadsAndOpensRows() throws Exception {
		String token = login();
		// Uploads an avatar before the tab opens, so the head picture has an image to load.
		ApiClient.postApi(new JSONObject().put("Token", token).put("extName", "png").put("binaryData",
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="), "Update_Avatar");
		MainActivity main = meTab();
		await(() -> "张工".equals(text(main, R.id.tv_nickname)));
		assertEquals("广东省 广州市", text(main, R.id.tv_servicearea));
		// Service types appear as name(category) joined by commas; the engineer types list each
		// category once.
		assertEquals("综合布线(网络工程),无线覆盖(网络工程),视频监控(安防监控)", text(main, R.id.tv_serviceType));
		assertEquals("网络工程,安防监控", text(main, R.id.tv_enginnertype));
		ImageView head = main.findViewById(R.id.iv_headpic);
		// Waits until the view holds a BitmapDrawable whose bitmap is 1 pixel wide.
		await(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 1);
		PrefsStore prefs = PrefsStore.getInstance(main);
		// Loading the profile also stores the area path and the area text in preferences.
		assertEquals("44,4401", prefs.getAreaPath());
		assertEquals("广东省 广州市", prefs.getServiceArea());

		ApiClient.postApi(new JSONObject().put("Token", token).put("FullName", "李工"), "Update_Member");
		// onRefresh reloads the profile and picks up the name changed on the backend.
		main.meFragment.onRefresh();
		await(() -> "李工".equals(text(main, R.id.tv_nickname)));

		// Each row is paired with the activity its click starts; both the order row and the record
		// row open OrderRecordActivity.
		int[] rows = { R.id.rl_mywallet, R.id.rl_myorder, R.id.rl_record, R.id.rl_about, R.id.rl_feedback, R.id.rl_userinterface };
		String[] screens = { "MyWalletActivity", "OrderRecordActivity", "OrderRecordActivity", "AboutActivity",
				"FeedbackActivity", "UserInfoUpdateActivity" };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals("com.elbero.sdd.activity." + screens[i], nextStarted(main));
		}
		// 后台拒绝旧 token：显示它的错误，个人信息仍用上次取到的资料打开
		ApiClient.postApi(new JSONObject().put("Token", token), "logout");
		// After logout the old token gets error 10000001, shown in a toast with the code and the
		// message on two lines.
		main.meFragment.onRefresh();
		awaitToast("错误代码：10000001\n登录已失效，请重新登录");
		main.findViewById(R.id.rl_userinterface).performClick();
		// The editor still receives the last profile that loaded, as JSON in the data extra.
		assertEquals("李工", new JSONObject(shadowOf(main).getNextStartedActivity().getStringExtra("data")).getString("FullName"));
	}

	@Test
	public void userTypeTwoIsRefusedTheEditor() throws Exception {
		login();
		// With user type 2, the editor row shows a toast and starts nothing.
		PrefsStore.getInstance(RuntimeEnvironment.getApplication()).setUserType(2);
		MainActivity main = meTab();
		await(() -> "张工".equals(text(main, R.id.tv_nickname)));
		main.findViewById(R.id.rl_userinterface).performClick();
		assertEquals(main.getString(R.string.info_click_error), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(main));
	}

	@Test
	public void walletShowsBalanceAndRecordsPageByPage() throws Exception {
		login();
		JSONArray records = new JSONArray();
		// 25 records make two pages, 20 and then 5.
		for (int i = 1; i <= 25; i++) {
			records.put(new JSONObject().put("MemberId", 1).put("Title", "赏金" + i).put("AddTime", "2026-12-01T10:00:00")
					.put("Amount", i));
		}
		server.setTable("walletRecords", records.toString());
		MyWalletActivity wallet = start(MyWalletActivity.class);
		PullToRefreshListView list = wallet.findViewById(R.id.ptrsview);
		await(() -> "1280.5".equals(text(wallet, R.id.tv_balance)) && rows(list) == 20);
		assertEquals("36", text(wallet, R.id.tv_coin));
		((TextView) wallet.findViewById(R.id.tv_balance)).setText("");
		drag(list, 400);
		await(() -> "1280.5".equals(text(wallet, R.id.tv_balance)) && rows(list) == 20);
		// Scrolling to the end loads the second page.
		scrollToEnd(list);
		await(() -> rows(list) == 25);
	}

	@Test
	public void feedbackChecksInputAndSends() throws Exception {
		login();
		FeedbackActivity a = start(FeedbackActivity.class);
		// Each case holds content, phone and the expected toast. They run in order: empty content,
		// empty phone, malformed phone, then a valid submit.
		String[][] cases = { { "", "13800138000", "对不起，请输入反馈内容再提交" }, { "打不开", "", "对不起，请输入电话再提交" },
				{ "打不开", "12345", "对不起，请输入正确的手机号" }, { "打不开", "13800138000", "提交成功" } };
		for (String[] c : cases) {
			((EditText) a.findViewById(R.id.edit_feedback)).setText(c[0]);
			((EditText) a.findViewById(R.id.edit_tel)).setText(c[1]);
			a.submit(null);
			await(() -> c[2].equals(ShadowToast.getTextOfLatestToast()));
		}
		// The screen is finishing after the successful submit.
		assertTrue(a.isFinishing());
	}

	@Test
	public void aboutShowsAndGoesBack() {
		AboutActivity a = start(AboutActivity.class);
		// The content text is on screen, and the back button finishes the activity.
		assertTrue(a.findViewById(R.id.tv_content).isShown());
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}
}
