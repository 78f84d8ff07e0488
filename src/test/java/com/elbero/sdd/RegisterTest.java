/*
 * Drives the registration, password-reset and registration-success screens under Robolectric,
 * reading SMS codes and saved installations back from server to check what the screens sent.
 * Fields are filled with set, and handlers are clicked or called directly. Local validation toasts
 * are read at once, while results that go through the backend are waited for. The reset test ends
 * by logging in with the new password.
 */
package com.elbero.sdd;

import static com.elbero.sdd.StartLoginTest.MAIN;
import static com.elbero.sdd.StartLoginTest.PWD;
import static com.elbero.sdd.StartLoginTest.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.elbero.sdd.activity.LoginActivity;
import com.elbero.sdd.activity.FoundPwdActivity;
import com.elbero.sdd.activity.PwdResetActivity;
import com.elbero.sdd.activity.RegisterOneActivity;
import com.elbero.sdd.activity.RegisterSuccessActivity;
import com.elbero.sdd.activity.RegisterTwoActivity;
import com.elbero.sdd.activity.ServiceActivity;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.util.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends BackendTest {
	static final String NEW = "13912345678";

	@Test
	public void registerStepOne() throws Exception {
		RegisterOneActivity a = start(RegisterOneActivity.class);
		Button obtain = a.findViewById(R.id.btn_obtain), next = a.findViewById(R.id.btn_next);
		set(a, R.id.edit_account, "12812345678");
		// 12812345678 leaves both the code button and next turned off.
		assertFalse(obtain.isEnabled() || next.isClickable());
		set(a, R.id.edit_account, NEW);
		assertTrue(obtain.isEnabled() && next.isClickable());
		obtain.performClick();
		// Waits until the backend holds a type-3 code for NEW and the button text has turned into
		// digits only.
		await(() -> server.smsCode(NEW, 3) != null && obtain.getText().toString().matches("\\d+"));
		// While it shows digits, the button takes no further clicks.
		assertFalse(obtain.isClickable());
		next.performClick();
		// An empty code field fails locally, so the toast is read without waiting.
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		a.look(null);
		assertEquals(ServiceActivity.class.getName(), nextStarted(a));
		set(a, R.id.edit_code, server.smsCode(NEW, 3));
		next.performClick();
		// Step two gets the phone and code as the extras telephone and checkcode, which stepTwo
		// builds by hand.
		Intent two = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterTwoActivity.class.getName(), two.getComponent().getClassName());
		assertEquals(NEW, two.getStringExtra("telephone"));
		assertEquals(server.smsCode(NEW, 3), two.getStringExtra("checkcode"));

		// 发送条数到上限：服务器回 Id "0"，获取按钮关掉
		a = start(RegisterOneActivity.class);
		// With the request sent above, these make five type-3 sends for NEW. The request from
		// obtainCode then gets the limit toast, and the button turns off.
		for (int i = 0; i < 4; i++) {
			ApiClient.postApi(new JSONObject().put("Tel", NEW).put("Type", 3), "SMSPostCode");
		}
		set(a, R.id.edit_account, NEW);
		a.obtainCode(null);
		awaitToast("验证码已到上限");
		assertFalse(((Button) a.findViewById(R.id.btn_obtain)).isEnabled());
	}

	/**
	 * Starts step two the way step one would, fills both password fields and calls register
	 * directly. It returns the activity so callers can wait on what it starts.
	 */
	RegisterTwoActivity stepTwo(String code, String pwd, String repwd) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterTwoActivity.class)
				.putExtra("telephone", NEW).putExtra("checkcode", code);
		RegisterTwoActivity a = start(RegisterTwoActivity.class, intent);
		set(a, R.id.edit_pwd, pwd);
		set(a, R.id.edit_repwd, repwd);
		a.register(null);
		return a;
	}

	@Test
	public void registerStepTwo() throws Exception {
		// Each row is a password and its expected toast: abc12 has 5 characters, below 6, while
		// abc-123 has 7, so only its dash fails it.
		String[][] rules = { { "", "密码不能为空！" }, { "abc12", "密码位数必须是6-15位！" },
				{ "abc-123", "密码中有非法字符，请检查！" } };
		for (String[] rule : rules) {
			stepTwo("1", rule[0], rule[0]);
			assertEquals(rule[1], ShadowToast.getTextOfLatestToast());
		}
		stepTwo("1", "abc123", "abc124");
		assertEquals("两个密码不一致！", ShadowToast.getTextOfLatestToast());

		ApiClient.postApi(new JSONObject().put("Tel", NEW).put("Type", 3), "SMSPostCode");
		String code = server.smsCode(NEW, 3);
		// Picks a code sure to differ from the real one, which the backend refuses with 10000004.
		stepTwo(code.equals("000000") ? "111111" : "000000", "abc123", "abc123");
		awaitToast("错误代码：10000004\n验证码错误");

		// The right code registers: main opens, NEW becomes the stored username, and an
		// installation with the local id as DeviceToken is sent.
		RegisterTwoActivity a = stepTwo(code, "abc123", "abc123");
		assertEquals(MAIN, awaitStarted(a));
		assertEquals(NEW, PrefsStore.getInstance(a).getUsername());
		await(() -> server.installation(NEW) != null);
		assertEquals(AVInstallation.getCurrentInstallation().getInstallationId(),
				new JSONObject(server.installation(NEW)).getString("DeviceToken"));
	}

	@Test
	public void forgottenPassword() throws Exception {
		FoundPwdActivity a = start(FoundPwdActivity.class);
		Button obtain = a.findViewById(R.id.btn_obtain), next = a.findViewById(R.id.btn_next);
		set(a, R.id.edit_account, USER);
		set(a, R.id.edit_code, "1");
		assertFalse(next.isClickable());
		obtain.performClick();
		// Password-reset codes are stored under type 16.
		await(() -> server.smsCode(USER, 16) != null);
		String code = server.smsCode(USER, 16);
		await(() -> {
			set(a, R.id.edit_code, code);
			return next.isClickable();
		});
		next.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(USER, intent.getStringExtra("telephone"));
		assertEquals(code, intent.getStringExtra("checkcode"));

		// The reset screen reuses step one's intent, and its edit_account and edit_code fields
		// take the new password and its repeat.
		PwdResetActivity r = start(PwdResetActivity.class, intent);
		String[][] rules = { { "", "1", "密码不能为空！" }, { "abc12", "abc12", "密码位数必须是6-15位！" },
				{ "abc-123", "abc-123", "密码中有非法字符，请检查！" }, { "abc456", "abc457", "两个密码不一致！" } };
		for (String[] rule : rules) {
			set(r, R.id.edit_account, rule[0]);
			set(r, R.id.edit_code, rule[1]);
			r.findViewById(R.id.btn_submit).performClick();
			assertEquals(rule[2], ShadowToast.getTextOfLatestToast());
		}
		set(r, R.id.edit_code, "abc456");
		r.findViewById(R.id.btn_submit).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirm();
		assertEquals(LoginActivity.class.getName(), awaitStarted(r));

		loginOnScreen(USER, PWD, false);
		awaitToast("错误代码：10000002\n用户名或密码错误");
		assertEquals(MAIN, awaitStarted(loginOnScreen(USER, "abc456", false)));
	}

	@Test
	public void registerSuccessStartedRegistersPushAndBlocksBack() throws Exception {
		login();
		// After login(), the success screen sends USER's installation with the channels public,
		// protect and private and subscribes to public locally. Back is consumed, and the screen
		// stays open.
		RegisterSuccessActivity a = start(RegisterSuccessActivity.class);
		await(() -> server.installation(USER) != null);
		JSONObject installation = new JSONObject(server.installation(USER));
		assertEquals(AVInstallation.getCurrentInstallation().getInstallationId(), installation.getString("DeviceToken"));
		assertEquals("android", installation.getString("DeviceType"));
		assertEquals("public|protect|private", installation.getString("Channels"));
		assertTrue(PushService.getSubscribedChannels(a).contains("public"));
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.isFinishing());
	}
}
