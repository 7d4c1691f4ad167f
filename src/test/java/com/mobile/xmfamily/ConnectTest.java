/*
 * Robolectric tests that drive the app's device-connection screens through their real views: LAN
 * search, serial number entry and QR scanning, saved devices, quick and deep Wi-Fi configuration
 * and the Wi-Fi picker. Each test fakes the phone's Wi-Fi state with phoneOn, opens the main
 * screen with its ConnectService bound, then clicks views, idles the main looper so posted work
 * runs, and waits on conditions with Screens.until for slower steps. Results are checked in views,
 * toasts, dialogs, shared preferences, DBHelper and GlobalData, and screenshots are saved along
 * the way. Countdown fields are moved on by reflection instead of waiting real seconds.
 */
package com.mobile.xmfamily;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.xmfamily.connect.ConnectService;
import com.mobile.xmfamily.view.MyListView;
import com.xm.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LAN search, serial number, saved devices, quick and deep Wi-Fi config, Wi-Fi select. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectTest {

	/**
	 * Camera and socket serial numbers; the first 15 characters of CAM_SN leave Next disabled,
	 * while all of it enables Next.
	 */
	static final String CAM_SN = "3a7f19c2e5b04d86";
	static final String SOCKET_SN = "5c21e8a0b7d34f19";

	// ------------------------------------------------------------------ phone and app set-up

	static ScanResult ap(String ssid, String caps, int level) {
		ScanResult sr = new ScanResult();
		sr.SSID = ssid;
		// The last BSSID byte comes from the SSID's hash, so each name always gets the same
		// address; two names can share a byte.
		sr.BSSID = "00:11:22:33:44:" + String.format("%02x", Math.abs(ssid.hashCode()) % 256);
		sr.capabilities = caps;
		sr.level = level;
		sr.frequency = 2437;
		return sr;
	}

	/** The phone on Wi-Fi network ssid (null: on no network), with the given scan results. */
	static void phoneOn(String ssid, ScanResult... scan) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is enabled whether or not a network is joined; with ssid null the WifiInfo keeps
		// its defaults.
		wm.setWifiEnabled(true);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(wi).setSSID(ssid);
			shadowOf(wi).setBSSID("00:11:22:33:44:55");
			shadowOf(wi).setRssi(-55);
			shadowOf(wi).setMacAddress("02:00:00:aa:bb:cc");
			shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
			shadowOf(wi).setInetAddress(InetAddress.getByName("192.168.1.23"));
		}
		// Each call replaces the connection info and scan list, so a later phoneOn models the
		// phone moving to another network.
		shadowOf(wm).setConnectionInfo(wi);
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (ScanResult sr : scan)
			list.add(sr);
		shadowOf(wm).setScanResults(list);
		// The DHCP values are the same on every call, whatever ssid is given.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x1701a8c0;
		dhcp.gateway = 0x0101a8c0;
		dhcp.netmask = 0x00ffffff;
		dhcp.dns1 = 0x0101a8c0;
		shadowOf(wm).setDhcpInfo(dhcp);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		// With no network the active network is null, yet the Wi-Fi entry is still reported
		// connected; wifiChanged changes only that entry.
		shadowOf(cm).setActiveNetworkInfo(ssid != null ? ni : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
	}

	static XMFamilyActivity openMain() {
		return mainScreen().get();
	}

	/** Main screen as the app opens it, with its connection service bound. */
	static ActivityController<XMFamilyActivity> mainScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// The service is created here and its binder registered, so the activity's bindService
		// receives it.
		ConnectService svc = Robolectric.buildService(ConnectService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
				svc.onBind(null));
		// setup takes the activity through creation to a visible, resumed state.
		ActivityController<XMFamilyActivity> c = Robolectric.buildActivity(XMFamilyActivity.class).setup();
		// Idling runs what start-up posted to the main looper before the test touches the views.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	static void shotDialog(Dialog d, String name) throws Exception {
		View v = d.getWindow().getDecorView();
		// At least 1 px each way, because a dialog not yet laid out is 0x0 and createBitmap
		// rejects a zero size.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Relative to the working directory; mkdirs does nothing when the folder already exists.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/** A finger dragging the list down by dy pixels and letting go. */
	static void pullDown(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = 20;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 16 ms apart: with dy 600 the finger goes to 80, 140, ... 620, and lifts there
		// at 200 ms.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * From the connect tile through the first-use guide to the saved-device page, a pull on the
	 * empty list starts a LAN search; the first found device is added and then connected to.
	 */
	@Test
	public void lanSearchListsDevicesAddsAndConnects() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
		// Zero means not logged in; the test later waits for a non-zero login id.
		GlobalData.mLoginId = 0;
		XMFamilyActivity a = openMain();
		Screens.shot(a, "connect_main");
		a.findViewById(R.id.btn1_1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, "connect_guide");
		// Dismisses the long-press guide; the other tests set long_click_guide_hide so it is
		// skipped.
		a.findViewById(R.id.long_click_guide_rl).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, "connect_page");
		View page = a.findViewById(R.id.dev_conn_fragment);
		page.findViewById(R.id.history_ll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, "connect_saved_empty");
		MyListView lv = (MyListView) page.findViewById(R.id.record_dev_lv);
		// This pull starts the search; the wait below lasts until the search dialog shows and the
		// list has stopped refreshing.
		pullDown(lv, 600);
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, "connect_pulled");
		Screens.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !lv.isRefreshing(), 10000);
		Dialog d = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		shotDialog(d, "connect_search_dlg");
		ListView found = (ListView) d.findViewById(R.id.search_dev_list);
		// Two devices answer the search.
		assertEquals(2, found.getAdapter().getCount());
		// add the camera: saved, listed under the saved devices, its button turns to connect
		View row = found.getChildAt(0);
		row.findViewById(R.id.right_rl).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shotDialog(d, "connect_search_added");
		// Adding disables that row's select button, while the row not yet added keeps its own
		// enabled.
		assertFalse(found.getChildAt(0).findViewById(R.id.select_ib).isEnabled());
		assertTrue(found.getChildAt(1).findViewById(R.id.select_ib).isEnabled());
		assertEquals(1, com.mobile.xmfamily.db.DBHelper.getInstance(a).getDevInfo().size());
		// MyListView's adapter adds a header and a footer, so one saved device counts as three.
		assertEquals(3, lv.getAdapter().getCount()); // pull header, the camera, footer
		// A fresh layout makes the list create child views for the rows just added.
		lv.layout(0, 0, lv.getWidth(), lv.getHeight());
		assertEquals("IPC-Camera", text(lv.getChildAt(1), R.id.devname_tv));
		// connect to it: the page closes, the connect tile logs in and turns online
		found.performItemClick(found.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking a found row closes the dialog and starts the login; mCurDevIP then holds the
		// device's address.
		assertFalse(d.isShowing());
		Screens.until(() -> GlobalData.mLoginId != 0, 10000);
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, "connect_lan_online");
		// The connect page is hidden, not removed, once the login starts.
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.dev_conn_fragment).isHidden());
		assertEquals("127.0.0.2", GlobalData.mCurDevIP);
	}

	/**
	 * The typed serial enables Next only at full length; connecting stores socketstyle 2 and the
	 * serial in my_pref and the device in the database. A QR code holding the socket's serial is
	 * then fed through the scanner activity, and connecting to it logs in again with device type
	 * 1.
	 */
	@Test
	public void serialNumberTypedOrScannedConnects() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
		GlobalData.mLoginId = 0;
		XMFamilyActivity a = openMain();
		a.getSharedPreferences("my_pref", 0).edit().putBoolean("long_click_guide_hide", true).commit();
		a.findViewById(R.id.btn1_1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View page = a.findViewById(R.id.dev_conn_fragment);
		page.findViewById(R.id.sn_ll).performClick();
		android.widget.EditText sn = (android.widget.EditText) page.findViewById(R.id.edt_serial);
		View next = page.findViewById(R.id.right_btn);
		sn.setText(CAM_SN.substring(0, 15));
		assertFalse(next.isEnabled());
		sn.setText(CAM_SN);
		assertTrue(next.isEnabled());
		Screens.shot(a, "connect_sn_typed");
		next.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.dev_conn_fragment).isHidden());
		Screens.until(() -> GlobalData.mLoginId != 0, 10000);
		assertEquals(2, a.getSharedPreferences("my_pref", 0).getInt("socketstyle", -1));
		assertEquals(CAM_SN, a.getSharedPreferences("my_pref", 0).getString("sn", ""));
		assertTrue(com.mobile.xmfamily.db.DBHelper.getInstance(a).isDevInfoSNExist(CAM_SN));

		// scanned: the QR code of the socket's serial number
		a.findViewById(R.id.btn1_1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tile tap above showed the page hidden by the first login again, so the serial option
		// can be picked anew.
		page.findViewById(R.id.sn_ll).performClick();
		page.findViewById(R.id.core_btn).performClick();
		// The scan button starts CaptureActivity for a result; Robolectric records the intent
		// instead of opening it.
		org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(cn.hugo.android.scanner.CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		File png = qrPng(SOCKET_SN);
		// The scanner is started from the same intent plus an image_path extra pointing at the
		// generated PNG, and is expected to be finishing right after setup.
		android.content.Intent it = new android.content.Intent(scan.intent).putExtra("image_path", png.getPath());
		Activity cap = Robolectric.buildActivity(cn.hugo.android.scanner.CaptureActivity.class, it).setup().get();
		assertTrue(cap.isFinishing());
		// The scanner's result code and intent are handed back to the main activity as its
		// activity result.
		shadowOf(a).receiveResult(scan.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SOCKET_SN, sn.getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.connect_sn).getVisibility());
		page.findViewById(R.id.two_generation_ll).performClick();
		Screens.shot(a, "connect_sn_scanned");
		// Kept so the wait can tell the socket's login from the camera's, whose id may still be in
		// mLoginId.
		long camLogin = GlobalData.mLoginId;
		next.performClick();
		Screens.until(() -> GlobalData.mLoginId != 0 && GlobalData.mLoginId != camLogin, 10000);
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, "connect_sn_socket_online");
		assertEquals(1, GlobalData.mCurDevType);
		assertEquals(SOCKET_SN, a.getSharedPreferences("my_pref", 0).getString("sn", ""));
	}

	/**
	 * Encodes text as a 240x240 QR matrix with ZXing and paints set modules black and the rest
	 * white into a PNG temp file.
	 */
	static File qrPng(String text) throws Exception {
		com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(text,
				com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		// createTempFile picks a unique name, so repeated calls never overwrite each other.
		File f = File.createTempFile("qrcode", ".png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/**
	 * Two devices are written to the database before the page opens; the long press lists them,
	 * the socket's serial is shared, the socket is renamed through the context menu, the camera is
	 * selected and deleted, and the socket left is connected.
	 */
	@Test
	public void savedDevicesConnectRenameShareDelete() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
		GlobalData.mLoginId = 0;
		XMFamilyActivity a = openMain();
		com.mobile.xmfamily.db.DBHelper db = com.mobile.xmfamily.db.DBHelper.getInstance(a);
		db.AddDevInfo(saved(CAM_SN, "Hall", "127.0.0.2", 34567, 0, 0));
		// For the socket the serial number is stored as its IP, which the list then shows in
		// ip_tv.
		db.AddDevInfo(saved(SOCKET_SN, "Plug", SOCKET_SN, 34567, 2, 1));
		// long press on the connect tile opens the saved devices
		a.findViewById(R.id.btn1_1).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		View page = a.findViewById(R.id.dev_conn_fragment);
		MyListView lv = (MyListView) page.findViewById(R.id.record_dev_lv);
		// Row 0 is the pull header, so the saved devices are rows 1 and 2 in the order they were
		// added.
		lv.layout(0, 0, lv.getWidth(), lv.getHeight());
		Screens.shot(a, "connect_saved");
		assertEquals("Hall", text(lv.getChildAt(1), R.id.devname_tv));
		assertEquals("127.0.0.2", text(lv.getChildAt(1), R.id.ip_tv));
		assertEquals(SOCKET_SN, text(lv.getChildAt(2), R.id.ip_tv));

		// share the serial
		lv.getChildAt(2).findViewById(R.id.right_rl).performClick();
		// Sharing is expected to start a chooser whose EXTRA_INTENT carries the serial as
		// EXTRA_TEXT.
		android.content.Intent chooser = shadowOf(a).getNextStartedActivity();
		android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals(SOCKET_SN, share.getStringExtra(android.content.Intent.EXTRA_TEXT));

		// rename
		lv.showContextMenuForChild(lv.getChildAt(2));
		Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.modify_devname)).setText("Kitchen plug");
		shadowOf(Looper.getMainLooper()).idle();
		shotDialog(d, "connect_rename");
		d.findViewById(R.id.right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertEquals("Kitchen plug", text(lv.getChildAt(2), R.id.devname_tv));
		// DevName is a byte array, as saved fills it with GBK bytes, so it is turned back into
		// text before comparing.
		assertEquals("Kitchen plug", com.basic.G.ToString(db.getDevInfo().get(1).DevName));

		// select and delete
		page.findViewById(R.id.title_btn5).performClick();
		// The edit button opens a PopupWindow holding the delete action.
		android.widget.PopupWindow pop = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		lv.getChildAt(1).findViewById(R.id.sel_cb).performClick();
		Screens.shot(a, "connect_saved_edit");
		pop.getContentView().findViewById(R.id.deletebtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pop.isShowing());
		// Deleting the selected camera leaves only the socket, now at index 0.
		assertEquals(1, db.getDevInfo().size());
		assertEquals(SOCKET_SN, db.getDevInfo().get(0).SerialNumber);
		Screens.shot(a, "connect_saved_deleted");

		// connect to the one left
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		// Row 1 is now the socket; its login gives device type 1 and socketstyle 2.
		Screens.until(() -> GlobalData.mLoginId != 0, 10000);
		assertEquals(1, GlobalData.mCurDevType);
		assertEquals(2, a.getSharedPreferences("my_pref", 0).getInt("socketstyle", -1));
	}

	/**
	 * Builds a DevInfo as the app stores one: name and user name as GBK bytes, an empty password,
	 * and the same IP in Ip and HostIp.
	 */
	static com.xm.DevInfo saved(String sn, String name, String ip, int port, int style, int type) throws Exception {
		com.xm.DevInfo d = new com.xm.DevInfo();
		d.SerialNumber = sn;
		d.DevName = name.getBytes("GBK");
		d.Ip = ip;
		d.HostIp = ip;
		d.TCPPort = port;
		d.UserName = "admin".getBytes("GBK");
		d.PassWord = "";
		d.Socketstyle = style;
		d.DeviceType = type;
		return d;
	}

	/**
	 * Finds a radar label by its text; every child must be a TextView or the cast fails. Returns
	 * null when none matches.
	 */
	static View radarDev(View radar, String name) {
		android.view.ViewGroup g = (android.view.ViewGroup) radar;
		for (int i = 0; i < g.getChildCount(); i++)
			if (((TextView) g.getChildAt(i)).getText().toString().equals(name))
				return g.getChildAt(i);
		return null;
	}

	/**
	 * Opens the connect page from the tile, then the quick config page; callers turn the first-use
	 * guide off beforehand.
	 */
	static View openQuickConfig(XMFamilyActivity a) {
		a.findViewById(R.id.btn1_1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.dev_conn_fragment).findViewById(R.id.ap_ll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return a.findViewById(R.id.xm_quick_config_fragment);
	}

	/** Router password typed, both guide notices read. */
	static void readGuide(View q) {
		((android.widget.EditText) q.findViewById(R.id.connect_fast_config_pwd_et)).setText("home-secret");
		// The sure button stays disabled until a password is typed for a secured network, so the
		// text comes first.
		q.findViewById(R.id.connect_fast_config_surebtn).performClick();
		q.findViewById(R.id.connect_fast_main_alarm_rl_1).performClick();
		q.findViewById(R.id.connect_fast_main_alarm_rl_2).performClick();
	}

	/** No device answers before the quick config countdown runs out: deep config is offered and taken. */
	static void toDeepConfig(XMFamilyActivity a, View q) throws Exception {
		readGuide(q);
		// A count of 1 lets the quick config countdown run out almost at once.
		setCount(a.getSupportFragmentManager().findFragmentById(R.id.xm_quick_config_fragment), 1);
		q.findViewById(R.id.connect_fast_next_btn).performClick();
		// Accepting the switch_q_set prompt opens the deep config page.
		answerPrompt(a.getString(R.string.switch_q_set));
	}

	/**
	 * Quick config on a WPA2 router: the password enables the sure button, both notices gate Next,
	 * a countdown runs until devices show on the radar, the password is saved for HomeNet, and
	 * clicking the camera logs in and closes the config page.
	 */
	@Test
	public void quickConfigFindsDevicesOnTheRadarAndLogsIn() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50), ap("Office", "[WEP][ESS]", -70),
				ap("Guest", "[ESS]", -85));
		GlobalData.mLoginId = 0;
		XMFamilyActivity a = openMain();
		a.getSharedPreferences("my_pref", 0).edit().putBoolean("long_click_guide_hide", true).commit();
		View q = openQuickConfig(a);
		Screens.shot(a, "connect_quick_pwd");
		assertEquals(View.VISIBLE, q.findViewById(R.id.connect_fast_config).getVisibility());
		assertTrue(text(q, R.id.connect_fast_config_ssid_tv).contains("HomeNet"));
		View sure = q.findViewById(R.id.connect_fast_config_surebtn);
		// A secured network with an empty password: the button starts disabled.
		assertFalse(sure.isEnabled());
		((android.widget.EditText) q.findViewById(R.id.connect_fast_config_pwd_et)).setText("home-secret");
		assertTrue(sure.isEnabled());
		sure.performClick();
		// guide: both notices must be read before going on
		View next = q.findViewById(R.id.connect_fast_next_btn);
		q.findViewById(R.id.connect_fast_main_alarm_rl_1).performClick();
		// With only the first notice read, Next leaves the search view hidden.
		next.performClick();
		assertEquals(View.GONE, q.findViewById(R.id.connect_fast_search_devs).getVisibility());
		q.findViewById(R.id.connect_fast_main_alarm_rl_2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, "connect_quick_guide");
		next.performClick();
		assertEquals(View.VISIBLE, q.findViewById(R.id.connect_fast_search_devs).getVisibility());
		View radar = q.findViewById(R.id.connect_fast_search_devs_sl);
		TextView time = (TextView) q.findViewById(R.id.connect_fast_search_devs_time_tv);
		// The whole countdown text must be 11, one digit and an apostrophe, such as 119'.
		Screens.until(() -> time.getText().toString().matches("11\\d'"), 5000);
		Screens.shot(a, "connect_quick_countdown");
		// Two devices reach the radar, after which the countdown text is hidden.
		Screens.until(() -> ((android.view.ViewGroup) radar).getChildCount() == 2, 10000);
		assertEquals(View.GONE, time.getVisibility());
		Screens.shot(a, "connect_quick_radar");
		assertEquals("home-secret", com.mobile.xmfamily.db.DBHelper.getInstance(a).GetWifiPassWord("HomeNet"));

		radarDev(radar, "IPC-Camera").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.xm_quick_config_fragment));
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.dev_conn_fragment).isHidden());
		Screens.until(() -> GlobalData.mLoginId != 0, 10000);
		assertEquals("127.0.0.2", GlobalData.mCurDevIP);
		assertEquals("127.0.0.2", com.mobile.xmfamily.db.DBHelper.getInstance(a).getDevInfo().get(0).Ip);

		// the password is remembered for the network
		q = openQuickConfig(a);
		// The reopened page fills in the password saved for the current network.
		assertEquals("home-secret", text(q, R.id.connect_fast_config_pwd_et));
	}

	/** Waits for the prompt (XMPromptDlg) with the given text and answers OK. */
	static void answerPrompt(String prompt) throws Exception {
		// Polls the shown dialogs until a showing one has a tv_dialog_tip with exactly this text,
		// then clicks its btn_ok; the one-slot array lets the lambda hand the dialog out.
		final Dialog[] found = new Dialog[1];
		Screens.until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				View tip = d.isShowing() ? d.findViewById(R.id.tv_dialog_tip) : null;
				if (tip != null && prompt.equals(((TextView) tip).getText().toString()))
					found[0] = d;
			}
			return found[0] != null;
		}, 5000);
		found[0].findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The countdowns run on real seconds; the test moves them on (the fragments' own field). */
	static void setCount(Object fragment, long value) throws Exception {
		// Needs a field named mTimeCount declared on that exact class, not a superclass; setLong
		// fails on an int field.
		java.lang.reflect.Field f = fragment.getClass().getDeclaredField("mTimeCount");
		f.setAccessible(true);
		f.setLong(fragment, value);
	}

	static Object field(Object o, String name) throws Exception {
		// Same lookup rule: only fields declared on the object's own class are found.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The phone's Wi-Fi connection changes (as Android broadcasts it). */
	static void wifiChanged(boolean connected) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi entry changes; the active network and WifiInfo stay as phoneOn left them.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		// The broadcast plus idling delivers the change to any registered CONNECTIVITY_ACTION
		// receiver.
		app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Deep config: after the reset guide a countdown notes the surrounding networks, then lists
	 * the device access point that appears; joining it shows the router form, and the router
	 * settings are afterwards read back from the device through NetSdk.
	 */
	@Test
	public void deepConfigPushesRouterSettingsThroughTheDeviceAccessPoint() throws Exception {
		ScanResult home = ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50);
		ScanResult office = ap("Office", "[WEP][ESS]", -70);
		phoneOn("HomeNet", home, office);
		GlobalData.mLoginId = 0;
		XMFamilyActivity a = openMain();
		a.getSharedPreferences("my_pref", 0).edit().putBoolean("long_click_guide_hide", true).commit();
		View q = openQuickConfig(a);
		toDeepConfig(a, q);

		android.support.v4.app.Fragment deep = a.getSupportFragmentManager().findFragmentById(R.id.xm_deep_config_fragment);
		assertNotNull(deep);
		View dv = a.findViewById(R.id.xm_deep_config_fragment);
		Screens.shot(a, "connect_deep_guide");
		Button next = (Button) dv.findViewById(R.id.connect_deep_next_btn);
		dv.findViewById(R.id.connect_deep_main_alarm_rl_1).performClick();
		// device reset: the networks around are noted, then the device's own access point appears
		next.performClick();
		// Next stays disabled and shows the countdown while the device restarts.
		assertFalse(next.isEnabled());
		Screens.until(() -> next.getText().toString().contains("59'"), 5000);
		// Moves the countdown on so the surrounding networks are noted; mSSIDMap should then hold
		// HomeNet and Office.
		setCount(deep, 56);
		Screens.until(() -> ((java.util.Map<?, ?>) field(deep, "mSSIDMap")).size() == 2, 5000);
		Screens.shot(a, "connect_deep_restarting");
		assertTrue(next.getText().toString().startsWith(a.getString(R.string.dev_restarting)));
		// The device's access point now shows in the scan, and the count is moved on again so the
		// list of new access points is built.
		phoneOn("HomeNet", home, office, ap("monitor_3a7f19c2", "[ESS]", -40));
		setCount(deep, 20);
		ListView aps = (ListView) dv.findViewById(R.id.connect_fast_wifi_lv);
		// Only the new network is listed: the two noted before the reset are left out.
		Screens.until(() -> aps.getAdapter() != null && aps.getAdapter().getCount() == 1, 5000);
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, "connect_deep_aps");
		assertEquals(a.getString(R.string.select_ap_wifi), text(dv, R.id.title_name));

		// pick it: the phone joins the device's access point, where the router is out of the scan, and logs in there
		aps.performItemClick(aps.getChildAt(0), 0, 0);
		// The phone is now on the device's network; HomeNet is missing from this scan, yet the
		// router form still offers it.
		phoneOn("monitor_3a7f19c2", ap("monitor_3a7f19c2", "[ESS]", -40), office);
		wifiChanged(true);
		Screens.until(() -> dv.findViewById(R.id.connect_deep_config).getVisibility() == View.VISIBLE, 10000);
		Screens.shot(a, "connect_deep_router");
		assertTrue(text(dv, R.id.connect_fast_config_ssid_tv).contains("HomeNet"));
		((android.widget.EditText) dv.findViewById(R.id.connect_fast_config_pwd_et)).setText("home-secret");
		dv.findViewById(R.id.connect_fast_config_surebtn).performClick();
		// the device takes the router settings, the phone goes back to the router and finds it there
		phoneOn("HomeNet", home, office);
		// Back on the router, the radar must show exactly one device.
		View radar = dv.findViewById(R.id.connect_fast_search_devs_sl);
		Screens.until(() -> ((android.view.ViewGroup) radar).getChildCount() == 1, 10000);
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, "connect_deep_found");
		// Logs in to the camera through NetSdk and reads E_SDK_CONFIG_NET_WIFI to confirm the
		// router name and password reached it, logging out before asserting.
		com.xm.NetSdk sdk = com.xm.NetSdk.getInstance();
		com.xm.DevInfo cam = saved(CAM_SN, "", "127.0.0.2", 34567, 0, 0);
		long id = sdk.LoginDev(cam);
		com.xm.SDK_NetWifiConfig wifi = new com.xm.SDK_NetWifiConfig();
		assertTrue(sdk.H264DVRGetDevConfig(id, com.xm.MyConfig.SdkConfigType.E_SDK_CONFIG_NET_WIFI, -1, wifi, 5000));
		sdk.onDevLogout(id);
		assertEquals("HomeNet", wifi.sSSID);
		assertEquals("home-secret", wifi.sKeys);

		// On this radar the device is labelled by its serial number.
		radarDev(radar, CAM_SN).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.xm_deep_config_fragment));
		Screens.until(() -> GlobalData.mLoginId != 0, 10000);
		assertEquals("127.0.0.2", GlobalData.mCurDevIP);
	}

	/**
	 * The Wi-Fi picker opened from title_btn3: networks sorted by signal, the nameless one
	 * dropped, the device network the phone is on marked, lock and strength icons by level;
	 * picking the router asks for its password, saves the configuration and closes.
	 */
	@Test
	public void wifiSelectListsNetworksWithSignalAndJoinsOne() throws Exception {
		ScanResult home = ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50);
		ScanResult dev = ap("monitor_3a7f19c2", "[ESS]", -40);
		// Levels run from -30 to -105; the -30 network has an empty SSID and must not be listed
		// even though it is the strongest.
		phoneOn("monitor_3a7f19c2", home, ap("Office", "[WEP][ESS]", -95), ap("Guest", "[ESS]", -105), dev, ap("", "[ESS]", -30));
		XMFamilyActivity a = openMain();
		a.findViewById(R.id.title_btn3).performClick();
		android.content.Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(WiFiSelectActivity.class.getName(), it.getComponent().getClassName());
		WiFiSelectActivity w = Robolectric.buildActivity(WiFiSelectActivity.class, it).setup().get();
		ListView lv = (ListView) w.findViewById(R.id.wifi_select_lv);
		Screens.until(() -> lv.getAdapter() != null, 5000);
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(w, "connect_wifi_select");
		// strongest first, the nameless network left out, the device network the phone is on marked
		String[] names = { "monitor_3a7f19c2", "HomeNet", "Office", "Guest" };
		assertEquals(names.length, lv.getAdapter().getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], text(lv.getChildAt(i), R.id.ssidtv));
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.state_tv).getVisibility());
		assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.state_tv).getVisibility());
		// Expected icons: secured at -50 gives wifi_lock_ss2_4, secured at -95 wifi_lock_ss2_2,
		// open at -105 wifi_ss_1.
		assertEquals(R.drawable.wifi_lock_ss2_4, shadowOf(((android.widget.ImageView) lv.getChildAt(1).findViewById(R.id.leveliv)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.wifi_lock_ss2_2, shadowOf(((android.widget.ImageView) lv.getChildAt(2).findViewById(R.id.leveliv)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.wifi_ss_1, shadowOf(((android.widget.ImageView) lv.getChildAt(3).findViewById(R.id.leveliv)).getDrawable()).getCreatedFromResId());

		// choose the router: its password, then the phone joins it and the screen closes
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		android.app.AlertDialog pwd = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The password dialog's custom view is the EditText itself.
		android.widget.EditText et = (android.widget.EditText) shadowOf(pwd).getView();
		et.setText("home-secret");
		pwd.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		Screens.until(() -> !wm.getConfiguredNetworks().isEmpty(), 5000);
		android.net.wifi.WifiConfiguration cfg = wm.getConfiguredNetworks().get(0);
		// WifiConfiguration keeps the SSID and key in double quotes.
		assertEquals("\"HomeNet\"", cfg.SSID);
		assertEquals("\"home-secret\"", cfg.preSharedKey);
		Screens.until(() -> w.isFinishing(), 5000);
		assertEquals("\"HomeNet\"", wm.getConnectionInfo().getSSID());
		assertEquals(w.getString(R.string.connect_s), ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void leavingQuickConfigThenJoiningADeviceAccessPointConnectsToIt() throws Exception {
		// Leaving quick config and then joining the device's access point still leads to a login,
		// at address 192.168.10.1.
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
		GlobalData.mLoginId = 0;
		XMFamilyActivity a = openMain();
		a.getSharedPreferences("my_pref", 0).edit().putBoolean("long_click_guide_hide", true).commit();
		View q = openQuickConfig(a);
		readGuide(q);
		q.findViewById(R.id.connect_fast_next_btn).performClick();
		// the user gives up: back, back
		q.findViewById(R.id.title_btn1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.dev_conn_fragment).findViewById(R.id.title_btn1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.xm_quick_config_fragment));
		// and joins the camera's own access point
		phoneOn("monitor_3a7f19c2", ap("monitor_3a7f19c2", "[ESS]", -40));
		wifiChanged(true);
		Screens.until(() -> GlobalData.mLoginId != 0, 10000);
		assertEquals("192.168.10.1", GlobalData.mCurDevIP);
	}

	/**
	 * Scanner results that are no serial number: a URL in a QR code is refused with sn_invalid,
	 * and closing the scanner without a code then going back leaves the serial page showing.
	 */
	@Test
	public void scannerResultsThatAreNoSerialNumber() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
		XMFamilyActivity a = openMain();
		a.getSharedPreferences("my_pref", 0).edit().putBoolean("long_click_guide_hide", true).commit();
		a.findViewById(R.id.btn1_1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View page = a.findViewById(R.id.dev_conn_fragment);
		page.findViewById(R.id.sn_ll).performClick();
		TextView sn = (TextView) page.findViewById(R.id.edt_serial);
		// a QR code that holds something else: refused, the field stays empty
		page.findViewById(R.id.core_btn).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		android.content.Intent it = new android.content.Intent(scan.intent).putExtra("image_path", qrPng("http://example.com/x").getPath());
		Activity cap = Robolectric.buildActivity(cn.hugo.android.scanner.CaptureActivity.class, it).setup().get();
		shadowOf(a).receiveResult(scan.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
		assertEquals(a.getString(R.string.sn_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals("", sn.getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.connect_sn).getVisibility());
		// no code read, the user chooses to type it: back on the serial page
		page.findViewById(R.id.left_btn).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.connect_select).getVisibility());
		page.findViewById(R.id.sn_ll).performClick();
		page.findViewById(R.id.core_btn).performClick();
		scan = shadowOf(a).getNextStartedActivityForResult();
		cap = Robolectric.buildActivity(cn.hugo.android.scanner.CaptureActivity.class, scan.intent).setup().get();
		// The scanner is closed with btn_ok before any code is read, and left_btn is clicked
		// before the result arrives; the serial page must still be visible after it.
		cap.findViewById(R.id.btn_ok).performClick();
		page.findViewById(R.id.left_btn).performClick();
		shadowOf(a).receiveResult(scan.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
		assertEquals(View.VISIBLE, page.findViewById(R.id.connect_sn).getVisibility());
	}

	/**
	 * On a WEP network only key lengths 5, 10, 13 and 26 enable the sure button; a 10-character
	 * non-hex key is refused with password_error3 when Next is pressed, and an open network hides
	 * the password row.
	 */
	@Test
	public void quickConfigPasswordRules() throws Exception {
		phoneOn("Office", ap("Office", "[WEP][ESS]", -60), ap("Guest", "[ESS]", -70));
		XMFamilyActivity a = openMain();
		a.getSharedPreferences("my_pref", 0).edit().putBoolean("long_click_guide_hide", true).commit();
		View q = openQuickConfig(a);
		android.widget.EditText pwd = (android.widget.EditText) q.findViewById(R.id.connect_fast_config_pwd_et);
		View sure = q.findViewById(R.id.connect_fast_config_surebtn);
		// WEP keys: 5, 10, 13 or 26 characters
		for (int n = 1; n <= 27; n++) {
			// n runs 1..27, each prefix taken from a 27-character string.
			pwd.setText("zzzzzzzzzzzzzzzzzzzzzzzzzzz".substring(0, n));
			assertEquals("length " + n, n == 5 || n == 10 || n == 13 || n == 26, sure.isEnabled());
		}
		// a 10-character key must be hex: nothing is sent and no countdown runs
		pwd.setText("zzzzzzzzzz");
		sure.performClick();
		q.findViewById(R.id.connect_fast_main_alarm_rl_1).performClick();
		q.findViewById(R.id.connect_fast_main_alarm_rl_2).performClick();
		q.findViewById(R.id.connect_fast_next_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.password_error3), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, q.findViewById(R.id.connect_fast_search_devs_time_tv).getVisibility());
		q.findViewById(R.id.title_btn1).performClick();
		a.findViewById(R.id.dev_conn_fragment).findViewById(R.id.title_btn1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// an open network needs no password
		phoneOn("Guest", ap("Office", "[WEP][ESS]", -60), ap("Guest", "[ESS]", -70));
		// phoneOn replaced the state above, so the page reopens with the phone on the open Guest
		// network.
		q = openQuickConfig(a);
		assertEquals(View.GONE, q.findViewById(R.id.connect_fast_config_pwd_ll).getVisibility());
		assertTrue(q.findViewById(R.id.connect_fast_config_surebtn).isEnabled());
	}

	/**
	 * A saved device with an empty serial cannot be shared (no_sn_share, no chooser started), and
	 * renaming it to an empty name is refused with devname_null, leaving the stored name.
	 */
	@Test
	public void savedDeviceWithoutSerialOrEmptyNameIsRefused() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
		XMFamilyActivity a = openMain();
		com.mobile.xmfamily.db.DBHelper db = com.mobile.xmfamily.db.DBHelper.getInstance(a);
		db.AddDevInfo(saved("", "Old DVR", "127.0.0.9", 34567, 0, 0));
		a.findViewById(R.id.btn1_1).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		MyListView lv = (MyListView) a.findViewById(R.id.record_dev_lv);
		lv.getChildAt(1).findViewById(R.id.right_rl).performClick();
		assertEquals(a.getString(R.string.no_sn_share), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		lv.showContextMenuForChild(lv.getChildAt(1));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("127.0.0.9", text(d.getWindow().getDecorView(), R.id.modify_devname_ip));
		((android.widget.EditText) d.findViewById(R.id.modify_devname)).setText("");
		d.findViewById(R.id.right_btn).performClick();
		assertEquals(a.getString(R.string.devname_null), ShadowToast.getTextOfLatestToast());
		assertEquals("Old DVR", com.basic.G.ToString(db.getDevInfo().get(0).DevName));
	}

	/**
	 * Without the device access point appearing, the deep countdown ends in the search_no_dev_ap
	 * prompt and OK closes the deep page; Next is first checked to do nothing before the guide
	 * notice is read.
	 */
	@Test
	public void deepConfigWithoutTheDeviceAccessPointGivesUp() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
		XMFamilyActivity a = openMain();
		a.getSharedPreferences("my_pref", 0).edit().putBoolean("long_click_guide_hide", true).commit();
		View q = openQuickConfig(a);
		toDeepConfig(a, q);
		android.support.v4.app.Fragment deep = a.getSupportFragmentManager().findFragmentById(R.id.xm_deep_config_fragment);
		View dv = a.findViewById(R.id.xm_deep_config_fragment);
		Button next = (Button) dv.findViewById(R.id.connect_deep_next_btn);
		// Next does nothing until the reset guide was read, and still works after that
		next.performClick();
		assertEquals(a.getString(R.string.next_step), next.getText().toString());
		assertTrue(next.isEnabled());
		dv.findViewById(R.id.connect_deep_main_alarm_rl_1).performClick();
		next.performClick();
		Screens.until(() -> next.getText().toString().contains("59'"), 5000);
		setCount(deep, 1);
		answerPrompt(a.getString(R.string.search_no_dev_ap));
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.xm_deep_config_fragment));
	}

	/**
	 * If the phone joins the device access point before the app lists it, the router form still
	 * opens, and the countdown running out afterwards shows no prompt.
	 */
	@Test
	public void deepConfigWhenThePhoneJoinsTheDeviceAccessPointByItself() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
		XMFamilyActivity a = openMain();
		a.getSharedPreferences("my_pref", 0).edit().putBoolean("long_click_guide_hide", true).commit();
		toDeepConfig(a, openQuickConfig(a));
		android.support.v4.app.Fragment deep = a.getSupportFragmentManager().findFragmentById(R.id.xm_deep_config_fragment);
		View dv = a.findViewById(R.id.xm_deep_config_fragment);
		dv.findViewById(R.id.connect_deep_main_alarm_rl_1).performClick();
		dv.findViewById(R.id.connect_deep_next_btn).performClick();
		// before the app lists the device's access point, the phone is on it and the app logs in there
		phoneOn("monitor_3a7f19c2", ap("monitor_3a7f19c2", "[ESS]", -40));
		wifiChanged(true);
		Screens.until(() -> dv.findViewById(R.id.connect_deep_config).getVisibility() == View.VISIBLE, 10000);
		// the access point countdown is over: no failure prompt while the user types the router password
		setCount(deep, 1);
		// Idles the main looper every 20 ms for 2.5 real seconds so any prompt the finished
		// countdown would post has time to appear.
		for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Passes when the latest dialog is hidden or has no tv_dialog_tip.
		assertFalse(d.isShowing() && d.findViewById(R.id.tv_dialog_tip) != null);
	}

	@Test
	public void closingTheMainScreenReleasesItsLanConnect() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
		ActivityController<XMFamilyActivity> c = mainScreen();
		Object lan = field(c.get(), "mLANetworkConnect");
		// The map reference is taken while the screen is alive; destroying the activity must
		// remove its LAN connect object from it.
		java.util.Map<?, ?> live = (java.util.Map<?, ?>) field(lan, "mMarkMap");
		assertTrue(live.containsKey(lan));
		c.pause().stop().destroy();
		assertFalse(live.containsKey(lan));
	}

	/**
	 * Clicking the network the phone is already on only toasts connect_s and keeps the screen;
	 * with addNetwork made to fail, picking the open Guest network toasts connect_f, keeps the
	 * screen and leaves the phone on HomeNet.
	 */
	@Test
	public void wifiSelectJoinFailsOrIsNotNeeded() throws Exception {
		phoneOn("HomeNet", ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50), ap("Guest", "[ESS]", -70));
		// Built without an intent, unlike the picker opened from the main screen.
		WiFiSelectActivity w = Robolectric.buildActivity(WiFiSelectActivity.class).setup().get();
		ListView lv = (ListView) w.findViewById(R.id.wifi_select_lv);
		Screens.until(() -> lv.getAdapter() != null, 5000);
		shadowOf(Looper.getMainLooper()).idle();
		// the network the phone is on: nothing to join
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(w.getString(R.string.connect_s), ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());
		// an open network that cannot be joined
		WifiManager wm = (WifiManager) w.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setAddNetworkFailure();
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Screens.until(() -> w.getString(R.string.connect_f).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertFalse(w.isFinishing());
		assertEquals("\"HomeNet\"", wm.getConnectionInfo().getSSID());
	}
}
