/*
 * Robolectric tests that reach the local settings screen through the main screen's title button,
 * then drive its list rows and choice dialogs and check what lands in the "my_pref" shared
 * preferences. openFromMainScreen binds a real ConnectService for the main screen before building
 * it, and returns the settings screen. click, switchImage and choose then act on that screen's
 * list and on the most recently shown dialog; click and choose idle the main looper so posted work
 * finishes before the assertions. A second settings activity, built later without an intent, reads
 * the same preferences, so stored values carry over between instances.
 */
package com.mobile.xmfamily;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mobile.xmfamily.connect.ConnectService;
import com.mobile.xmfamily.utils.MyPath;
import com.xm.NetSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Local settings (toggles, video and decode strategy, about the app). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalSettingTest {

	/** The main screen's title button opens the local settings, as a user reaches them. */
	static LocalSettingActivity openFromMainScreen() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectService svc = Robolectric.buildService(ConnectService.class).create().get();
		Intent si = new Intent(app, ConnectService.class);
		// Robolectric does not start services on bind, so registering the binder from onBind makes
		// the main screen's bindService receive this already created instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(si,
				new ComponentName(app, ConnectService.class), svc.onBind(si));
		XMFamilyActivity main = Robolectric.buildActivity(XMFamilyActivity.class,
				new Intent().putExtra("sn", "").putExtra("directconnect", false)).setup().get();
		// One second of looper time lets the main screen's posted start-up work run before the
		// title button is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.findViewById(R.id.title_btn5).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(LocalSettingActivity.class.getName(), it.getComponent().getClassName());
		// The settings screen is built from the captured intent, so it gets whatever extras the
		// main screen put on it.
		return Robolectric.buildActivity(LocalSettingActivity.class, it).setup().get();
	}

	static void click(ListView lv, int pos) {
		// getChildAt indexes visible children, so it matches the adapter position only while the
		// list is scrolled to row 0. The position is also passed as the row id.
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The switch image the row with this icon shows. */
	static int switchImage(ListView lv, int ico) {
		// The switch ImageView carries its row's icon resource id as its tag, so the icon picks
		// out the row.
		ImageView iv = (ImageView) lv.findViewWithTag(ico);
		// getCreatedFromResId gives the drawable resource the image was loaded from, so on and off
		// are compared by resource id.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	static void choose(int radioId) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The radio buttons use their choice value (0, 1, 2) as view id, and the RadioGroup is
		// found as the button's parent.
		RadioGroup rg = (RadioGroup) d.findViewById(radioId).getParent();
		rg.check(radioId);
		// The positive button commits the checked choice; idling afterwards lets the stores and
		// SDK calls finish.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void togglesStrategiesAndAboutFromMainScreen() throws Exception {
		LocalSettingActivity l = openFromMainScreen();
		ListView lv = (ListView) l.findViewById(R.id.set_lv);
		// Rows 0 to 2 are the three toggles, 3 is video strategy, 4 is decode strategy and 6 is
		// about; row 5 is not exercised.
		assertEquals(7, lv.getCount());
		assertEquals(R.drawable.autologin_on, switchImage(lv, R.drawable.connect_ap));
		Screens.shot(l, "local_setting");

		// the three toggles: all on by default, one tap turns each off and stores 0
		click(lv, 0);
		click(lv, 1);
		click(lv, 2);
		SharedPreferences sp = l.getSharedPreferences("my_pref", 0);
		// A default of 1 makes a missing key fail, so 0 here means a 0 was written.
		assertEquals(0, sp.getInt("automatic_ap", 1));
		assertEquals(0, sp.getInt("automatic_conn", 1));
		assertEquals(0, sp.getInt("automatic_download", 1));
		assertEquals(R.drawable.autologin_off, switchImage(lv, R.drawable.connect_ap));
		assertEquals(R.drawable.autologin_off, switchImage(lv, R.drawable.auto_con_dev));
		assertEquals(R.drawable.autologin_off, switchImage(lv, R.drawable.auto_download_update));
		Screens.shot(l, "local_setting_off");
		click(lv, 1);
		// A second tap on the same row writes 1 again; the default is now 0 so a missing key would
		// fail.
		assertEquals(1, sp.getInt("automatic_conn", 0));
		assertEquals(R.drawable.autologin_on, switchImage(lv, R.drawable.auto_con_dev));

		// video strategy: fluent (2) is stored and sets the player's buffer to 30 frames
		click(lv, 3);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// With nothing stored, the dialog preselects choice 0.
		assertEquals(0, ((RadioGroup) d.findViewById(0).getParent()).getCheckedRadioButtonId());
		choose(2);
		assertEquals(2, sp.getInt("video_strategy", 0));
		// The choice reaches the NetSdk singleton as well as the preferences.
		assertEquals(30, NetSdk.getInstance().GetVBufferCount());

		// decode strategy: hardware (1)
		click(lv, 4);
		choose(1);
		assertEquals(1, sp.getInt("decode_strategy", 0));

		// opened again, the screen shows what was stored
		LocalSettingActivity again = Robolectric.buildActivity(LocalSettingActivity.class).setup().get();
		ListView lv2 = (ListView) again.findViewById(R.id.set_lv);
		assertEquals(R.drawable.autologin_off, switchImage(lv2, R.drawable.connect_ap));
		assertEquals(R.drawable.autologin_on, switchImage(lv2, R.drawable.auto_con_dev));
		click(lv2, 3);
		// Choice 2, stored above, is preselected on the new screen's dialog.
		assertEquals(2, ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(2).getParent())
				.getCheckedRadioButtonId());

		// about the app
		click(lv, 6);
		Intent it = shadowOf(l).getNextStartedActivity();
		assertEquals(AboutAppActivity.class.getName(), it.getComponent().getClassName());
		AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, it).setup().get();
		Screens.shot(about, "about_app");
		assertEquals(MyPath.getPATH_PHOTO(about), ((TextView) about.findViewById(R.id.img_path)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().endsWith("1.0"));
		about.findViewById(R.id.title_btn1).performClick();
		// title_btn1 finishes the about screen.
		assertTrue(about.isFinishing());
	}
}
