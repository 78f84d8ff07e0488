/*
 * Covers the first start through guide and welcome, login checks and server errors, remembered
 * passwords with automatic login on later starts, logout, and the back key on main. USER, PWD and
 * MAIN are shared with RegisterTest, and prefs() reads the application's PrefsStore to check the
 * stored token and password.
 */
package com.elbero.sdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.elbero.sdd.activity.FoundPwdActivity;
import com.elbero.sdd.activity.GuideActivity;
import com.elbero.sdd.activity.LoginActivity;
import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.activity.RegisterOneActivity;
import com.elbero.sdd.activity.SplashActivity;
import com.elbero.sdd.activity.WelcomeActivity;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.common.ActivityStack;
import com.elbero.sdd.common.PasswordEncoder;
import com.elbero.sdd.util.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartLoginTest extends BackendTest {
	/**
	 * An account the backend accepts with this password; logins with this pair succeed.
	 */
	static final String USER = "13800138000", PWD = "abc123";
	static final String MAIN = MainActivity.class.getName(), LOGIN = LoginActivity.class.getName();

	PrefsStore prefs() {
		return PrefsStore.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Feeds a down, a halfway move and an up at y 300, 20 ms apart, straight to onTouchEvent. For
	 * example, swipe(activity, 300, 100) is a 200 px left swipe.
	 */
	static void swipe(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void firstStartGuideSwipesToWelcome() {
		assertEquals(GuideActivity.class.getName(), nextStarted(start(SplashActivity.class)));
		GuideActivity g = start(GuideActivity.class);
		ViewFlipper pages = g.findViewById(R.id.viewFlipper);
		// An 80 px left swipe (300 to 220) leaves page 0, and two 200 px swipes reach page 2.
		swipe(g, 300, 220);
		assertEquals(0, pages.getDisplayedChild());
		swipe(g, 300, 100);
		swipe(g, 300, 100);
		assertEquals(2, pages.getDisplayedChild());
		swipe(g, 100, 300);
		assertEquals(1, pages.getDisplayedChild());
		// From page 1 a left swipe only reaches the last page; the next one opens WelcomeActivity
		// and finishes the guide.
		swipe(g, 300, 100);
		assertNull(nextStarted(g));
		swipe(g, 300, 100);
		assertEquals(WelcomeActivity.class.getName(), nextStarted(g));
		assertTrue(g.isFinishing());
	}

	@Test
	public void welcomeOpensLoginOrRegisterOrExits() {
		WelcomeActivity w = start(WelcomeActivity.class);
		w.login(null);
		assertEquals(LOGIN, nextStarted(w));
		w = start(WelcomeActivity.class);
		w.register(null);
		assertEquals(RegisterOneActivity.class.getName(), nextStarted(w));
		w = start(WelcomeActivity.class);
		w.exit(null);
		assertTrue(w.isFinishing());
	}

	@Test
	public void loginRemembersPasswordAndRegistersPush() throws Exception {
		// With remember on, login stores a token and the encoded password, sends the installation
		// and subscribes to private.
		LoginActivity a = loginOnScreen(USER, PWD, true);
		assertEquals(MAIN, awaitStarted(a));
		assertFalse(prefs().getToken().isEmpty());
		assertEquals(PasswordEncoder.encode(PWD), prefs().getPassword());
		assertEquals(AVInstallation.getCurrentInstallation().getInstallationId(),
				new JSONObject(server.installation(USER)).getString("DeviceToken"));
		assertTrue(PushService.getSubscribedChannels(a).contains("private"));
		a = start(LoginActivity.class);
		assertEquals(USER, text(a, R.id.edit_account));
		// The password field shows PWD in plain form, although prefs hold the encoded one.
		assertEquals(PWD, text(a, R.id.edit_pwd));

		awaitStarted(loginOnScreen(USER, PWD, false));
		// Logging in without remember clears the stored password, and the field comes up empty.
		assertEquals("", prefs().getPassword());
		assertEquals("", text(start(LoginActivity.class), R.id.edit_pwd));
	}

	@Test
	public void loginRulesWrongPasswordForgetAndBack() {
		// An empty account, a dash in the account and a space in the password each fail locally
		// with their own toast, and none of them shows a dialog.
		loginOnScreen("", PWD, false);
		assertEquals("帐号或者密码不能为空，\n请输入后再登录！", ShadowToast.getTextOfLatestToast());
		loginOnScreen("1380-0138", PWD, false);
		assertEquals("账号格式错误！", ShadowToast.getTextOfLatestToast());
		loginOnScreen(USER, "abc 123", false);
		assertEquals("用户名或密码错误！", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// A well-formed wrong password reaches the backend, which answers 10000002, and no screen
		// is started.
		LoginActivity a = loginOnScreen(USER, "abc124", false);
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("错误代码"));
		assertEquals("错误代码：10000002\n用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(a));
		a.forget(null);
		assertEquals(FoundPwdActivity.class.getName(), nextStarted(a));
		a = start(LoginActivity.class);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(WelcomeActivity.class.getName(), nextStarted(a));
	}

	@Test
	public void autoLoginAtLaterStart() throws Exception {
		awaitStarted(loginOnScreen(USER, PWD, true));
		String token = prefs().getToken();
		// With a remembered password, splash logs in again and stores a new, non-empty token.
		assertEquals(MAIN, awaitStarted(start(SplashActivity.class)));
		assertNotEquals(token, prefs().getToken());
		assertFalse(prefs().getToken().isEmpty());

		// 同一进程里：不再记住密码后再次启动，进登录页
		awaitStarted(loginOnScreen(USER, PWD, false));
		// Without a remembered password, splash opens login and the token is empty.
		assertEquals(LOGIN, awaitStarted(start(SplashActivity.class)));
		assertEquals("", prefs().getToken());

		// 记住的密码已在别处改掉：自动登录失败，进登录页并清掉 token
		awaitStarted(loginOnScreen(USER, PWD, true));
		// Changes USER's password to abc456 through the API, first with a type-16 code and then
		// with ForgetPassword, so the remembered password fails on the next start.
		ApiClient.postApi(new JSONObject().put("Tel", USER).put("Type", 16), "SMSPostCode");
		ApiClient.postApi(new JSONObject().put("Tel", USER).put("Code", server.smsCode(USER, 16))
				.put("NewPassword", PasswordEncoder.encode("abc456")), "ForgetPassword");
		assertEquals(LOGIN, awaitStarted(start(SplashActivity.class)));
		assertEquals("", prefs().getToken());
	}

	@Test
	public void logoutFromMeTab() throws Exception {
		awaitStarted(loginOnScreen(USER, PWD, false));
		String token = prefs().getToken();
		MainActivity main = start(MainActivity.class);
		// Logout needs a confirmed dialog. Then login opens, main finishes, the token and all
		// channels are cleared, and the old token gets 10000001.
		main.findViewById(R.id.rl_exit).performClick();
		confirm();
		assertEquals(LOGIN, awaitStarted(main));
		assertTrue(main.isFinishing());
		assertEquals("", prefs().getToken());
		assertTrue(PushService.getSubscribedChannels(main).isEmpty());
		assertEquals("10000001", ApiClient.postApi(new JSONObject().put("Token", token), "GetEngineerInfo").getString("ResultNo"));
	}

	@Test
	public void backKeyOnMainLeavesEveryScreen() throws Exception {
		login();
		WelcomeActivity below = start(WelcomeActivity.class);
		MainActivity main = start(MainActivity.class);
		// Back only asks. After confirm, main and the screen below it finish, and
		// ActivityStack.activities is empty.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		confirm();
		assertTrue(main.isFinishing());
		assertTrue(below.isFinishing());
		assertTrue(ActivityStack.activities.isEmpty());
	}
}
