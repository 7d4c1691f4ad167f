/*
 * Robolectric tests of the main screen reached through the splash screen, with the phone's Wi-Fi,
 * active network and last device faked through shadows and shared preferences. Each test sets that
 * state first (phoneOn, lastDevice, preference flags), then openMain binds ConnectService, builds
 * WelcomeActivity and follows the intent it starts to build the main screen, keeping the
 * controller in main for lifecycle calls. Dialogs are found by a text they show through dialog and
 * hasText, and tiles are WPButton views whose text and enabled state show the connection status.
 * Logins against simulated devices at local addresses run asynchronously, so results are awaited
 * with Screens.until.
 */
package com.mobile.xmfamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mobile.xmfamily.connect.ConnectService;
import com.mobile.xmfamily.service.BackgroundServices;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.view.WPButton;
import com.xm.DevInfo;
import com.xm.NetSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Main screen tiles, auto-connect on start, wrong device password, log dialog and update offer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	/**
	 * The tests join this camera's access point as monitor_ followed by the first six characters
	 * of this serial.
	 */
	private static final String CAM = "3a7f19c2e5b04d86"; // simulated camera (devices.properties)
	private static final String SOCKET = "5c21e8a0b7d34f19"; // simulated smart socket

	/**
	 * The application the code under test also uses, so "my_pref" values written here are seen by
	 * its screens and services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so a test can pause and resume the main screen after openMain.
	 */
	private ActivityController<XMFamilyActivity> main;

	// ------------------------------------------------------------------ set-up

	/** The phone on Wi-Fi network ssid. */
	private void phoneOn(String ssid) throws Exception {
		// Both WifiManager and ConnectivityManager are set, so code that checks either one sees
		// the phone connected to this SSID over Wi-Fi.
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setSSID(ssid);
		shadowOf(wi).setBSSID("00:11:22:33:44:55");
		shadowOf(wi).setRssi(-55);
		shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wi).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wm).setConnectionInfo(wi);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(ni);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
	}

	/** The last device, as ConnectService remembers it after a login. */
	private void lastDevice(String sn, String ip, int port, int type, String password) {
		// The address is stored as both ip and hostip. The tests use type 1 for the socket and 0
		// for the camera.
		app.getSharedPreferences("my_pref", 0).edit().putInt("socketstyle", 0).putString("ip", ip).putString("sn", sn)
				.putInt("port", port).putString("username", "admin").putString("password", password)
				.putString("hostip", ip).putInt("devtype", type).commit();
	}

	/** Splash, then the main screen with the intent the splash opens it with, its service bound. */
	private XMFamilyActivity openMain() throws Exception {
		// Same binding as in LocalSettingTest: bindService receives this service instance.
		ConnectService svc = Robolectric.buildService(ConnectService.class).create().get();
		Intent si = new Intent(app, ConnectService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(si, new ComponentName(app, ConnectService.class),
				svc.onBind(si));
		// With guide_activity false the splash is expected to open the main screen directly, which
		// the assertion below checks.
		app.getSharedPreferences("my_pref", 0).edit().putBoolean("guide_activity", false).commit();
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Three seconds of looper time let the splash's delayed start fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent it = shadowOf(w).getNextStartedActivity();
		assertEquals(XMFamilyActivity.class.getName(), it.getComponent().getClassName());
		// setup() runs create, start and resume; the controller is kept in main.
		main = Robolectric.buildActivity(XMFamilyActivity.class, it).setup();
		return main.get();
	}

	private static void shotDialog(Dialog d, String name) throws Exception {
		View v = d.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, which a window not yet laid out can have,
		// hence the minimum of 1.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Written relative to the working directory of the test run.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/**
	 * Depth-first search in child order; returns the first match, or null if none.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static boolean hasText(View v, String text) {
		// The whole text must be equal, not merely contain the string.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text))
					return true;
			}
		}
		return false;
	}

	/** The showing dialog that has a text view with this text, or null. */
	private static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also lists dialogs dismissed since, so isShowing keeps only the open
			// ones.
			if (d.isShowing() && hasText(d.getWindow().getDecorView(), text))
				return d;
		}
		return null;
	}

	/** Closes the prompt to join a device's access point that a start on a router shows. */
	private void closeApPrompt(Activity a) {
		Dialog d = dialog(a.getString(R.string.Important_Hints));
		assertNotNull(d);
		d.findViewById(R.id.prompt_close).performClick();
		assertFalse(d.isShowing());
	}

	private static WPButton tile(Activity a, int id) {
		return (WPButton) a.findViewById(id);
	}

	/**
	 * Advances the main looper's clock by ms, running every task due by then.
	 */
	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void back(Activity a) {
		// A full press, down then up, as a hardware back key sends it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void tilesWaitForADeviceMediaOpensTitleButtonsAndBackTwiceExits() throws Exception {
		// This flag suppresses the update offer; logDialogLogWritingAndUpdateOffer leaves it unset
		// and sees the offer.
		app.getSharedPreferences("my_pref", 0).edit().putBoolean("not_prompt_app_update", true).commit();
		phoneOn("HomeNet");
		XMFamilyActivity a = openMain();
		// the app's two services are started; the background one runs beside the main screen
		Intent connectIt = null, backgroundIt = null;
		// Each call removes one intent from the started-service queue, so the loop drains it and
		// keeps the last match of each kind.
		for (Intent si; (si = shadowOf(app).getNextStartedService()) != null;) {
			if (ConnectService.class.getName().equals(si.getComponent().getClassName()))
				connectIt = si;
			if (BackgroundServices.class.getName().equals(si.getComponent().getClassName()))
				backgroundIt = si;
		}
		assertNotNull(connectIt);
		assertNotNull(backgroundIt);
		// Starts the background service with flags 0 and start id 1, as the system would after
		// startService.
		Robolectric.buildService(BackgroundServices.class, backgroundIt).create().startCommand(0, 1);
		idle(500);
		// The AP prompt is captured before closeApPrompt dismisses it.
		shotDialog(dialog(a.getString(R.string.Important_Hints)), "main_ap_prompt");
		closeApPrompt(a);
		Screens.shot(a, "main_no_device");
		// the screen is kept on while the main screen shows, not while it is away
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wl.isHeld());
		main.pause();
		assertFalse(wl.isHeld());
		main.resume();
		assertTrue(wl.isHeld());
		assertEquals(a.getString(R.string.no_device), tile(a, R.id.btn1_1).getTextMsg());

		// Tiles that need a logged-in device toast no_login and start nothing; the toast is reset
		// each round so a stale one cannot pass.
		for (int id : new int[] { R.id.btn1_2, R.id.btn2_1, R.id.btn2_2, R.id.btn3_2 }) {
			ShadowToast.reset();
			a.findViewById(id).performClick();
			idle(1000);
			assertEquals(a.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		}

		// The media tile opens without any device.
		a.findViewById(R.id.btn3_1).performClick();
		idle(1000);
		assertEquals(MediaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		a.findViewById(R.id.title_btn3).performClick();
		assertEquals(WiFiSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.title_btn5).performClick();
		assertEquals(LocalSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The first back only toasts keyback_msg; the second finishes the screen.
		back(a);
		assertEquals(a.getString(R.string.keyback_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void connectsOnStartToTheDeviceWhoseAccessPointThePhoneIsOn() throws Exception {
		app.getSharedPreferences("my_pref", 0).edit().putBoolean("not_prompt_app_update", true).commit();
		// No last device is stored, so the login can only come from the access point the phone is
		// on.
		phoneOn("monitor_3a7f19");
		XMFamilyActivity a = openMain();
		WPButton connect = tile(a, R.id.btn1_1);
		// Waits up to 5000 ms for the tile to read online with no login still running.
		Screens.until(() -> a.getString(R.string.online).equals(connect.getTextMsg()) && !connect.isLogining(), 5000);
		Screens.shot(a, "main_online_ap");
		assertTrue(tile(a, R.id.btn1_2).isEnable());
		assertTrue(tile(a, R.id.btn2_1).isEnable());
		assertTrue(tile(a, R.id.btn2_2).isEnable());
		// btn3_2 is the socket control tile, disabled for a camera.
		assertFalse(tile(a, R.id.btn3_2).isEnable());
		assertNull(dialog(a.getString(R.string.ap_connecting)));
		// a login over the device's own access point is not remembered as the last device
		assertEquals(-1, app.getSharedPreferences("my_pref", 0).getInt("socketstyle", -1));

		a.findViewById(R.id.btn1_2).performClick();
		idle(1000);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(MonitorActivity.class.getName(), it.getComponent().getClassName());
		// The monitor screen receives the camera's serial.
		assertEquals(CAM, it.getStringExtra("sn"));
	}

	@Test
	public void connectsOnStartToTheLastDeviceWhichShowsOnlineOrOffline() throws Exception {
		app.getSharedPreferences("my_pref", 0).edit().putBoolean("not_prompt_app_update", true).commit();
		phoneOn("HomeNet");
		lastDevice(SOCKET, "127.0.0.3", 9001, 1, "");
		XMFamilyActivity a = openMain();
		closeApPrompt(a);
		WPButton connect = tile(a, R.id.btn1_1);
		Screens.until(() -> a.getString(R.string.online).equals(connect.getTextMsg()) && !connect.isLogining(), 5000);
		// another app's logout message is not taken
		PushTest.otherApp().sendBroadcast(new Intent(ConnectService.ACTION_CONNECT_MSG).putExtra("what", 1));
		idle(100);
		assertEquals(a.getString(R.string.online), connect.getTextMsg());
		// a socket: its settings and control tiles open, live view and download are not for it
		assertTrue(tile(a, R.id.btn2_2).isEnable());
		assertTrue(tile(a, R.id.btn3_2).isEnable());
		assertFalse(tile(a, R.id.btn1_2).isEnable());
		a.findViewById(R.id.btn1_2).performClick();
		assertEquals(a.getString(R.string.no_surport), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btn3_2).performClick();
		idle(1000);
		assertEquals(SocketDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The first screen is finished before the preferences are overwritten for the second open.
		a.finish();

		// a last device that no longer answers
		lastDevice("0000000000000000", "127.0.0.9", 34567, 0, "");
		// This device is expected to end as dev_offline rather than online.
		XMFamilyActivity b = openMain();
		closeApPrompt(b);
		WPButton connect2 = tile(b, R.id.btn1_1);
		Screens.until(() -> b.getString(R.string.dev_offline).equals(connect2.getTextMsg()) && !connect2.isLogining(), 5000);
		Screens.shot(b, "main_offline");
		assertFalse(tile(b, R.id.btn2_2).isEnable());
	}

	@Test
	public void wrongDevicePasswordAsksForItAndLogsInAgain() throws Exception {
		NetSdk sdk = NetSdk.getInstance();
		DevInfo d = new DevInfo();
		d.Ip = "127.0.0.2";
		d.TCPPort = 34567;
		d.UserName = "admin".getBytes("GBK");
		d.PassWord = "";
		long id = sdk.LoginDev(d);
		assertTrue(sdk.ModifyDevPassword(id, "admin", "", "8888"));
		sdk.onDevLogout(id);
		// The finally block sets the password back to empty so later tests meet the camera as
		// before.
		try {
			app.getSharedPreferences("my_pref", 0).edit().putBoolean("not_prompt_app_update", true).commit();
			phoneOn("HomeNet");
			lastDevice(CAM, "127.0.0.2", 34567, 0, "");
			XMFamilyActivity a = openMain();
			closeApPrompt(a);
			String title = a.getString(R.string.password_error3);
			// Waits for the dialog titled password_error3 that asks for the password.
			Screens.until(() -> dialog(title) != null, 5000);
			AlertDialog pwd = (AlertDialog) dialog(title);
			// The password goes into the first EditText in the dialog's view tree.
			find(pwd.getWindow().getDecorView(), EditText.class).setText("8888");
			shotDialog(pwd, "main_device_password");
			Screens.shot(a, "main_password_wait");
			pwd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(100);
			assertFalse(pwd.isShowing());

			WPButton connect = tile(a, R.id.btn1_1);
			Screens.until(() -> a.getString(R.string.online).equals(connect.getTextMsg()), 5000);
			// After the new login, the password entered is what is stored for the last device.
			assertEquals("8888", app.getSharedPreferences("my_pref", 0).getString("password", null));
			assertTrue(tile(a, R.id.btn1_2).isEnable());
		} finally {
			// Logs in with 8888 to set the password back; for the ASCII name admin, getBytes()
			// gives the same bytes as GBK.
			id = sdk.LoginDev(new DevInfo() {
				{
					Ip = "127.0.0.2";
					TCPPort = 34567;
					UserName = "admin".getBytes();
					PassWord = "8888";
				}
			});
			sdk.ModifyDevPassword(id, "admin", "8888", "");
			sdk.onDevLogout(id);
		}
	}

	@Test
	public void logDialogLogWritingAndUpdateOffer() throws Exception {
		// not_prompt_app_update is left unset here, so the update offer shows at start.
		phoneOn("HomeNet");
		XMFamilyActivity a = openMain();
		Dialog offer = dialog(a.getString(R.string.version_update));
		assertNotNull(offer);
		shotDialog(offer, "main_update_offer");
		closeApPrompt(a);

		View log = a.findViewById(R.id.log_manager);
		// Five taps on the log view turn log writing on.
		for (int i = 0; i < 5; i++)
			log.performClick();
		assertEquals(a.getString(R.string.start_write_logs), ShadowToast.getTextOfLatestToast());
		File file = new File(MyPath.getPATH_LOG(), "log.txt");
		// The log file is read as UTF-8 and must contain 2.1.7.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("2.1.7"));

		log.performLongClick();
		idle(100);
		Dialog logDlg = dialog(a.getString(R.string.log));
		assertNotNull(logDlg);
		shotDialog(logDlg, "main_log_dialog");
		TextView shown = find(logDlg.findViewById(R.id.content), TextView.class);
		// (?s) lets the dot cross newlines, so the text must hold 2.1.7 and then a line beginning
		// with WiFi:.
		assertTrue(shown.getText().toString().matches("(?s).*2\\.1\\.7.*\nWiFi:.*"));
		// right_btn empties both the log file and the text shown.
		logDlg.findViewById(R.id.right_btn).performClick();
		assertEquals(0, file.length());
		assertEquals("", shown.getText().toString());
		// left_btn closes the log dialog.
		logDlg.findViewById(R.id.left_btn).performClick();
		assertFalse(logDlg.isShowing());

		// Another five taps turn log writing off.
		for (int i = 0; i < 5; i++)
			log.performClick();
		assertEquals(a.getString(R.string.stop_write_logs), ShadowToast.getTextOfLatestToast());

		// The checkbox is ticked before the negative button, and the flag is then stored as true.
		find(offer.getWindow().getDecorView(), CheckBox.class).setChecked(true);
		((AlertDialog) offer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertFalse(offer.isShowing());
		assertTrue(app.getSharedPreferences("my_pref", 0).getBoolean("not_prompt_app_update", false));
		a.finish();
		// Clearing the shown dialogs keeps the first screen's offer from matching on the second
		// open.
		ShadowDialog.reset();
		XMFamilyActivity b = openMain();
		assertNull(dialog(b.getString(R.string.version_update)));
	}

	@Test
	public void apPromptOkJoinsTheDeviceAccessPointAndConnectsOnceThePhoneIsOnIt() throws Exception {
		app.getSharedPreferences("my_pref", 0).edit().putBoolean("not_prompt_app_update", true).commit();
		phoneOn("HomeNet");
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The scan lists an open network named as the camera's access point.
		android.net.wifi.ScanResult sr = new android.net.wifi.ScanResult();
		sr.SSID = "monitor_3a7f19";
		sr.BSSID = "00:12:41:3a:7f:19";
		sr.capabilities = "[ESS]";
		sr.level = -40;
		shadowOf(wm).setScanResults(java.util.Collections.singletonList(sr));
		XMFamilyActivity a = openMain();
		Dialog prompt = dialog(a.getString(R.string.Important_Hints));
		// left_btn on the AP prompt agrees to join the device's network.
		prompt.findViewById(R.id.left_btn).performClick();
		idle(100);
		assertFalse(prompt.isShowing());
		// the app adds the device's network and joins it
		Screens.until(() -> wm.getConnectionInfo().getSSID().contains("monitor_3a7f19"), 5000);
		Dialog wait = dialog(a.getString(R.string.ap_connecting));
		assertNotNull(wait);
		shotDialog(wait, "main_joining_ap");

		// the phone is now on the device's access point
		phoneOn("monitor_3a7f19");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		WPButton connect = tile(a, R.id.btn1_1);
		Screens.until(() -> a.getString(R.string.online).equals(connect.getTextMsg()) && !connect.isLogining(), 5000);
		// The ap_connecting dialog is gone once the login is online.
		assertFalse(wait.isShowing());
		assertTrue(tile(a, R.id.btn1_2).isEnable());
	}
}
