/*
 * Robolectric tests drive the app's startup screens: the splash, the guide, registration and
 * login. Each test builds an activity, clicks its views or fills fields through text and type,
 * then checks the intent read by next and the stored preferences. In the splash test, order
 * matters: the first run has no preference and goes to the guide, and only after guide_activity is
 * written false does the splash open the main screen. The login steps reuse the account that the
 * same test registered just before.
 */
package com.mobile.xmfamily;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Splash, guide, account register and login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private static Intent next(Activity a) {
		// Each call takes the next recorded start intent off the shadow's queue, so a later call
		// sees a later start, or null if none was made.
		return shadowOf(a).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent it) {
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	@Test
	public void splashOpensGuideOnFirstRunElseMainScreen() throws Exception {
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Screens.shot(w, "welcome");
		// Advances the main looper clock by three seconds so that work the splash posted with a
		// delay up to that long runs before next() is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(GuideActivity.class.getName(), next(w).getComponent().getClassName());
		assertTrue(w.isFinishing());

		// commit writes synchronously, so the second splash built below already reads false.
		RuntimeEnvironment.getApplication().getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit()
				.putBoolean("guide_activity", false).commit();
		w = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent().putExtra("sn", "0123456789abcdef")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent it = next(w);
		assertEquals(XMFamilyActivity.class.getName(), it.getComponent().getClassName());
		// The sn extra given to the splash must reach the main screen unchanged, with
		// directconnect set.
		assertEquals("0123456789abcdef", it.getStringExtra("sn"));
		assertTrue(it.getBooleanExtra("directconnect", false));
	}

	@Test
	public void guideStoresThatItWasSeenAndOpensLogin() throws Exception {
		GuideActivity g = Robolectric.buildActivity(GuideActivity.class).setup().get();
		Screens.shot(g, "guide");
		g.findViewById(R.id.jump_btn).performClick();
		assertEquals(LoginPageActivity.class.getName(), next(g).getComponent().getClassName());
		assertFalse(g.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getBoolean("guide_activity", true));
	}

	@Test
	public void registerThenLogin() throws Exception {
		RegisterActivity r = open(RegisterActivity.class, new Intent());
		r.findViewById(R.id.register_ok_btn).performClick();
		assertEquals(r.getString(R.string.noempty_username), text(r, R.id.register_alarm_btn));
		type(r, R.id.register_username, "alice");
		type(r, R.id.register_passwd, "secret");
		// Picks a code that always differs from the one shown: "1111" if the view shows "0000",
		// else "0000", so the mismatch message must appear.
		type(r, R.id.register_captcha_input, "0000".equals(text(r, R.id.register_captcha_view)) ? "1111" : "0000");
		r.findViewById(R.id.register_ok_btn).performClick();
		assertEquals(r.getString(R.string.unmatch_code), text(r, R.id.register_alarm_btn));
		type(r, R.id.register_captcha_input, text(r, R.id.register_captcha_view));
		Screens.shot(r, "register");
		r.findViewById(R.id.register_ok_btn).performClick();
		final RegisterActivity reg = r;
		Screens.until(() -> reg.isFinishing(), 10000);

		LoginPageActivity l = open(LoginPageActivity.class, new Intent());
		l.findViewById(R.id.login_page_login_btn).performClick();
		final LoginPageActivity login = l;
		// Pressing login with both fields empty should end in the input_username_pwd prompt within
		// 10000 ms.
		Screens.until(() -> login.getString(R.string.input_username_pwd).equals(text(login, R.id.login_page_alarm_btn)), 10000);

		type(l, R.id.username, "alice");
		type(l, R.id.passwd, "wrong");
		l.findViewById(R.id.login_page_login_btn).performClick();
		// The test treats text ending in a hyphen and digits, such as "failed-10002", as a failed
		// login.
		Screens.until(() -> text(login, R.id.login_page_alarm_btn).matches(".*-\\d+"), 10000);
		Screens.shot(l, "login_failed");

		type(l, R.id.passwd, "secret");
		l.findViewById(R.id.login_page_login_btn).performClick();
		Screens.until(() -> login.isFinishing(), 10000);
		assertEquals(XMFamilyActivity.class.getName(), next(l).getComponent().getClassName());
		assertTrue(l.getSharedPreferences("Users", Context.MODE_PRIVATE).contains("alice"));
	}

	/**
	 * EditText extends TextView, so this also reads input fields.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}
}
