/*
 * Robolectric tests of the smart socket screens against a simulated socket. They cover
 * SocketDeviceActivity's three switches, TaskListActivity and TaskSetActivity for timer tasks, and
 * the snapshot dialog. Before each test the socket is found by a LAN search and logged in, and the
 * login id, device type, address and system info are put into GlobalData. The tests seed and read
 * the device through that same login with setState, state and tasks, click through the screens,
 * and poll until device and screen agree. Activities are built one at a time, so results between
 * them are handed back with receiveResult, and device failures are made by logging the session
 * out.
 */
package com.mobile.xmfamily;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.SearchDeviceInfo;
import com.xm.javaclass.SDK_SystemInfo;
import com.basic.G;
import com.mobile.xmfamily.utils.MyPath;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The smart socket's switches, timer tasks and remote snapshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocketTest {
	/**
	 * Text colours of the state labels: RED while that output is on, GREY once it is off, as the
	 * switch test polls for.
	 */
	static final int RED = Color.rgb(255, 59, 71);
	static final int GREY = Color.rgb(108, 108, 108);

	/**
	 * The login id set by loginSocket. Every device read and write in these tests goes through it,
	 * and the failure tests log it out so the device stops answering.
	 */
	long mId;

	/** Finds the socket on the LAN and logs in, setting GlobalData as ConnectService/XMFamilyActivity do. */
	@Before
	public void loginSocket() {
		NetSdk sdk = NetSdk.getInstance();
		SearchDeviceInfo[] found = new SearchDeviceInfo[16];
		// Searches for up to 1000 ms for at most 16 devices. n is how many entries were filled,
		// and the last one with DeviceType 1 is kept. If no socket is found, the test fails.
		int n = sdk.SearchDevice(found, found.length, 1000, false);
		SearchDeviceInfo s = null;
		for (int i = 0; i < n; i++)
			if (found[i].DeviceType == 1)
				s = found[i];
		assertNotNull(s);
		DevInfo info = new DevInfo();
		info.Ip = s.HostIP;
		info.TCPPort = s.TCPPort;
		info.SerialNumber = s.sSn;
		info.DeviceType = s.DeviceType;
		info.UserName = "admin".getBytes();
		info.PassWord = "";
		mId = sdk.LoginDev(info);
		assertTrue(mId > 0);
		SDK_SystemInfo sys = new SDK_SystemInfo();
		byte[] buf = new byte[G.Sizeof(sys)];
		// System info is read with channel -1 into GlobalData.mDevInfo, beside the login id, type
		// 1 and address set below.
		assertTrue(sdk.H264DVRGetDevConfig2(mId, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSINFO, -1, buf, 5000, 1));
		G.BytesToObj(GlobalData.mDevInfo, buf);
		GlobalData.mLoginId = mId;
		GlobalData.mCurDevType = 1;
		GlobalData.mCurDevIP = info.Ip;
	}

	/** What the socket holds now, as another client reads it. */
	JSONObject state() throws Exception {
		// Reads the on/off state with the test's own login, so the values are what the device
		// holds, not what the screen shows. The reply's OPPowerSocketGet object is returned.
		String json = NetSdk.getInstance().H264DVRGetConfig(mId, MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0, 5000);
		return new JSONObject(json).getJSONObject("OPPowerSocketGet");
	}

	void setState(String opts) throws Exception {
		// Wraps the given fields in an OPPowerSocketGet request and fails unless the device
		// answers 1. Fields left out of opts are not in the request.
		assertEquals(1, NetSdk.getInstance().H264DVRSetConfig(mId, MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
				"{\"Name\":\"OPPowerSocketGet\",\"OPPowerSocketGet\":" + opts + "}", 5000));
	}

	/** SocketDeviceActivity as XMFamilyActivity opens it from the control tile (btn3_2): no extras. */
	static SocketDeviceActivity openSocket() throws Exception {
		// The screen loads its state from the device after setup. This waits up to 10 seconds
		// until one power choice is checked or the screen is finishing, which is how a failed load
		// ends.
		SocketDeviceActivity a = Robolectric.buildActivity(SocketDeviceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SocketDeviceActivity.class)).setup().get();
		Screens.until(() -> a.isFinishing() || ((RadioButton) a.findViewById(R.id.op_open)).isChecked()
				|| ((RadioButton) a.findViewById(R.id.op_close)).isChecked()
				|| ((RadioButton) a.findViewById(R.id.op_timing)).isChecked(), 10000);
		return a;
	}

	static boolean checked(Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).isChecked();
	}

	static int color(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	/**
	 * Advances the main looper's clock by 100 ms, running whatever was posted for that span before
	 * a screenshot or a row read.
	 */
	static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void shot(Activity a, String name) throws Exception {
		frames();
		Screens.shot(a, name);
	}

	/**
	 * The same drawing as Screens.shot, but for a dialog's window, with at least one pixel each
	 * way.
	 */
	static void shot(Dialog d, String name) throws Exception {
		frames();
		View v = d.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/screens", name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	@Test
	public void switchesShowTheDeviceAndSetIt() throws Exception {
		// Seeds power on, light off, USB off and light on timing. The screen shows these with
		// power's label RED, and opening it shows no toast.
		setState("{\"Switch\":1,\"Light\":0,\"UsbPower\":0,\"AutoSwitch\":0,\"AutoLight\":1,\"AutoUsbPower\":0}");
		SocketDeviceActivity a = openSocket();
		shot(a, "socket_loaded");
		assertTrue(checked(a, R.id.op_open));
		assertTrue(checked(a, R.id.light_timing));
		assertTrue(checked(a, R.id.usb_close));
		assertEquals(RED, color(a, R.id.device_power));
		assertEquals(0, ShadowToast.shownToastCount());

		// Each click is written to the device. The test waits for the label colour, then reads the
		// device to confirm the write landed.
		a.findViewById(R.id.usb_open).performClick();
		Screens.until(() -> color(a, R.id.device_usb) == RED, 5000);
		assertEquals(1, state().getInt("UsbPower"));

		a.findViewById(R.id.op_close).performClick();
		Screens.until(() -> color(a, R.id.device_power) == GREY, 5000);
		assertEquals(0, state().getInt("Switch"));

		// Setting USB to timing changes AutoUsbPower, while AutoLight, seeded as 1, reads 1
		// afterwards.
		a.findViewById(R.id.usb_timing).performClick();
		Screens.until(() -> state().optInt("AutoUsbPower") == 1, 5000);
		shot(a, "socket_switched");
		assertTrue(checked(a, R.id.usb_timing));
		assertEquals(1, state().getInt("AutoLight"));
	}

	/** Timing, then open or close by hand: opened again, the screen shows that choice. */
	@Test
	public void handChoiceAfterTimingStaysOnReopen() throws Exception {
		// All three outputs start on timing, with each hand choice unchecked. Each hand click has
		// to clear its own Auto flag on the device before that screen is closed and the next one
		// is opened.
		setState("{\"Switch\":0,\"Light\":1,\"UsbPower\":0,\"AutoSwitch\":1,\"AutoLight\":1,\"AutoUsbPower\":1}");
		int[] hand = { R.id.op_open, R.id.light_close, R.id.usb_open };
		String[] auto = { "AutoSwitch", "AutoLight", "AutoUsbPower" };
		for (int i = 0; i < hand.length; i++) {
			SocketDeviceActivity a = openSocket();
			assertFalse(checked(a, hand[i]));
			a.findViewById(hand[i]).performClick();
			String flag = auto[i];
			Screens.until(() -> state().optInt(flag) == 0, 5000);
			a.finish();
		}
		SocketDeviceActivity b = openSocket();
		shot(b, "socket_reopened");
		assertTrue(checked(b, R.id.op_open));
		assertTrue(checked(b, R.id.light_close));
		assertTrue(checked(b, R.id.usb_open));
	}

	/**
	 * Takes the next activity started for a result, checks its class, and builds it from that
	 * intent so its extras are kept.
	 */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the time picker by tapping the label, turns to hh:mm and presses OK. */
	static void pickTime(Activity a, int id, int h, int m) {
		a.findViewById(id).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(h, m);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses OK on a task screen and hands its answer back to the list. */
	static String done(TaskSetActivity set, TaskListActivity list, int request, Intent asked) {
		// The set screen's result code and intent are delivered to the list together with the
		// intent the list started. The returned task string is '#'-separated: y or n for enabled,
		// the start-day value, the stop-day value, then the open and close times written as
		// hour*100+minute.
		set.findViewById(R.id.timerset_ok).performClick();
		assertTrue(set.isFinishing());
		Intent data = shadowOf(set).getResultIntent();
		shadowOf(list).receiveResult(asked, shadowOf(set).getResultCode(), data);
		shadowOf(Looper.getMainLooper()).idle();
		return data.getStringExtra("task");
	}

	/**
	 * Reads the named task list from the device; the result is null when the reply has no array
	 * under that name.
	 */
	JSONArray tasks(String name) throws Exception {
		String json = NetSdk.getInstance().GetDevConfigJson(mId, name, 0, 5000);
		return new JSONObject(json).optJSONArray(name);
	}

	static String rowText(ListView lv, int pos) {
		// getChildAt counts visible rows, so the adapter position is offset by the first visible
		// one. The text joins the open and close times, then the state and repeat labels, as
		// open-close state/repeat.
		View r = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		return ((TextView) r.findViewById(R.id.open_time)).getText() + "-" + ((TextView) r.findViewById(R.id.close_time)).getText()
				+ " " + ((TextView) r.findViewById(R.id.state)).getText() + "/" + ((TextView) r.findViewById(R.id.repeat_date)).getText();
	}

	@Test
	public void timerTasksAddEditDeleteAndSave() throws Exception {
		// Empties the device's power task list and turns power and its timing off, so the list
		// screen opens with its empty-list title showing.
		assertEquals(1, NetSdk.getInstance().SetDevConfigJson(mId, "PowerSocket.AutoSwitch", 0,
				"{\"Name\":\"PowerSocket.AutoSwitch\",\"PowerSocket.AutoSwitch\":[]}", 5000));
		setState("{\"Switch\":0,\"AutoSwitch\":0}");
		SocketDeviceActivity socket = openSocket();
		socket.findViewById(R.id.time_task_power).performClick();
		TaskListActivity list = next(socket, TaskListActivity.class);
		// positiveButton becoming visible is the sign that the list has loaded from the device.
		Screens.until(() -> list.findViewById(R.id.positiveButton).getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.VISIBLE, list.findViewById(R.id.timertask_title).getVisibility());
		assertEquals(list.getString(R.string.power_time_task), text(list, R.id.title_name));
		ListView lv = (ListView) list.findViewById(R.id.ListView04);
		assertEquals(0, lv.getCount());

		// a weekly task: Monday and Wednesday on at 0:05, off Friday at 21:00, enabled
		list.findViewById(R.id.title_btn5).performClick();
		Intent asked = shadowOf(list).peekNextStartedActivityForResult().intent;
		TaskSetActivity set = next(list, TaskSetActivity.class);
		set.findViewById(R.id.timeset_en).performClick();
		set.findViewById(R.id.day1).performClick();
		set.findViewById(R.id.day3).performClick();
		set.findViewById(R.id.s_day5).performClick();
		pickTime(set, R.id.open_time, 0, 5);
		pickTime(set, R.id.close_time, 21, 0);
		assertEquals("21:00", text(set, R.id.close_time));
		shot(set, "socket_task_new");
		// With times written as hour*100+minute, 0:05 becomes 5 and 21:00 becomes 2100.
		assertEquals("y#5#16#5#2100", done(set, list, 2, asked));

		// a one-time task: Saturday, not enabled
		list.findViewById(R.id.title_btn5).performClick();
		asked = shadowOf(list).peekNextStartedActivityForResult().intent;
		set = next(list, TaskSetActivity.class);
		set.findViewById(R.id.repeat_one).performClick();
		set.findViewById(R.id.day6_rb).performClick();
		set.findViewById(R.id.day6_rb_close).performClick();
		shot(set, "socket_task_onetime");
		// Times that were not picked keep the screen's defaults, 830 and 1730. repeat_one with
		// Saturday ticked for both opening and closing gives 160 for both day values.
		assertEquals("n#160#160#830#1730", done(set, list, 2, asked));
		shot(list, "socket_tasks");
		assertEquals(2, lv.getCount());
		assertEquals(View.GONE, list.findViewById(R.id.timertask_title).getVisibility());
		// With tasks present the empty-list title is gone, and the first row shows the weekly
		// task's times and day labels.
		assertEquals("00:05-21:00 Mon Wed /Fri ", rowText(lv, 0));

		// edit the first: drop Monday and the Friday stop
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		asked = shadowOf(list).peekNextStartedActivityForResult().intent;
		set = next(list, TaskSetActivity.class);
		assertEquals(set.getString(R.string.updateTask), text(set, R.id.title_name));
		assertTrue(((android.widget.CheckBox) set.findViewById(R.id.timeset_en)).isChecked());
		assertEquals("00:05", text(set, R.id.open_time));
		set.findViewById(R.id.day1).performClick();
		set.findViewById(R.id.s_day5).performClick();
		shot(set, "socket_task_edit");
		// Dropping Monday takes the start value from 5 to 4, and dropping the Friday stop takes
		// the stop value from 16 to 0. frames lets the list redraw before the row is read.
		assertEquals("y#4#0#5#2100", done(set, list, 1, asked));
		frames();
		assertEquals("00:05-21:00 Wed /", rowText(lv, 0));

		// delete the second (long press, OK): the rest is written to the device at once
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
		Dialog dlg = ShadowDialog.getLatestDialog();
		shot(dlg, "socket_task_delete");
		dlg.findViewById(R.id.rl_dialog_positive).performClick();
		assertEquals(list.getString(R.string.delete_s), ShadowToast.getTextOfLatestToast());
		assertEquals(1, lv.getCount());
		JSONArray saved = tasks("PowerSocket.AutoSwitch");
		assertEquals(4, saved.getJSONObject(0).getInt("StartDay"));
		assertEquals(2100, saved.getJSONObject(0).getInt("StopTime"));
		assertEquals(0, saved.getJSONObject(1).getInt("StartDay"));

		// save: the list ends and the power switch turns to timing
		list.findViewById(R.id.positiveButton).performClick();
		// Save writes the list and finishes the screen. Its result is passed to the socket screen
		// by hand; after that the device's AutoSwitch turns 1 and the power choice shows timing.
		assertEquals(list.getString(R.string.save_s), ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
		shadowOf(socket).receiveResult(new Intent(socket, TaskListActivity.class), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Screens.until(() -> state().optInt("AutoSwitch") == 1, 5000);
		assertTrue(checked(socket, R.id.op_timing));

		// opened again, the list comes back from the device
		socket.findViewById(R.id.time_task_power).performClick();
		// A new list screen reads the tasks from the device, so seeing the single edited task
		// shows that the earlier writes were stored.
		TaskListActivity again = next(socket, TaskListActivity.class);
		Screens.until(() -> again.findViewById(R.id.positiveButton).getVisibility() == View.VISIBLE, 5000);
		ListView lv2 = (ListView) again.findViewById(R.id.ListView04);
		frames();
		assertEquals(1, lv2.getCount());
		assertEquals("00:05-21:00 Wed /", rowText(lv2, 0));
	}

	/**
	 * Builds one touch event with the given times and position, dispatches it through the view's
	 * normal touch path, and recycles it.
	 */
	static void touch(View v, int action, long down, long t, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * The image matrix's x scale, read as the picture's zoom.
	 */
	static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/**
	 * Returns null while the view holds no bitmap drawable; the polls read that as no picture yet.
	 */
	static Bitmap shownBitmap(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void remoteSnapshotZoomRefreshSave() throws Exception {
		// The capture button opens the picture dialog. Once a bitmap is shown, the refresh button
		// is enabled and the progress bar is gone.
		SocketDeviceActivity a = openSocket();
		View capture = a.findViewById(R.id.button_capture);
		assertEquals(View.VISIBLE, capture.getVisibility());
		capture.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ImageView img = (ImageView) d.findViewById(R.id.imagezoomdialog_image);
		Screens.until(() -> shownBitmap(img) != null, 5000);
		assertTrue(d.findViewById(R.id.left_btn).isEnabled());
		assertEquals(View.GONE, d.findViewById(R.id.pb_qrcode).getVisibility());
		shot(d, "socket_snapshot");

		// double tap zooms in (the zoom animation follows the wall clock)
		float before = scale(img);
		// Two down/up pairs at the centre, with looper time between them, make the double tap. The
		// loop below then waits in real time, for up to 5 seconds, until the x scale reaches 1.5
		// times its starting value.
		float x = img.getWidth() / 2f, y = img.getHeight() / 2f;
		for (int i = 0; i < 2; i++) {
			long t = SystemClock.uptimeMillis();
			touch(img, MotionEvent.ACTION_DOWN, t, t, x, y);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			touch(img, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), x, y);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		}
		long end = System.currentTimeMillis() + 5000;
		while (scale(img) < before * 1.5f) {
			assertTrue("no zoom", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(16);
		}
		assertTrue(d.isShowing());
		shot(d, "socket_snapshot_zoom");

		// refresh: a new picture from the device
		Bitmap first = shownBitmap(img);
		// Refresh has to replace the bitmap object: the poll waits for a non-null bitmap that
		// differs from the first one.
		d.findViewById(R.id.left_btn).performClick();
		Screens.until(() -> shownBitmap(img) != first && shownBitmap(img) != null, 5000);

		// save: a JPEG in the photo folder
		File photos = new File(MyPath.getPATH_PHOTO(a));
		// Save adds one file, named capture followed by the new file count. Its width, read from
		// the JPEG's bounds alone, equals the shown picture's width.
		int had = photos.list().length;
		d.findViewById(R.id.right_btn).performClick();
		assertEquals(a.getString(R.string.save_s), ShadowToast.getTextOfLatestToast());
		File[] now = photos.listFiles();
		assertEquals(had + 1, now.length);
		File saved = new File(photos, "capture" + (had + 1) + ".jpg");
		assertTrue(saved.exists());
		android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(saved.getPath(), o);
		assertEquals(shownBitmap(img).getWidth(), o.outWidth);

		// a single tap on the picture closes it
		long t = SystemClock.uptimeMillis();
		// One short down/up pair, then a second of looper time, after which the dialog is no
		// longer showing.
		touch(img, MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(img, MotionEvent.ACTION_UP, t, t + 50, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(d.isShowing());
	}

	/** A set the device refuses puts the switch back; no answer on opening closes the screen or task list. */
	@Test
	public void failedSetRevertsAndNoAnswerCloses() throws Exception {
		setState("{\"Switch\":0,\"AutoSwitch\":0}");
		SocketDeviceActivity a = openSocket();
		assertTrue(checked(a, R.id.op_close));
		// Once the session is logged out, the clicked choice shows at once and then goes back to
		// close with a GREY label, while the screen stays open. The task list, left without an
		// answer, finishes by itself, and a new socket screen finishes with the get_config_f
		// toast.
		NetSdk.getInstance().onDevLogout(mId); // the device drops the session
		a.findViewById(R.id.op_open).performClick();
		assertTrue(checked(a, R.id.op_open));
		Screens.until(() -> checked(a, R.id.op_close), 5000);
		assertEquals(GREY, color(a, R.id.device_power));
		assertFalse(a.isFinishing());
		a.findViewById(R.id.time_task_power).performClick();
		TaskListActivity list = next(a, TaskListActivity.class);
		Screens.until(list::isFinishing, 5000);

		SocketDeviceActivity b = openSocket();
		assertTrue(b.isFinishing());
		assertEquals(b.getString(R.string.get_config_f), ShadowToast.getTextOfLatestToast());
	}

	/** Light tasks: at most 10; a one-time task comes back as it was; a refused save stays. */
	@Test
	public void taskListLimitOneTimeEditAndRefusedSave() throws Exception {
		// Ten light tasks: first a disabled one-time task from 18:00 to 00:30 with 160 as both day
		// values, then nine enabled weekly tasks.
		StringBuilder arr = new StringBuilder("[{\"Enable\":false,\"StartTime\":1800,\"StopTime\":30,\"StartDay\":160,\"StopDay\":160}");
		for (int i = 1; i < 10; i++)
			arr.append(",{\"Enable\":true,\"StartTime\":").append(600 + i).append(",\"StopTime\":900,\"StartDay\":127,\"StopDay\":127}");
		arr.append("]");
		assertEquals(1, NetSdk.getInstance().SetDevConfigJson(mId, "PowerSocket.AutoLight", 0,
				"{\"Name\":\"PowerSocket.AutoLight\",\"PowerSocket.AutoLight\":" + arr + "}", 5000));
		SocketDeviceActivity socket = openSocket();
		socket.findViewById(R.id.time_task_light).performClick();
		TaskListActivity list = next(socket, TaskListActivity.class);
		Screens.until(() -> list.findViewById(R.id.positiveButton).getVisibility() == View.VISIBLE, 5000);
		ListView lv = (ListView) list.findViewById(R.id.ListView04);
		assertEquals(10, lv.getCount());
		frames();
		assertEquals("18:00-00:30 Sat /Sat ", rowText(lv, 0));

		// Adding an eleventh task while the list holds ten shows setting_limits and leaves ten
		// rows.
		list.findViewById(R.id.title_btn5).performClick();
		Intent asked = shadowOf(list).peekNextStartedActivityForResult().intent;
		done(next(list, TaskSetActivity.class), list, 2, asked);
		assertEquals(list.getString(R.string.setting_limits), ShadowToast.getTextOfLatestToast());
		assertEquals(10, lv.getCount());

		// Editing the one-time task brings back repeat_one, both Saturday boxes and enable off,
		// and OK returns the same string it was loaded from.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		asked = shadowOf(list).peekNextStartedActivityForResult().intent;
		TaskSetActivity set = next(list, TaskSetActivity.class);
		assertTrue(((RadioButton) set.findViewById(R.id.repeat_one)).isChecked());
		assertTrue(((android.widget.CheckBox) set.findViewById(R.id.day6_rb)).isChecked());
		assertTrue(((android.widget.CheckBox) set.findViewById(R.id.day6_rb_close)).isChecked());
		assertFalse(((android.widget.CheckBox) set.findViewById(R.id.timeset_en)).isChecked());
		shot(set, "socket_task_edit_onetime");
		assertEquals("n#160#160#1800#30", done(set, list, 1, asked));

		// With the session logged out, save shows save_f and the list stays open with its edits.
		NetSdk.getInstance().onDevLogout(mId);
		list.findViewById(R.id.positiveButton).performClick();
		assertEquals(list.getString(R.string.save_f), ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
	}
}
