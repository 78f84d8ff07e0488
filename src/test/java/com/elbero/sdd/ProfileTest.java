/*
 * Robolectric tests for the engineer profile editor and the pickers it opens, run against the
 * backend that BackendTest provides. The helper editor logs in, waits for the Me tab to show the
 * seeded profile, and clicks into the editor. The helper open starts whatever activity a screen
 * launched for a result, and answer feeds a result back to that launch. Each test then drives one
 * part of the editor: validation order, area picking, engineer types, the avatar, saving, exiting,
 * and TypeSelectActivity. Pending launches are taken from the shadow's queue one at a time, so
 * each helper call must follow exactly one launch.
 */
package com.elbero.sdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbero.sdd.activity.AreaBaseActivity;
import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.activity.SelectPicPopupWindow;
import com.elbero.sdd.activity.SelectTypeActivity;
import com.elbero.sdd.activity.TypeSelectActivity;
import com.elbero.sdd.activity.UserInfoUpdateActivity;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.util.PrefsStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends BackendTest {
	/** The profile editor as the Me tab opens it (its "data" is the profile the tab loaded). */
	static UserInfoUpdateActivity editor() throws Exception {
		login();
		MainActivity main = MeTabTest.meTab();
		// Waiting for the seeded nickname shows that the Me tab has finished loading its profile.
		// The expected field values in the tests, such as the phone number and birthday, come from
		// that profile.
		await(() -> "张工".equals(text(main, R.id.tv_nickname)));
		main.findViewById(R.id.rl_userinterface).performClick();
		// getNextStartedActivity takes the intent that the click queued, and the editor is built
		// from that intent.
		return start(UserInfoUpdateActivity.class, shadowOf(main).getNextStartedActivity());
	}

	/** Starts the activity that a started for a result, as the system would. */
	static <T extends Activity> T open(Activity a, Class<T> type) {
		// This takes the oldest pending for-result launch. Asserting its class first makes a wrong
		// launch fail with a clear message.
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), next.getComponent().getClassName());
		return start(type, next);
	}

	/** Answers the activity that a started last for a result. */
	static void answer(Activity a, int resultCode, Intent data) {
		// The request's own intent is passed so that receiveResult matches the pending launch.
		// Doing so also removes that launch from the queue.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, resultCode, data);
	}

	/**
	 * Passes only if, after update runs the save path, the latest toast is exactly message. A
	 * stale toast from an earlier step would also match, so each call must come right after a
	 * change that should cause this message.
	 */
	static void checkFails(UserInfoUpdateActivity a, String message) {
		a.update(null);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checksComeInOrderAndBirthdayPickerFillsTheDate() throws Exception {
		// Each step fixes the field that the previous check complained about, so the next toast
		// proves which check runs next.
		UserInfoUpdateActivity a = editor();
		assertEquals("13800138000", text(a, R.id.et_phone));
		assertEquals("1988-06-15", text(a, R.id.tv_birthday));
		checkFails(a, "请上传头像哦");
		a.selectHeadpic(null);
		// Result code 8 with a headpicPath extra is the shape the picture popup returns (see
		// headPictureComesFromCameraOrGalleryCropped). It satisfies the avatar check without a
		// real file.
		answer(a, 8, new Intent().putExtra("headpicPath", "/sdcard/a.jpg"));
		set(a, R.id.et_nickname, " ");
		checkFails(a, "请填写名字！");
		set(a, R.id.et_nickname, "张工");
		set(a, R.id.tv_birthday, "");
		checkFails(a, "请选择生日！");
		a.selectBirthday(null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (1990, 2, 5) is shown as 1990-03-05. The editor's
		// confirm button is BUTTON_NEGATIVE.
		picker.getDatePicker().updateDate(1990, 2, 5);
		click(picker, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("1990-03-05", text(a, R.id.tv_birthday));
		set(a, R.id.et_phone, "12800138000");
		// 12800138000 has eleven digits but is rejected, while the seeded 13800138000 passes, so
		// the check looks at more than the length.
		checkFails(a, "请输入正确的手机号！");
		set(a, R.id.et_phone, "13800138000");
		set(a, R.id.tv_serviceArea, "");
		checkFails(a, "请选择您所在城市！");
		set(a, R.id.tv_serviceArea, "广东省 广州市");
		a.selectEnginnerType(null);
		// An empty SkillType answer leaves the type unset, so the type check still fails on the
		// next line.
		answer(a, 0, new Intent().putExtra("SkillType", ""));
		checkFails(a, "请选择工程师类型！");
		a.selectEnginnerType(null);
		answer(a, 0, new Intent().putExtra("SkillType", "1"));
		set(a, R.id.et_employmentYears, "");
		checkFails(a, "请输入正确的工作年限！");
		set(a, R.id.et_employmentYears, "99999999999");// 数字键盘能输入，但超出 int
		// A value too large for an int gets the same toast as an empty field, rather than an
		// error.
		checkFails(a, "请输入正确的工作年限！");
	}

	@Test
	public void serviceAreaIsPickedAtEachDepth() throws Exception {
		UserInfoUpdateActivity a = editor();
		// The dialog button sets how deep the pick goes: negative stops at province, neutral at
		// city, positive at district. The same index selects the expected text and the picker
		// classes.
		int[] buttons = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE };
		String[] picked = { "广东省", "广东省 广州市", "广东省 广州市 天河区" };
		Class<?>[] levels = { com.elbero.sdd.activity.SelectProvinceActivity.class, com.elbero.sdd.activity.SelectCityActivity.class,
				com.elbero.sdd.activity.SelectAreaActivity.class };
		for (int depth = 0; depth < 3; depth++) {
			// Opening the area dialog and picking are repeated three times on the same editor,
			// once per depth.
			a.selectServiceArea(null);
			click(ShadowAlertDialog.getLatestAlertDialog(), buttons[depth]);
			Activity from = a;
			List<Activity> pickers = new ArrayList<>();
			// Each level's picker starts the next one, so from moves down the chain. Every level
			// carries the extra from equal to depth + 1.
			for (int level = 0; level <= depth; level++) {
				Intent next = shadowOf(from).getNextStartedActivity();
				assertEquals(depth + 1, next.getIntExtra("from", 0));
				Activity picker = start(levels[level].asSubclass(AreaBaseActivity.class), next);
				pickers.add(picker);
				ListView list = picker.findViewById(R.id.lv_area);
				// The name at this level is the level-th word of the expected text. For example,
				// depth 2 and level 1 give 广州市.
				String name = picked[depth].split(" ")[level];
				int[] at = { -1 };
				// at is a one-element array so that the lambda can store the position it finds.
				// The wait covers the list being filled asynchronously.
				await(() -> list.getAdapter() != null && (at[0] = position(list, name)) >= 0);
				list.performItemClick(null, at[0], 0);
				from = picker;
			}
			// Idling the main looper runs posted work, so the editor's field is updated before the
			// assertion.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(picked[depth], text(a, R.id.tv_serviceArea));
			// Every picker in the chain, not only the last one, must be finishing once the final
			// item is picked.
			for (Activity picker : pickers) {
				assertTrue(picker.isFinishing());
			}
		}
	}

	/**
	 * Linear search by Option.getDetail(). It returns -1 when the name is not yet present, which
	 * keeps the await above waiting.
	 */
	static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((com.elbero.sdd.model.Option) list.getAdapter().getItem(i)).getDetail())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void engineerTypesArePickedUpToFiveGroups() throws Exception {
		UserInfoUpdateActivity a = editor();
		a.selectEnginnerType(null);
		SelectTypeActivity s = open(a, SelectTypeActivity.class);
		GridView groups = s.findViewById(R.id.gv_top);
		ViewGroup tags = s.findViewById(R.id.fl_bottom);
		// Four tags with the first one selected means the first group loaded with the seeded
		// selection marked.
		await(() -> tags.getChildCount() == 4 && tags.getChildAt(0).isSelected());
		// Grid positions 2 to 5 are clicked, and the first tag of each is picked. By the end a
		// pick past the cap has been tried, so the latest toast is the limit message and only five
		// group ids are kept.
		for (int group = 2; group <= 5; group++) {
			groups.performItemClick(null, group, 0);
			tags.getChildAt(0).performClick();
		}
		assertEquals("最多选择5个大类哟~", ShadowToast.getTextOfLatestToast());
		s.save(null);
		Intent result = shadowOf(s).getResultIntent();
		assertEquals("1,2,3,4,5", result.getStringExtra("SkillType"));
		// Paths are group-tag pairs. The seeded 1-101, 1-104 and 2-201 stay ahead of the ones
		// added by the loop.
		assertEquals("1-101,1-104,2-201,3-101,4-102,5-501", result.getStringExtra("EngineerPath"));
		// The picker's own starting intent serves as the request, so the editor receives the
		// result as if the system delivered it.
		shadowOf(a).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), result);
		// The displayed text lists each tag with its group in brackets, comma-joined in the same
		// order as EngineerPath.
		assertEquals("综合布线(网络工程),无线覆盖(网络工程),视频监控(安防监控),综合布线(弱电智能化),光纤熔接(通信设备),服务器维护(电脑办公设备)",
				text(a, R.id.tv_enginnerType));
	}

	@Test
	public void engineerTypesSavedWithoutCategoriesKeepTheirPaths() throws Exception {
		UserInfoUpdateActivity a = editor();
		a.selectEnginnerType(null);
		// With an expired token, loading the categories fails with the backend's error toast,
		// leaving no categories in the picker.
		PrefsStore.getInstance(a).setToken("expired");
		SelectTypeActivity s = open(a, SelectTypeActivity.class);
		awaitToast("错误代码：10000001\n登录已失效，请重新登录");
		s.save(null);
		// Saving without the categories still returns the paths selected in the loaded profile
		// unchanged.
		assertEquals("1-101,1-104,2-201", shadowOf(s).getResultIntent().getStringExtra("EngineerPath"));
	}

	@Test
	public void headPictureComesFromCameraOrGalleryCropped() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserInfoUpdateActivity a = editor();
		// The same editor goes through the popup twice: first with the camera, then with the
		// gallery.
		for (int button : new int[] { R.id.btn_take_photo, R.id.btn_pick_photo }) {
			a.selectHeadpic(null);
			SelectPicPopupWindow pop = open(a, SelectPicPopupWindow.class);
			pop.findViewById(button).performClick();
			Intent source = shadowOf(pop).getNextStartedActivityForResult().intent;
			Intent picked = new Intent();
			if (button == R.id.btn_take_photo) {
				// For the camera, the test writes a byte to the output file that the popup
				// requested. For the gallery, the answer is a content Uri instead.
				Files.write(new File(((Uri) source.getParcelableExtra("output")).getPath()).toPath(), new byte[] { 1 });
			} else {
				picked.setData(Uri.parse("content://media/external/images/media/7"));
			}
			shadowOf(pop).receiveResult(source, Activity.RESULT_OK, picked);
			Intent crop = shadowOf(pop).getNextStartedActivityForResult().intent;
			// Both sources lead to a crop request. The test writes its output file itself before
			// reporting RESULT_OK.
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			Files.write(new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath(), new byte[] { 1 });
			shadowOf(pop).receiveResult(crop, Activity.RESULT_OK, new Intent());
			assertTrue(pop.isFinishing());
			// The popup finishes with result code 8 and a headpicPath that names an existing file.
			// This is what the editor's answer in the other tests imitates.
			assertEquals(8, shadowOf(pop).getResultCode());
			String path = shadowOf(pop).getResultIntent().getStringExtra("headpicPath");
			assertTrue(new File(path).isFile());
			// Handing the result to the editor consumes the launch, so the second round starts
			// from a fresh request.
			shadowOf(a).receiveResult(pop.getIntent(), 8, shadowOf(pop).getResultIntent());
		}
	}

	@Test
	public void cameraPhotoSurvivesTheProcessDyingBehindTheCamera() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The popup is built alone through a controller, so it can be recreated in the middle of
		// the flow.
		ActivityController<SelectPicPopupWindow> pop = Robolectric.buildActivity(SelectPicPopupWindow.class).setup();
		pop.get().findViewById(R.id.btn_take_photo).performClick();
		Uri photo = shadowOf(pop.get()).getNextStartedActivityForResult().intent.getParcelableExtra("output");
		// recreate rebuilds the popup. The OK result with request code 10 goes to the new
		// instance, which must still know the photo Uri chosen before recreation.
		shadowOf(pop.recreate().get()).callOnActivityResult(10, Activity.RESULT_OK, new Intent());
		assertEquals(photo, shadowOf(pop.get()).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void saveUploadsAvatarThenProfileAndReturnsOrGoesToRealName() throws Exception {
		UserInfoUpdateActivity a = editor();
		// A three-byte file in the cache directory becomes the new avatar. The nickname is also
		// changed, so both uploads can be checked on the server.
		File avatar = new File(a.getCacheDir(), "head.jpg");
		Files.write(avatar.toPath(), new byte[] { 1, 2, 3 });
		a.selectHeadpic(null);
		answer(a, 8, new Intent().putExtra("headpicPath", avatar.getPath()));
		set(a, R.id.et_nickname, "王工");
		a.update(null);
		Intent[] next = new Intent[1];
		// Saving runs asynchronously. The wait ends when the editor starts MainActivity with
		// userinfoupdate set, and by then the editor is finishing.
		await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(next[0].getBooleanExtra("userinfoupdate", false));
		assertTrue(a.isFinishing());
		JSONObject info = ApiClient.postApi(new JSONObject().put("Token", PrefsStore.getInstance(a).getToken()), "GetEngineerInfo");
		assertEquals("王工", info.getString("FullName"));
		// The avatar URL points at an uploaded file on a loopback port, so the local file was
		// uploaded before the profile was saved.
		assertTrue(info.getString("Avatar").matches("http://127.0.0.1:\\d+/files/f1.jpg"));

		// a first profile, its avatar already on the server: no new upload, on to the real-name screen
		info.put("EngineerAudit", -1);
		// The profile just read back is reused as the editor's data extra. Its Avatar is therefore
		// already a server URL.
		UserInfoUpdateActivity first = start(UserInfoUpdateActivity.class,
				new Intent(a, UserInfoUpdateActivity.class).putExtra("data", info.toString()));
		while (shadowOf(first).getNextStartedActivity() != null) {
			// 略过换头像时打开的页面
		}
		first.update(null);
		await(() -> (next[0] = shadowOf(first).getNextStartedActivity()) != null);
		// With EngineerAudit at -1, a successful save opens RealNameActivity instead of
		// MainActivity.
		assertEquals("com.elbero.sdd.activity.RealNameActivity", next[0].getComponent().getClassName());
		// An unchanged Avatar on the server shows that the second save did not upload a new file.
		assertEquals(info.getString("Avatar"), ApiClient.postApi(new JSONObject().put("Token",
				PrefsStore.getInstance(a).getToken()), "GetEngineerInfo").getString("Avatar"));
	}

	@Test
	public void exitAsksFirst() throws Exception {
		UserInfoUpdateActivity a = editor();
		// Both exit and the back key show a confirmation. Negative keeps the editor open and
		// positive finishes it.
		a.exit(null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void typeSelectOffersCategoriesTypesAndAreas() throws Exception {
		login();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TypeSelectActivity.class);
		// The from extra picks the mode: 0 for categories, 1 for types, 2 for areas. The result
		// code echoes from, as the following checks show.
		TypeSelectActivity cats = start(TypeSelectActivity.class, new Intent(intent).putExtra("from", 0));
		ListView list = cats.findViewById(R.id.lv_type);
		await(() -> list.getAdapter() != null);
		// In category mode five rows are clicked but at most four are selected. The fifth click
		// only produces the limit toast.
		for (int i = 0; i < 5; i++) {
			list.performItemClick(null, i, 0);
		}
		assertEquals("最多只能选择四项哦", ShadowToast.getTextOfLatestToast());
		cats.save(null);
		assertEquals(0, shadowOf(cats).getResultCode());
		assertEquals("101,102,103,104", shadowOf(cats).getResultIntent().getStringExtra("selected"));
		assertEquals("综合布线,光纤熔接,交换机路由器,无线覆盖", shadowOf(cats).getResultIntent().getStringExtra("names"));

		// The list extra preselects type 2. Clicking the first row appends 1 after it, so selected
		// and names keep the order in which items were picked.
		TypeSelectActivity types = start(TypeSelectActivity.class, new Intent(intent).putExtra("from", 1).putExtra("list", new String[] { "2" }));
		((ListView) types.findViewById(R.id.lv_type)).performItemClick(null, 0, 0);
		types.save(null);
		assertEquals(1, shadowOf(types).getResultCode());
		assertEquals("2,1", shadowOf(types).getResultIntent().getStringExtra("selected"));
		assertEquals("安防监控,网络工程", shadowOf(types).getResultIntent().getStringExtra("names"));

		TypeSelectActivity areas = start(TypeSelectActivity.class, new Intent(intent).putExtra("from", 2));
		ListView areaList = areas.findViewById(R.id.lv_type);
		// In area mode a single tap returns the row's name and finishes, without a save.
		areaList.performItemClick(null, 1, 0);
		assertEquals(2, shadowOf(areas).getResultCode());
		assertEquals(((com.elbero.sdd.model.TypeItem) areaList.getAdapter().getItem(1)).getName(),
				shadowOf(areas).getResultIntent().getStringExtra("name"));
		assertTrue(areas.isFinishing());
	}
}
