/*
 * Checks MainActivity's tab bar, how it handles new intents, and the update check it runs some
 * seconds after start. main logs in and builds the activity through its lifecycle, and other test
 * classes reuse it as well. Tab state is read from each tab's icon resource and text colour. The
 * update tests advance the main looper's clock to fire the delayed check, then wait for the
 * request thread to report back.
 */
package com.elbero.sdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.util.PrefsStore;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTabsTest extends BackendTest {

	static ActivityController<MainActivity> main() throws Exception {
		login();
		// setup() takes the activity through create, start and resume to visible. The controller
		// itself is returned so tests can send newIntent later.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static void assertTab(MainActivity a, int icon, int text, int iconRes, int color) {
		// The icon is compared by the resource its drawable was created from, and the text by its
		// resolved colour, so a selected tab and a normal tab differ in both.
		assertEquals(iconRes, shadowOf(((ImageView) a.findViewById(icon)).getDrawable()).getCreatedFromResId());
		assertEquals(a.getResources().getColor(color), ((TextView) a.findViewById(text)).getCurrentTextColor());
	}

	@Test
	public void tabClickAndSwipeSwitchPageAndColours() throws Exception {
		MainActivity a = main().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.tabpager);
		// Clicking the entrust tab selects page 1 and switches only that tab to its pressed icon
		// and colour.
		a.findViewById(R.id.rl_push).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTab(a, R.id.iv_push, R.id.tv_push, R.drawable.push_icon_p, R.color.tab_text_p);
		assertTab(a, R.id.iv_home, R.id.tv_home, R.drawable.home_icon_n, R.color.tab_text_n);
		pager.setCurrentItem(2);// 滑动
		assertTab(a, R.id.iv_myApp, R.id.tv_myApp, R.drawable.me_icon_p, R.color.tab_text_p);
		assertTab(a, R.id.iv_push, R.id.tv_push, R.drawable.push_icon_n, R.color.tab_text_n);
	}

	@Test
	public void newIntentShowsTabCancelsNotificationReloadsProfile() throws Exception {
		ActivityController<MainActivity> c = main();
		MainActivity a = c.get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.tabpager);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting notification 7 first lets the test see that an intent carrying nid 7 cancels it.
		nm.notify(7, new Notification());
		// index picks the page and nid the notification to cancel; going to page 1 this way starts
		// nothing else.
		c.newIntent(new Intent().putExtra("index", 1).putExtra("nid", 7));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0, shadowOf(nm).size());
		assertNull(nextStarted(a));
		// Going to page 0 through an intent also starts SystemInfoActivity.
		c.newIntent(new Intent().putExtra("index", 0));
		assertEquals(0, pager.getCurrentItem());
		assertEquals("com.elbero.sdd.activity.SystemInfoActivity", nextStarted(a));

		ApiClient.postApi(new JSONObject().put("Token", PrefsStore.getInstance(a).getToken()).put("FullName", "李工"),
				"Update_Member");
		// userinfoupdate shows a toast and reloads the profile, which now carries the name just
		// changed on the backend.
		c.newIntent(new Intent().putExtra("userinfoupdate", true));
		assertEquals("信息完善成功", ShadowToast.getTextOfLatestToast());
		TextView name = (TextView) a.findViewById(R.id.tv_nickname);
		await(() -> "李工".equals(name.getText().toString()));
	}

	@Test
	public void delayedUpdateCheckOffersNewerVersionAndDownloads() throws Exception {
		// The test server reports version code 2, so the delayed check finds an update to offer.
		server.setVersionCode(2);
		MainActivity a = main().get();
		// Six seconds of main-looper time make the delayed update check fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the dialog downloads the package. The wait keeps taking started activities
		// until one is an ACTION_VIEW intent for it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		await(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The downloaded package file exists and is not empty.
		assertTrue(new File(install[0].getData().getPath()).length() > 0);
	}

	@Test
	public void delayedUpdateCheckSilentWhenUpToDate() throws Exception {
		main();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		joinRequests(); // 等查询版本的请求线程结束
		// Idling again runs whatever the finished thread posted, so any dialog it opened would
		// exist before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.called("GetNewVersion"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
