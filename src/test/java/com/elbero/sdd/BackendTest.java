package com.elbero.sdd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elbero.sdd.activity.LoginActivity;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.common.PasswordEncoder;
import com.elbero.sdd.util.PrefsStore;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Base of the app's tests: a fresh backend stand-in on the port that api.properties names, the app's
 * singletons reset as at a new process start, and waiting for the app's request threads.
 */
@RunWith(ApacheHttpRunner.class)
@Config(application = MyApplication.class)
public abstract class BackendTest {
	protected BackendServer server;
	private Set<Thread> threadsBefore;

	@Before
	public void startBackend() throws Exception {
		threadsBefore = Thread.getAllStackTraces().keySet();
		// the port is the one api.properties names: test runs side by side take it in turn
		for (long end = System.currentTimeMillis() + 600000; server == null; Thread.sleep(50)) {
			try {
				server = BackendServer.start(18089);
			} catch (java.net.BindException busy) {
				if (System.currentTimeMillis() > end) {
					throw busy;
				}
			}
		}
		for (String name : new String[] { "com.elbero.sdd.util.PrefsStore", "com.elbero.sdd.util.LoginHelper",
				"com.elbero.sdd.common.ImageLoader", "com.elbero.sdd.receiver.CustomBroadCast",
				"com.elbero.sdd.common.ActivityStack", "com.elbero.sdd.common.AreaActivityStack",
				"com.elbero.sdd.ui.PublishActivityStack", "com.avos.avoscloud.PushService" }) {
			reset(Class.forName(name));
		}
	}

	@After
	public void stopBackend() throws InterruptedException {
		joinRequests(); // so that no answer of this test reaches the next one
		server.stop();
	}

	/** Waits for the threads that the app started in this test (its requests and downloads) to end. */
	protected void joinRequests() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!threadsBefore.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(Math.max(1, end - System.currentTimeMillis()));
			}
		}
	}

	/** Nulls a singleton's instance and empties its static lists, as a new process would have them. */
	private static void reset(Class<?> type) throws IllegalAccessException {
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
				continue;
			}
			field.setAccessible(true);
			if (Collection.class.isAssignableFrom(field.getType())) {
				((Collection<?>) field.get(null)).clear();
			} else if (!Modifier.isFinal(field.getModifiers())) {
				field.set(null, null);
			}
		}
	}

	/** Runs the main looper until the condition holds (request threads post their answers to it). */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Logs in with a real Login_Member call and stores what the login screen stores; returns the token. */
	protected static String login(String user, String password) throws Exception {
		JSONObject r = ApiClient.postApi(new JSONObject().put("UserName", user)
				.put("Password", PasswordEncoder.encode(password)), "Login_Member");
		PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
		prefs.setToken(r.getString("Token"));
		prefs.setMemberId(Integer.parseInt(r.getString("MemberID")));
		prefs.setUserType(r.getInt("UserType"));
		return r.getString("Token");
	}

	/** Logs the seeded account in. */
	protected static String login() throws Exception {
		return login("13800138000", "abc123");
	}

	/** 在登录页输入账号、密码，勾选或不勾选记住密码，点登录 */
	protected static LoginActivity loginOnScreen(String user, String pwd, boolean remember) {
		LoginActivity a = start(LoginActivity.class);
		set(a, R.id.edit_account, user);
		set(a, R.id.edit_pwd, pwd);
		((CheckBox) a.findViewById(R.id.checkbox_remember_pwd)).setChecked(remember);
		a.login(null);
		return a;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void set(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	protected static void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Presses a button of the dialog and runs what the press posts. */
	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void confirm() {
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Rows of a pull-to-refresh list, without its footer. */
	protected static int rows(PullToRefreshListView v) {
		ListView list = v.getRefreshableView();
		return list.getCount() - list.getFooterViewsCount();
	}

	/** Scrolls to the list's last row and stops there, which loads the next page. */
	protected static void scrollToEnd(PullToRefreshListView v) {
		ListView list = v.getRefreshableView();
		list.setSelection(list.getCount() - 2);// 最后一行（底部提示不可选）
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		v.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger dragged dy pixels over the view (positive pulls down). */
	protected static void drag(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 500 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 500 + dy, 0));
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** The class of the next activity that the given one started, or null. */
	protected static String nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Waits until the given activity starts another one; returns that one's class name. */
	protected static String awaitStarted(Activity activity) {
		String[] next = new String[1];
		await(() -> (next[0] = nextStarted(activity)) != null);
		return next[0];
	}
}
