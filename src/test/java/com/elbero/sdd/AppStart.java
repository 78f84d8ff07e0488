package com.elbero.sdd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbero.sdd.activity.SplashActivity;
import com.elbero.sdd.common.PasswordEncoder;
import com.elbero.sdd.util.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): runs the start activity under Robolectric against the backend
 * stand-in, follows the screens it opens and prints what each shows. -Dapp.login=user:password starts with
 * remembered credentials (auto-login); without it, as on a first start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends BackendTest {
	@Test
	public void start() throws Exception {
		String login = System.getProperty("app.login", "");
		if (login.contains(":")) {
			PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
			prefs.setFirstEnter(false);
			prefs.setRememberPwd(true);
			prefs.setUsername(login.substring(0, login.indexOf(':')));
			prefs.setPassword(PasswordEncoder.encode(login.substring(login.indexOf(':') + 1)));
		}
		Activity screen = start(SplashActivity.class);
		for (int i = 0; i < 5; i++) {
			Activity current = screen;
			Intent[] next = new Intent[1];
			try {
				await(() -> (next[0] = org.robolectric.Shadows.shadowOf(current).getNextStartedActivity()) != null);
			} catch (AssertionError noMore) {
				break;
			}
			System.out.println("opened " + next[0].getComponent().getClassName());
			screen = start(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
		}
		await(() -> true);
		View root = screen.getWindow().getDecorView();
		System.out.println("screen reached: " + screen.getClass().getName());
		printTexts(root, "  ");
		try {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/app-start.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture saved: " + file.getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("no picture: " + e);
		}
	}

	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
