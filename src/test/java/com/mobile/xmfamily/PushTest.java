/*
 * Robolectric tests of the alarm push path. Devices are written to the database with DBHelper, and
 * BackgroundServices is started through a ServiceController. The push settings, results and log
 * screens are then driven by clicks, while the stored push flag, dialogs, toasts, the posted
 * notification and started intents are checked. The devices answer through NetSdk and the push
 * client, so a test saves its devices before starting the service, which links those saved with
 * push on as it starts. Idling the main looper after a click lets posted work and dialogs appear
 * before the assertions, and each test that starts the service destroys it at its end.
 */
package com.mobile.xmfamily;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.basic.G;
import com.mobile.xmfamily.connect.ConnectService;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.service.BackgroundServices;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.view.WiperSwitch;
import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_MOTIONCONFIG;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alarm push per saved device, the background service, the alarm log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
	/**
	 * Serial numbers of two devices the SDK answers for. The tests save CAM with DeviceType 0 and
	 * SOCKET with DeviceType 1, and use the serials as database keys, in link checks and as the
	 * "sn" extra.
	 */
	static final String CAM = "3a7f19c2e5b04d86";
	static final String SOCKET = "5c21e8a0b7d34f19";

	/**
	 * The SDK's push receivers live as long as the process: the services and screens of earlier
	 * tests (another Application each) are dropped, so that only this test's answer.
	 */
	@Before
	public void dropEarlierReceivers() {
		// Users() is read once before the loop. With none registered the loop does nothing;
		// otherwise every id it returns is unregistered before the test body runs.
		for (int id : com.lib.FunSDK.Users())
			com.lib.FunSDK.UnRegUser(id);
	}

	/**
	 * Name and user name are GBK bytes because those fields are byte arrays. Ip and HostIp get the
	 * same address, the user name is fixed to admin, and the push flag keeps its default.
	 */
	static DevInfo dev(String sn, String name, String ip, int port, String pwd, int type) throws Exception {
		DevInfo d = new DevInfo();
		d.SerialNumber = sn;
		d.DevName = name.getBytes("GBK");
		d.Ip = ip;
		d.HostIp = ip;
		d.TCPPort = port;
		d.UserName = "admin".getBytes("GBK");
		d.PassWord = pwd;
		d.DeviceType = type;
		return d;
	}

	/** A saved device, as adding it on the connect screens leaves it. */
	static DevInfo save(String sn, String name, String ip, int port, String pwd, int type, int push) throws Exception {
		// The push flag is set before the insert so the stored row carries it: 0 is off and 1 is
		// on, as pushFlag reads back after the switch turns.
		DevInfo d = dev(sn, name, ip, port, pwd, type);
		d.bPushMsg = push;
		// A false result from AddDevInfo fails the test here, before any screen reads the
		// database.
		assertTrue(DBHelper.getInstance(RuntimeEnvironment.getApplication()).AddDevInfo(d));
		return d;
	}

	/**
	 * Scans every stored row and returns the push flag of the first row with this serial. It
	 * returns -1 when no row matches, a value no assertion expects, so a missing row fails the
	 * check that uses it.
	 */
	static int pushFlag(String sn) {
		for (DevInfo d : DBHelper.getInstance(RuntimeEnvironment.getApplication()).getDevInfo()) {
			if (sn.equals(d.SerialNumber))
				return d.bPushMsg;
		}
		return -1;
	}

	/**
	 * Runs the tasks already queued on the main looper, so that clicks which post work, show a
	 * dialog or send a broadcast have taken effect before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Draws the dialog's window into target/screens/NAME.png. Width and height are at least 1
	 * because Bitmap.createBitmap throws for a zero size, which a decor view that is not yet laid
	 * out has. A later run overwrites the file.
	 */
	static void shotDialog(Dialog d, String name) throws Exception {
		View v = d.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/** The background service, as XMFamilyActivity starts it. */
	static ServiceController<BackgroundServices> startService() {
		// Delivers one start command with flags 0 and start id 1, then idles so that work posted
		// from onCreate and onStartCommand runs before the controller is returned. The caller ends
		// the service through the controller.
		ServiceController<BackgroundServices> sc = Robolectric.buildService(BackgroundServices.class).create()
				.startCommand(0, 1);
		idle();
		return sc;
	}

	/** Another app on the phone. */
	static Context otherApp() throws Exception {
		// Registers a package with the shadow package manager so that createPackageContext
		// succeeds. Broadcasts sent from the returned context come from that package, not from the
		// app.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.other";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		return RuntimeEnvironment.getApplication().createPackageContext(pi.packageName, 0);
	}

	/**
	 * Reaches the push settings as a user does: position 5 of the settings list is clicked, and
	 * the started intent is checked to name PushMsgActivity. That same intent builds the screen,
	 * so its extras carry over. getChildAt(5) needs a laid-out list, which setup() provides.
	 */
	static PushMsgActivity openPushSettings() {
		LocalSettingActivity l = Robolectric.buildActivity(LocalSettingActivity.class).setup().get();
		ListView lv = (ListView) l.findViewById(R.id.set_lv);
		lv.performItemClick(lv.getChildAt(5), 5, 5);
		Intent it = shadowOf(l).getNextStartedActivity();
		assertEquals(PushMsgActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(PushMsgActivity.class, it).setup().get();
	}

	/**
	 * row is a child index. It matches the adapter position while the list sits at its top, as it
	 * does here with at most two rows.
	 */
	static WiperSwitch pushSwitch(PushMsgActivity p, int row) {
		ListView lv = (ListView) p.findViewById(R.id.push_msg_dev_lv);
		return (WiperSwitch) lv.getChildAt(row).findViewById(R.id.switch_iv);
	}

	static Notification alarmNotification(Application app) {
		// Returns the notification posted under id 110, or null when there is none; the alarm test
		// reads its title, text and icon.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(110);
	}

	/** Turns motion detection on for a camera channel, as the alarm config screen saves it. */
	static void enableMotion(DevInfo cam, int channel) throws Exception {
		// A read-modify-write of one channel's motion config. It logs in with an empty name and
		// password and reads the config into a buffer sized by G.Sizeof. Only the enable flag is
		// turned on, and the whole struct is written back, so the other fields keep the device's
		// values. The session is logged out at the end, and a failed login, read or write fails
		// the test.
		NetSdk sdk = NetSdk.getInstance();
		long id = sdk.LoginDev(dev(cam.SerialNumber, "", cam.Ip, cam.TCPPort, "", 0));
		assertTrue(id > 0);
		SDK_MOTIONCONFIG cfg = new SDK_MOTIONCONFIG();
		byte[] buf = new byte[G.Sizeof(cfg)];
		assertTrue(sdk.H264DVRGetDevConfig2(id, MyConfig.SdkConfigType.E_SDK_CONFIG_MOTION, channel, buf, 5000, 0));
		G.BytesToObj(cfg, buf);
		cfg.st_0_bEnable = true;
		assertTrue(sdk.H264DVRSetDevConfig2(id, MyConfig.SdkConfigType.E_SDK_CONFIG_MOTION, channel,
				G.ObjToBytes(cfg), 5000, 0));
		sdk.onDevLogout(id);
	}

	@Test
	public void linkWithPasswordRetryUnlinkAndOpenResults() throws Exception {
		// The camera row holds a password the device rejects, so linking has to go through the
		// password dialog. The socket makes a second row: the camera is row 0 and the socket is
		// row 1.
		save(CAM, "IPC-Camera", "127.0.0.2", 34567, "wrong", 0, 0);
		save(SOCKET, "Smart-Socket", "127.0.0.3", 9001, "", 1, 0);
		ServiceController<BackgroundServices> sc = startService();
		PushMsgActivity p = openPushSettings();
		Screens.shot(p, "push_msg");
		assertEquals(2, ((ListView) p.findViewById(R.id.push_msg_dev_lv)).getCount());

		// the saved password is wrong: the push service asks for the device password, then links
		pushSwitch(p, 0).performClick();
		// After the click the switch stays off and the stored flag stays 0 while the password
		// dialog is open.
		idle();
		AlertDialog pwd = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(pwd.isShowing());
		shotDialog(pwd, "push_password");
		assertFalse(pushSwitch(p, 0).isChecked());
		assertEquals(0, pushFlag(CAM));
		// An empty password is the one the simulated camera accepts, as the other logins in these
		// tests use. After confirming, a tip dialog holds push_msg_alarm, and the switch and flag
		// are checked once its OK is pressed.
		findEdit(pwd).setText("");
		pwd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Dialog ok = ShadowDialog.getLatestDialog();
		assertEquals(p.getString(R.string.push_msg_alarm), ((TextView) ok.findViewById(R.id.tv_dialog_tip)).getText().toString());
		shotDialog(ok, "push_linked");
		ok.findViewById(R.id.btn_ok).performClick();
		assertTrue(pushSwitch(p, 0).isChecked());
		assertEquals(1, pushFlag(CAM));
		Screens.shot(p, "push_msg_linked");

		// off again: unlinked, stored
		pushSwitch(p, 0).performClick();
		// Turning the switch off brings up no dialog: one idle is enough for the row to uncheck
		// and the stored flag to return to 0.
		idle();
		assertFalse(pushSwitch(p, 0).isChecked());
		assertEquals(0, pushFlag(CAM));

		// a row opens that device's pushed alarm results
		ListView lv = (ListView) p.findViewById(R.id.push_msg_dev_lv);
		// A click on the row itself, not on its switch, starts PushResultActivity with that row's
		// serial in the "sn" extra.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent it = shadowOf(p).getNextStartedActivity();
		assertEquals(PushResultActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(SOCKET, it.getStringExtra("sn"));
		// Ends the service through onDestroy before the test returns.
		sc.destroy();
	}

	/** A saved device the push service does not know: its error is shown and the switch goes back off. */
	@Test
	public void linkFailureShowsErrorAndLeavesPushOff() throws Exception {
		// A serial the push service has never seen. The switch click shows some toast, whatever
		// its text, and both the switch and the stored flag stay off.
		save("0123456789abcdef", "Gone", "127.0.0.9", 34567, "", 0, 0);
		ServiceController<BackgroundServices> sc = startService();
		PushMsgActivity p = openPushSettings();
		pushSwitch(p, 0).performClick();
		idle();
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(pushSwitch(p, 0).isChecked());
		assertEquals(0, pushFlag("0123456789abcdef"));
		sc.destroy();
	}

	/** The results screen: all of the device's alarms, newest first, until a day is chosen. */
	@Test
	public void resultsOfAChosenDay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DBHelper db = DBHelper.getInstance(app);
		String[] dates = { "2015-03-01 10:00:00", "2015-03-02 08:30:15", "2015-03-01 22:05:00" };
		for (String d : dates) {
			com.mobile.xmfamily.data.LogInfo log = new com.mobile.xmfamily.data.LogInfo();
			log.setLogType(R.string.video_loss);
			log.setLogState(R.string.stop);
			log.setLogDate(d);
			// Type and state are stored as string resource ids; the list shows their texts, as the
			// status check below reads back stop.
			db.setLogInfo(log, CAM);
		}
		PushResultActivity r = Robolectric.buildActivity(PushResultActivity.class,
				new Intent().putExtra("sn", CAM)).setup().get();
		ListView lv = (ListView) r.findViewById(R.id.lv_push_result);
		assertEquals(3, lv.getCount());
		// The first row shows the time of the third log stored, although the second log has a
		// later date. The list therefore runs in storage order, last stored first.
		assertEquals("22:05:00", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_push_result_time)).getText().toString());

		// chooseDay passes a zero-based month, as DatePicker.updateDate takes it, so 2 is the
		// third month, which the date label then shows.
		chooseDay(r, 2015, 2, 1);
		Screens.shot(r, "push_result_day");
		assertEquals("2015-03-01", ((TextView) r.findViewById(R.id.tv_push_result_check_date)).getText().toString());
		assertEquals(2, lv.getCount());
		// The id column carries the storage order: the chosen day's two logs are the third and the
		// first stored, listed last stored first.
		assertEquals("3", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_push_result_id)).getText().toString());
		assertEquals("1", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_push_result_id)).getText().toString());
		assertEquals(app.getString(R.string.stop),
				((TextView) lv.getChildAt(1).findViewById(R.id.tv_push_result_status)).getText().toString());

		// A day with no logs empties the list and shows EE_NOT_FOUND_ALARM_INFO as a toast.
		chooseDay(r, 2015, 2, 3);
		assertEquals(0, lv.getCount());
		assertEquals(app.getString(R.string.EE_NOT_FOUND_ALARM_INFO), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the date dialog from the check row, sets the picker and confirms with right_btn. The
	 * idles let the dialog appear and the list reload before the caller asserts.
	 */
	static void chooseDay(PushResultActivity r, int year, int month, int day) {
		r.findViewById(R.id.rl_push_result_check_val).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.DatePicker) d.findViewById(R.id.datepicker)).updateDate(year, month, day);
		d.findViewById(R.id.right_btn).performClick();
		idle();
	}

	@Test
	public void alarmIsLoggedAndNotificationOpensResults() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The camera is saved with push on so the service links it when it starts. Motion
		// detection on channel 1 is enabled before that, and the alarm is raised on that channel
		// below.
		DevInfo cam = save(CAM, "IPC-Camera", "127.0.0.2", 34567, "", 0, 1);
		enableMotion(cam, 1);
		// the service links the saved devices that have push on
		ServiceController<BackgroundServices> sc = startService();
		// Polls every 20 ms, running the main looper, for up to 5 seconds until the push client
		// reports the camera linked; a timeout fails the test.
		Screens.until(() -> com.lib.Mps.MpsClient.IsLinked(CAM), 5000);

		// Raises an alarm from the simulated camera on channel 1. The notification text is the
		// serial in brackets followed by the video_motion string, and one log row is stored for
		// the serial.
		assertTrue(NetSdk.getInstance().raiseAlarm(CAM, 1, 4));
		idle();
		Notification n = alarmNotification(app);
		assertNotNull(n);
		assertEquals(app.getString(R.string.have_alarm_info), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("[" + CAM + "]" + app.getString(R.string.video_motion),
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertEquals(1, DBHelper.getInstance(app).getAllLogInfos(CAM, 0).size());

		// with no screen of the app open, a tap on it opens the device's results
		n.contentIntent.send();
		// getNextStartedActivity removes the intent it returns, so the one-element array lets the
		// polling lambda keep the intent it took.
		Intent[] started = new Intent[1];
		Screens.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
		assertEquals(PushResultActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(CAM, started[0].getStringExtra("sn"));
		// The results screen built from that intent lists the one stored alarm, with its event as
		// video_motion and its status as start.
		PushResultActivity r = Robolectric.buildActivity(PushResultActivity.class, started[0]).setup().get();
		Screens.shot(r, "push_result");
		ListView lv = (ListView) r.findViewById(R.id.lv_push_result);
		assertEquals(1, lv.getCount());
		View row = lv.getChildAt(0);
		assertEquals(app.getString(R.string.video_motion),
				((TextView) row.findViewById(R.id.tv_push_result_event)).getText().toString());
		assertEquals(app.getString(R.string.start),
				((TextView) row.findViewById(R.id.tv_push_result_status)).getText().toString());

		// the same broadcast from another app opens nothing
		otherApp().sendBroadcast(new Intent("xm.xmfamily.receiver").putExtra("type", "pushmsg").putExtra("sn", CAM));
		// The same action and extras are sent from another package. After idling and destroying
		// the service, no activity has been started.
		idle();
		sc.destroy();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void firmwarePreDownloadForLastDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A firmware file whose copy is bundled beside NetSdk. The expected download goes two
		// folders deep under the update path, and size is the bundled copy's length, used to tell
		// when the download is complete.
		String fw = "General_IPC_HX2_V4.02.R11.00010520.10010.160115.bin";
		File target = new File(MyPath.getPATH_UPDATE() + "/00010520/2016-01-15/" + fw);
		int size;
		try (InputStream in = NetSdk.class.getResourceAsStream("firmware/" + fw)) {
			size = in.readAllBytes().length;
		}

		// a login to the camera remembers it as the last device
		ServiceController<ConnectService> cs = Robolectric.buildService(ConnectService.class).create();
		// Logging in through ConnectService stores the device for download. The test waits up to
		// 10 seconds for a non-empty download_devid in my_pref, then checks the first 10
		// characters of the stored date.
		cs.get().StartConnect();
		cs.get().onConnectDev(dev(CAM, "IPC-Camera", "127.0.0.2", 34567, "", 0), 2);
		Screens.until(() -> app.getSharedPreferences("my_pref", 0).getString("download_devid", "").length() > 0, 10000);
		assertEquals("2015-04-20", app.getSharedPreferences("my_pref", 0).getString("date", "").substring(0, 10));

		// next start of the main screen: the service pre-downloads the newer firmware of that model
		ServiceController<BackgroundServices> sc = startService();
		// The shadow application hands this binder to a bindService for this intent, so
		// XMFamilyActivity, built next, binds to the ConnectService instance that logged in.
		Intent si = new Intent(app, ConnectService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(si,
				new ComponentName(app, ConnectService.class), cs.get().onBind(si));
		Robolectric.buildActivity(XMFamilyActivity.class,
				new Intent().putExtra("sn", "").putExtra("directconnect", false)).setup();
		boolean started = false;
		// Drains every service started so far. The |= keeps true once BackgroundServices has been
		// seen, whatever comes after it.
		for (Intent it; (it = shadowOf(app).getNextStartedService()) != null;)
			started |= BackgroundServices.class.getName().equals(it.getComponent().getClassName());
		assertTrue(started);
		// The download counts as done when the target reaches the bundled size, waited for up to
		// 30 seconds. size > 0 then rules out two empty files matching.
		Screens.until(() -> target.length() == size, 30000);
		assertTrue(size > 0);

		// the device now runs that firmware: a later request downloads nothing
		assertTrue(target.delete());
		// With the global download record set to the bundled firmware's date, a download request
		// must fetch nothing. The fixed 8 second sleep gives a download time to appear before the
		// file is checked absent.
		GlobalData.mDownLoadU.date = "2016-01-15";
		app.sendBroadcast(new Intent("xm.xmfamily.receiver").putExtra("type", "download"));
		idle();
		Thread.sleep(8000);
		assertFalse(target.exists());
		sc.destroy();
	}

	@Test
	public void alarmLogOfADevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The socket is saved with push on. Two alarms with different codes are raised on channel
		// 0, each followed by an idle so they are handled in that order.
		save(SOCKET, "Smart-Socket", "127.0.0.3", 9001, "", 1, 1);
		ServiceController<BackgroundServices> sc = startService();
		Screens.until(() -> com.lib.Mps.MpsClient.IsLinked(SOCKET), 5000);
		assertTrue(NetSdk.getInstance().raiseAlarm(SOCKET, 0, 1));
		idle();
		assertTrue(NetSdk.getInstance().raiseAlarm(SOCKET, 0, 13));
		idle();

		// the device settings of the logged-in socket open its log
		DevSettingTest.socket();
		// LogsActivity is built from the next activity the settings screen started, so the
		// helper's row call must have started it.
		DevSettingActivity set = DevSettingTest.settings();
		DevSettingTest.row(set, R.drawable.alarm);
		LogsActivity l = Robolectric.buildActivity(LogsActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
		Screens.shot(l, "logs");
		ListView lv = l.getListView();
		// Two rows for the two alarms: the second one raised, shown as net_abort, comes first.
		assertEquals(2, lv.getCount());
		// newest first
		assertEquals(app.getString(R.string.net_abort),
				((TextView) lv.getChildAt(0).findViewById(R.id.log_type_tv)).getText().toString());
		assertEquals(app.getString(R.string.local_alarm),
				((TextView) lv.getChildAt(1).findViewById(R.id.log_type_tv)).getText().toString());
		l.findViewById(R.id.title_btn1).performClick();
		assertTrue(l.isFinishing());
		sc.destroy();
	}

	/**
	 * Starts the search at the dialog window's decor view.
	 */
	static EditText findEdit(Dialog d) {
		return findEdit(d.getWindow().getDecorView());
	}

	/**
	 * Depth-first search that returns the first EditText it meets, going through a group's
	 * children in index order, or null when the tree has none.
	 */
	static EditText findEdit(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = findEdit(g.getChildAt(i));
				if (e != null)
					return e;
			}
		}
		return null;
	}
}
