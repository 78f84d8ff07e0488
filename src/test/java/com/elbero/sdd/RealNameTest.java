/*
 * Tests for the real-name identity screen and its certificate sub-screen, run against the test
 * backend. A fake media ContentProvider registered under the authority media makes gallery content
 * Uris resolve to real JPEG files. galleryPick writes such a file and returns its Uri, and
 * viaPicker walks the picture popup for the camera or the gallery, then relays the popup's result
 * to the calling screen. The @Before method resets the provider's file list and registers it again
 * for each test. realName opens the screen with the engineer info freshly read from the backend,
 * in the same way the profile editor opens it.
 */
package com.elbero.sdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.elbero.sdd.activity.CertificateActivity;
import com.elbero.sdd.activity.RealNameActivity;
import com.elbero.sdd.activity.SelectPicPopupWindow;
import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.util.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RealNameTest extends BackendTest {
	/** The media store as the gallery's content Uris resolve: row n holds the n-th registered file; the table, all. */
	public static class Media extends ContentProvider {
		/**
		 * Shared between galleryPick, which appends, and query, which reads. A file's index in
		 * this list is the number at the end of its content Uri.
		 */
		static final List<String> files = new ArrayList<>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has only the DATA column, the file-path column of MediaStore.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (int i = 0; i < files.size(); i++) {
				// The pattern matches media or exactly i. A Uri ending in media lists every
				// registered file, while one ending in 1 returns only files.get(1).
				if (uri.getLastPathSegment().matches("media|" + i)) {
					c.addRow(new Object[] { files.get(i) });
				}
			}
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Insert, delete and update change nothing. The tests only read from this provider.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void gallery() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Media.files.clear();
		Robolectric.setupContentProvider(Media.class, "media");
	}


	/** A small real JPEG file, written as the camera or gallery would have it. */
	static String jpeg(File file) throws Exception {
		// The parent directory is created first, because a camera output path may point into a
		// directory that does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 16×16 JPEG at quality 90 is written, so code that decodes the file gets a
			// valid image rather than empty bytes.
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** A gallery pick's answer: a content Uri of a new JPEG in the media store. */
	static Intent galleryPick(String name) throws Exception {
		Media.files.add(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name)));
		// The number at the end of the Uri is the new file's index in the list. For example, the
		// first pick after setup ends in /0.
		return new Intent().setData(Uri.parse("content://media/external/images/media/" + (Media.files.size() - 1)));
	}

	/**
	 * Follows the picker the caller just opened: a tap on camera (galleryAnswer null; the camera writes a
	 * JPEG where asked) or on the gallery, the answer back to the picker, and the picker's result to the caller.
	 */
	static Intent viaPicker(Activity caller, Intent galleryAnswer) throws Exception {
		IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(SelectPicPopupWindow.class.getName(), req.intent.getComponent().getClassName());
		SelectPicPopupWindow popup = start(SelectPicPopupWindow.class, req.intent);
		// A null galleryAnswer selects the camera button, and anything else selects the gallery
		// button.
		popup.findViewById(galleryAnswer == null ? R.id.btn_take_photo : R.id.btn_pick_photo).performClick();
		IntentForResult sys = shadowOf(popup).getNextStartedActivityForResult();
		if (galleryAnswer == null) {
			// For the camera, the JPEG is written at the path given in the output extra before the
			// result is reported.
			jpeg(new File(((Uri) sys.intent.getParcelableExtra("output")).getPath()));
		}
		// For the camera, the OK result carries a null intent, so the popup must rely on the
		// output path it chose.
		shadowOf(popup).receiveResult(sys.intent, Activity.RESULT_OK, galleryAnswer);
		assertTrue(popup.isFinishing());
		shadowOf(caller).receiveResult(req.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		// The system request is returned so callers can check its action, for example PICK for the
		// gallery.
		return sys.intent;
	}

	static void afterASecond() {
		// Runs main-looper tasks that fall due within the next second. The tests call it after a
		// camera pick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static JSONObject engineerInfo() throws Exception {
		return ApiClient.postApi(new JSONObject().put("Token",
				PrefsStore.getInstance(RuntimeEnvironment.getApplication()).getToken()), "GetEngineerInfo");
	}

	/** RealNameActivity as the profile editor opens it, with the engineer info. */
	static RealNameActivity realName() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RealNameActivity.class);
		return start(RealNameActivity.class, intent.putExtra("data", engineerInfo().toString()));
	}

	static void saveAndAwaitMain(RealNameActivity a) {
		while (shadowOf(a).getNextStartedActivity() != null) {
			// 略过选图时打开的页面
		}
		a.save(null);
		String[] next = new String[1];
		// save runs asynchronously. The wait ends once the next started activity is MainActivity.
		await(() -> (next[0] = nextStarted(a)) != null);
		assertEquals("com.elbero.sdd.activity.MainActivity", next[0]);
	}

	@Test
	public void submitIdentityWithThreePhotos() throws Exception {
		login();
		RealNameActivity a = realName();
		// The seeded identity is already approved. The certificate list loads separately and is
		// awaited until it holds the two seeded rows.
		assertEquals("实名认证已通过审核", text(a, R.id.tv_status));
		assertEquals("张明", text(a, R.id.et_real_name));
		ListView certificates = a.findViewById(R.id.lv_certificate);
		await(() -> certificates.getAdapter().getCount() == 2);

		a.findViewById(R.id.iv_front).performClick();
		assertEquals("android.intent.action.PICK", viaPicker(a, galleryPick("front.jpg")).getAction());
		a.findViewById(R.id.iv_back).performClick();
		viaPicker(a, null);
		afterASecond();
		a.findViewById(R.id.iv_person).performClick();
		viaPicker(a, galleryPick("hand.jpg"));
		((EditText) a.findViewById(R.id.et_real_name)).setText("李明");
		saveAndAwaitMain(a);
		JSONObject info = engineerInfo();
		assertEquals("李明", info.getString("TrueName"));
		// Submitting resets IdentityAudit to 0. All three images are stored as URLs under the
		// loopback server's /files/ path.
		assertEquals(0, info.getInt("IdentityAudit"));
		for (String image : new String[] { "IDImage", "BackIDImage", "HandIdImage" }) {
			assertTrue(info.getString(image).startsWith("http://127.0.0.1:18089/files/"));
		}

		// 再次打开：显示已提交的信息和审核状态；照片已在服务器上，不再上传
		RealNameActivity again = realName();
		// Reopening the screen shows the under-review status and the submitted name, taken from
		// the backend's info.
		assertEquals("实名认证正在审核", text(again, R.id.tv_status));
		assertEquals("李明", text(again, R.id.et_real_name));
		saveAndAwaitMain(again);
		// An unchanged BackIDImage URL confirms the second save kept the stored photos.
		assertEquals(info.getString("BackIDImage"), engineerInfo().getString("BackIDImage"));
	}

	@Test
	public void identityChecksAndRefusedUpload() throws Exception {
		login();
		RealNameActivity a = realName();
		EditText name = a.findViewById(R.id.et_real_name), id = a.findViewById(R.id.et_ID_card);
		name.setText(" ");
		a.save(null);
		assertEquals("请输入真实姓名!", ShadowToast.getTextOfLatestToast());
		name.setText("张明");
		// Fourteen digits fail the minimum-length check. Fifteen pass it, so the next complaint
		// moves on to the photos.
		id.setText("44010619880615");
		a.save(null);
		assertEquals("身份证号码位数不得少于15位!", ShadowToast.getTextOfLatestToast());
		id.setText("440106198806150");
		a.save(null);// 种子数据里没有身份证照片
		assertEquals("请选择身份证正面照片!", ShadowToast.getTextOfLatestToast());

		for (int view : new int[] { R.id.iv_front, R.id.iv_back, R.id.iv_person }) {
			a.findViewById(view).performClick();
			// Each photo gets its own file, named after the view id, so the three picks do not
			// overwrite one another.
			viaPicker(a, galleryPick(view + ".jpg"));
		}
		PrefsStore.getInstance(a).setToken("expired");
		a.save(null);
		// With an expired token, the backend's error is shown as a toast and the screen stays
		// open.
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("错误代码：10000001"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void certificatesAddEditDelete() throws Exception {
		login();
		RealNameActivity a = realName();
		ListView list = a.findViewById(R.id.lv_certificate);
		await(() -> list.getAdapter().getCount() == 2);

		a.findViewById(R.id.btn_add_certificate).performClick();
		IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
		CertificateActivity c = start(CertificateActivity.class, add.intent);
		((EditText) c.findViewById(R.id.et_cert_name)).setText("弱电工程师");
		((EditText) c.findViewById(R.id.et_cert_number)).setText("1234");
		((EditText) c.findViewById(R.id.et_cert_organization)).setText("人社厅");
		c.save(null);
		// The certificate number needs at least five characters. The photo check comes after the
		// number check.
		assertEquals("证件号码位数不得少于5位", ShadowToast.getTextOfLatestToast());
		((EditText) c.findViewById(R.id.et_cert_number)).setText("RD-12345");
		c.save(null);
		assertEquals("请选择证书照片!", ShadowToast.getTextOfLatestToast());
		c.findViewById(R.id.iv_certificate).performClick();
		viaPicker(c, null);
		afterASecond();
		c.findViewById(R.id.tv_end_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so (2030, 2, 5) is shown as 2030-03-05. The confirm button is
		// BUTTON_NEGATIVE.
		picker.updateDate(2030, 2, 5);
		click(picker, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("2030-03-05", text(c, R.id.tv_end_date));
		c.save(null);
		await(c::isFinishing);
		// A successful certificate save finishes with result code 98. That code is passed back to
		// the identity screen along with the result intent.
		assertEquals(98, shadowOf(c).getResultCode());
		shadowOf(a).receiveResult(add.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		long t = SystemClock.uptimeMillis();// 列表重新载入时点第一行
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		// After the result comes back, the list reloads and shows the new certificate as the third
		// row.
		await(() -> list.getAdapter().getCount() == 3);

		// 新证书在列表末尾：改为长期有效，照片已上传过
		list.performItemClick(null, 2, 0);
		IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		c = start(CertificateActivity.class, edit.intent);
		// The new certificate shows as pending review, and its saved end date is loaded into the
		// form.
		assertEquals("工程师证书待审核", text(c, R.id.tv_status));
		assertEquals("2030-03-05", text(c, R.id.tv_end_date));
		c.findViewById(R.id.tv_end_date).performClick();
		// The neutral button marks the certificate as long-term instead of picking a date. After
		// saving, the backend holds IsExpiration true and the already uploaded image URL.
		click((DatePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("长期有效", text(c, R.id.tv_end_date));
		c.save(null);
		await(c::isFinishing);
		shadowOf(a).receiveResult(edit.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		await(() -> list.getAdapter().getCount() == 3);
		JSONObject cert = ApiClient.postApi(new JSONObject().put("Token", PrefsStore.getInstance(a).getToken()),
				"GetWSHCertificateList").getJSONArray("wshCertificateList").getJSONObject(2);
		assertTrue(cert.getBoolean("IsExpiration"));
		assertTrue(cert.getString("CertificateImage").startsWith("http://127.0.0.1:18089/files/"));

		list.performItemClick(null, 0, 0);
		edit = shadowOf(a).getNextStartedActivityForResult();
		c = start(CertificateActivity.class, edit.intent);
		assertEquals("综合布线工程师", text(c, R.id.et_cert_name));
		// Deleting finishes the screen with a success toast. Handing its result back reloads the
		// list down to two rows, and the deleted certificate is no longer first.
		c.delete(null);
		await(c::isFinishing);
		assertEquals("删除证书成功!", ShadowToast.getTextOfLatestToast());
		shadowOf(a).receiveResult(edit.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		await(() -> list.getAdapter().getCount() == 2);
		assertNotEquals("综合布线工程师", ((com.elbero.sdd.model.Article) list.getAdapter().getItem(0)).getName());
	}
}
