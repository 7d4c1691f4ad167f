package com.mobile.xmfamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.basic.G;
import com.mobile.library.FileManagerActivity;
import com.mobile.xmfamily.devsetting.About;
import com.mobile.xmfamily.devsetting.AlarmConfig;
import com.mobile.xmfamily.devsetting.EncodeConfig;
import com.mobile.xmfamily.devsetting.HardDiskInfo;
import com.mobile.xmfamily.devsetting.OSDConfig;
import com.mobile.xmfamily.devsetting.RecordConfig;
import com.mobile.xmfamily.dialog.XMFamilyDialog;
import com.ui.base.BaseActivity;
import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.SDK_NetWifiMode;
import com.xm.javaclass.SDK_CONFIG_NORMAL;
import com.xm.javaclass.SDK_ChannelNameConfigAll;
import com.xm.javaclass.SDK_EncodeConfigAll_SIMPLIIFY;
import com.xm.javaclass.SDK_FbExtraStateCtrl;
import com.xm.javaclass.SDK_MOTIONCONFIG;
import com.xm.javaclass.SDK_RECORDCONFIG;
import com.xm.javaclass.SDK_StorageDeviceInformationAll;
import com.xm.javaclass.SDK_SystemInfo;
import com.xm.javaclass.SDK_VIDEOLOSSCONFIG;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device settings screen (DevSettingActivity, opened by the main screen's
 * settings tile with no extras once a device is logged in) and the screens its rows open, against
 * the simulated camera and socket.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevSettingTest {

	static final NetSdk SDK = NetSdk.getInstance();

	/** Logs in as ConnectService does and sets GlobalData as XMFamilyActivity does on login ok. */
	static long login(String ip, int port, int type) {
		// No password is set, so every login here uses the account as it stands; tests that change
		// the password put it back before they end.
		DevInfo info = new DevInfo();
		info.Ip = ip;
		info.TCPPort = port;
		info.UserName = "admin".getBytes();
		info.DeviceType = type;
		long id = SDK.LoginDev(info);
		// A non-positive id means the login failed, so the test stops here instead of opening
		// screens with no session.
		assertTrue(id > 0);
		// The buffer is sized from GlobalData.mDevInfo itself, so the raw system-info bytes decode
		// straight into the object the screens read.
		byte[] buf = new byte[G.Sizeof(GlobalData.mDevInfo)];
		// Unlike struct(), which always passes 0, this read passes the real device type as the
		// last argument.
		assertTrue(SDK.H264DVRGetDevConfig2(id, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSINFO, -1, buf, 5000, type));
		G.BytesToObj(GlobalData.mDevInfo, buf);
		// The last login wins: calling socket() after camera() points every screen opened
		// afterwards at the socket.
		GlobalData.mLoginId = id;
		GlobalData.mCurDevType = type;
		GlobalData.mCurDevIP = ip;
		return id;
	}

	static long camera() {
		return login("127.0.0.2", 34567, 0);
	}

	static long socket() {
		return login("127.0.0.3", 9001, 1);
	}

	/** The settings tile: XMFamilyActivity starts DevSettingActivity with a plain intent. */
	static DevSettingActivity settings() throws Exception {
		// setup() runs create, start and resume, and the plain Intent matches what the settings
		// tile sends.
		DevSettingActivity a = Robolectric.buildActivity(DevSettingActivity.class, new Intent()).setup().get();
		ready(a);
		return a;
	}

	static void ready(final BaseActivity a) throws Exception {
		// The wait also ends when the screen is finishing, so a screen that closes itself after a
		// failed load does not hold the test for the full 10 s.
		Screens.until(() -> !a.isWaitDlgShowing() || a.isFinishing(), 10000);
	}

	/** Clicks the settings row with this icon, scrolled into view. */
	static void row(DevSettingActivity a, int ico) throws Exception {
		// Rows are found by icon rather than by position, because the camera and the socket show
		// different row lists.
		ListView lv = a.findViewById(R.id.set_lv);
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A fresh view is built for each position with no convertView, so the icon can be read
			// even for rows that are not on screen.
			ImageView icon = lv.getAdapter().getView(i, null, lv).findViewById(R.id.ico);
			if (shadowOf(icon.getDrawable()).getCreatedFromResId() == ico) {
				pos = i;
				break;
			}
		}
		assertTrue("row " + ico, pos >= 0);
		// The -1 treats the last visible child as possibly cut off. For example, with the first
		// visible position at 0 and 8 children, positions 0 to 6 are clicked in place, while
		// position 7 is first scrolled into view by setSelection.
		if (pos < lv.getFirstVisiblePosition() || pos >= lv.getFirstVisiblePosition() + lv.getChildCount() - 1) {
			lv.setSelection(pos);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// getChildAt takes an index among the children on screen, so the adapter position is
		// shifted by the first visible position.
		View child = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		assertNotNull(child);
		lv.performItemClick(child, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		// A switch row shows a wait dialog while it saves, so the click counts as done only once
		// that dialog has gone.
		ready(a);
	}

	/** The state image of a switch row. */
	static int state(DevSettingActivity a, int ico) {
		// The adapter refreshes after a save through posted work, so the looper is idled before
		// the image is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The switch image is tagged with its row's icon id, and the returned resource is
		// autologin_on or autologin_off.
		ImageView iv = a.findViewById(R.id.set_lv).findViewWithTag(ico);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		// The intent comes from the shadow's queue of started activities and is consumed here, so
		// each call takes the next one in order.
		Intent it = shadowOf(from).getNextStartedActivity();
		assertNotNull(it);
		assertEquals(cls.getName(), it.getComponent().getClassName());
		// The new screen is built from the captured intent, so any extras the caller added reach
		// it.
		T t = Robolectric.buildActivity(cls, it).setup().get();
		if (t instanceof BaseActivity) {
			ready((BaseActivity) t);
		}
		return t;
	}

	static void shot(Activity a, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Screens.shot(a, name);
	}

	static void shot(Dialog d, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View v = d.getWindow().getDecorView();
		// A dialog that has not been laid out has zero width or height, and createBitmap rejects
		// zero, so each side is at least 1 pixel.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File("target/screens", name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		// A toast posted from a handler shows only after the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	static <T> T struct(long id, int cmd, int ch, T obj) {
		byte[] buf = new byte[G.Sizeof(obj)];
		// The device type passed here is always 0. The buffer is decoded into the caller's object,
		// which is the same object returned.
		assertTrue(SDK.H264DVRGetDevConfig2(id, cmd, ch, buf, 5000, 0));
		G.BytesToObj(obj, buf);
		return obj;
	}

	static JSONObject json(long id, String name) throws Exception {
		// GetDevConfigJson returns text keyed by the config name, and only the inner object is
		// returned. For example, "PowerSocket.Arm" gives the object that holds "Guard".
		return new JSONObject(SDK.GetDevConfigJson(id, name, 0, 5000)).getJSONObject(name);
	}

	static void choose(int index) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = d.getListView();
		// The index is a list position, not the value it shows: in the encode test, position 11
		// shows "720P" and position 14 shows "15" frames.
		lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchesTurnTheDeviceOptionsOnAndOff() throws Exception {
		long cam = camera();
		DevSettingActivity a = settings();
		// Before any click, the AP switch on the camera reads as off.
		assertEquals(R.drawable.autologin_off, state(a, R.drawable.connect_ap));
		row(a, R.drawable.connect_ap);
		row(a, R.drawable.pilot_light);
		// Only the toast of the last save is checked, so the pilot-light save is the one confirmed
		// here.
		assertEquals(a.getString(R.string.save_s), toast());
		assertEquals(R.drawable.autologin_on, state(a, R.drawable.connect_ap));
		assertEquals(R.drawable.autologin_on, state(a, R.drawable.pilot_light));
		SDK_NetWifiMode mode = new SDK_NetWifiMode();
		// The Wi-Fi mode is read with the call that fills the object directly, not through a byte
		// buffer.
		SDK.H264DVRGetDevConfig(cam, MyConfig.SdkConfigType.E_SDK_CFG_WIFI_MODE, -1, mode, 5000);
		assertEquals(1, mode.autoSwitchAPMode);
		assertEquals(1, struct(cam, MyConfig.SdkConfigType.E_SDK_CFG_FbExtraStateCtrl, -1, new SDK_FbExtraStateCtrl()).st_0_ison);
		shot(a, "devsetting_camera");
		// scrolled away and back, the rows still show the device's state
		ListView lv = a.findViewById(R.id.set_lv);
		// Scrolling to the end and back recycles the row views, so the state must come from the
		// adapter and not from old views.
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.autologin_on, state(a, R.drawable.connect_ap));
		// a new screen reads the state back from the device; a second tap turns it off again
		DevSettingActivity b = settings();
		assertEquals(R.drawable.autologin_on, state(b, R.drawable.pilot_light));
		row(b, R.drawable.pilot_light);
		assertEquals(R.drawable.autologin_off, state(b, R.drawable.pilot_light));
		// The pilot light ends off, which the later tests expect.
		assertEquals(0, struct(cam, MyConfig.SdkConfigType.E_SDK_CFG_FbExtraStateCtrl, -1, new SDK_FbExtraStateCtrl()).st_0_ison);

		// From here on, GlobalData points at the socket, so the settings screen shows the socket's
		// rows.
		long sock = socket();
		DevSettingActivity s = settings();
		row(s, R.drawable.light_monitor);
		row(s, R.drawable.move_monitor);
		assertEquals(R.drawable.autologin_on, state(s, R.drawable.light_monitor));
		assertEquals(R.drawable.autologin_on, state(s, R.drawable.move_monitor));
		// On the socket, the light row maps to MotionTurnON in PowerSocket.Light, and the move row
		// maps to Guard in PowerSocket.Arm.
		assertEquals(1, json(sock, "PowerSocket.Light").getInt("MotionTurnON"));
		assertEquals(1, json(sock, "PowerSocket.Arm").getInt("Guard"));
		shot(s, "devsetting_socket");
		DevSettingActivity t = settings();
		assertEquals(R.drawable.autologin_on, state(t, R.drawable.move_monitor));
		row(t, R.drawable.move_monitor);
		assertEquals(0, json(sock, "PowerSocket.Arm").getInt("Guard"));
		assertEquals(R.drawable.autologin_off, state(t, R.drawable.move_monitor));
	}

	@Test
	public void passwordRatedPowerAndQrCode() throws Exception {
		long cam = camera();
		DevSettingActivity a = settings();
		row(a, R.drawable.pwd_modify);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.new_pwd_et)).setText("n3w");
		((EditText) d.findViewById(R.id.sure_pwd_et)).setText("n3x");
		// The new and confirm fields differ, so the error is set in the dialog without any call to
		// the device.
		d.findViewById(R.id.positiveButton).performClick();
		assertEquals(a.getString(R.string.new_pwd_error), ((TextView) d.findViewById(R.id.error_tv)).getText().toString());
		((EditText) d.findViewById(R.id.old_pwd_et)).setText("bad");
		((EditText) d.findViewById(R.id.sure_pwd_et)).setText("n3w");
		// Now the fields match but the old password is wrong. The device refuses it, and the error
		// text arrives later, hence the wait.
		d.findViewById(R.id.positiveButton).performClick();
		final Dialog pd = d;
		Screens.until(() -> a.getString(R.string.old_pwd_error).equals(((TextView) pd.findViewById(R.id.error_tv)).getText().toString()), 5000);
		((EditText) d.findViewById(R.id.old_pwd_et)).setText("");
		// The old password is empty, which matches the login made with no password, so the change
		// goes through and the dialog closes.
		d.findViewById(R.id.positiveButton).performClick();
		Screens.until(() -> !pd.isShowing(), 5000);
		Dialog ok = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.Modify_Pwd_S) + ":n3w", ((TextView) ok.findViewById(R.id.tv_dialog_tip)).getText().toString());
		shot(ok, "devsetting_pwd_changed");
		// Separate logins check the change on the device itself: with no password the login fails
		// with ERR_PASSWORD, and with "n3w" it succeeds.
		DevInfo info = new DevInfo();
		info.Ip = "127.0.0.2";
		info.TCPPort = 34567;
		info.UserName = "admin".getBytes();
		assertEquals(NetSdk.ERR_PASSWORD, SDK.LoginDev(info));
		info.PassWord = "n3w";
		assertTrue(SDK.LoginDev(info) > 0);
		// Puts the empty password back so that login() keeps working in later tests.
		assertTrue(SDK.ModifyDevPassword(cam, "admin", "n3w", ""));

		long sock = socket();
		DevSettingActivity s = settings();
		row(s, R.drawable.power_set);
		Dialog p = ShadowDialog.getLatestDialog();
		shot(p, "devsetting_power");
		// With the power field empty, the confirm button only shows Power_null.
		p.findViewById(R.id.right_btn).performClick();
		assertEquals(s.getString(R.string.Power_null), toast());
		row(s, R.drawable.power_set);
		p = ShadowDialog.getLatestDialog();
		((EditText) p.findViewById(R.id.modify_power)).setText("1500");
		// After a valid number is saved, the dialog closes and the value shows on the work record
		// screen with a "W" suffix.
		p.findViewById(R.id.right_btn).performClick();
		assertEquals(s.getString(R.string.save_s), toast());
		assertFalse(p.isShowing());
		row(s, R.drawable.power_count);
		AboutWorkActivity w = next(s, AboutWorkActivity.class);
		assertEquals("1500W", text(w, R.id.DevicePower));

		// the WeChat code: the socket holds no WeChat account, so it fails the way the code handles it
		row(s, R.drawable.device_code);
		final Dialog q = ShadowDialog.getLatestDialog();
		Screens.until(() -> s.getString(R.string.Generate_code_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// After the failure, the code dialog stays open with its progress bar hidden and its left
		// button enabled again.
		assertTrue(q.isShowing());
		assertEquals(View.GONE, q.findViewById(R.id.pb_qrcode).getVisibility());
		assertTrue(q.findViewById(R.id.left_btn).isEnabled());
		shot(q, "devsetting_qrcode_failed");
		q.findViewById(R.id.right_btn).performClick();
		// The right button then reports save_f, since no code was made.
		assertEquals(s.getString(R.string.save_f), toast());
		// Writes the rated power back to 60, the value the later work record test reads.
		SDK.H264DVRSetConfig(sock, MyConfig.SdkConfigType.E_SDK_CFG_WORKRECORD, -2,
				"{\"PowerSocket.WorkRecord\":{\"DevicePower\":60}}", 5000);
	}

	@Test
	public void recordEncodeAlarmTitleAndDiskConfigs() throws Exception {
		long cam = camera();
		DevSettingActivity a = settings();

		row(a, R.drawable.record_config);
		// The seek bars and radio button are set without any save, and the values reach the device
		// only through the OK button.
		RecordConfig rc = next(a, RecordConfig.class);
		((SeekBar) rc.findViewById(R.id.yulu_sb)).setProgress(4);
		((SeekBar) rc.findViewById(R.id.changdu_sb)).setProgress(10);
		((RadioButton) rc.findViewById(R.id.manual_rb)).performClick();
		shot(rc, "devsetting_record");
		rc.findViewById(R.id.ok).performClick();
		Screens.until(rc::isFinishing, 5000);
		SDK_RECORDCONFIG rec = struct(cam, MyConfig.SdkConfigType.E_SDK_CONFIG_RECORD, 0, new SDK_RECORDCONFIG());
		assertEquals(4, rec.st_0_iPreRecord);
		assertEquals(10, rec.st_4_iPacketLength);
		// The manual radio button is stored as record mode 1.
		assertEquals(1, rec.st_5_iRecordMode);

		row(a, R.drawable.encode_config);
		EncodeConfig ec = next(a, EncodeConfig.class);
		ec.findViewById(R.id.resolution_rl).performClick();
		choose(11);
		ec.findViewById(R.id.fps_rl).performClick();
		choose(14);
		// Toggles the extra-stream audio, which the read-back shows as enabled.
		ec.findViewById(R.id.ex_audio_rl).performClick();
		assertEquals("720P", text(ec, R.id.resolution_tv));
		assertEquals("15", text(ec, R.id.fps_tv));
		shot(ec, "devsetting_encode");
		ec.findViewById(R.id.ok).performClick();
		Screens.until(ec::isFinishing, 5000);
		SDK_EncodeConfigAll_SIMPLIIFY enc = struct(cam, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, -1, new SDK_EncodeConfigAll_SIMPLIIFY());
		assertEquals(11, enc.st_0_vEncodeConfigAll[0].st_0_dstMainFmt.st_0_vfFormat.st_1_iResolution);
		assertEquals(15, enc.st_0_vEncodeConfigAll[0].st_0_dstMainFmt.st_0_vfFormat.st_4_nFPS);
		assertTrue(enc.st_0_vEncodeConfigAll[0].st_1_dstExtraFmt.st_3_bAudioEnable);

		row(a, R.drawable.alarm_config);
		AlarmConfig al = next(a, AlarmConfig.class);
		// Before the linkage is saved, raising an alarm on channel 0 with code 4 is refused; after
		// the save, the same call is accepted.
		assertFalse(SDK.raiseAlarm(G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber), 0, 4));
		// These four switches turn on motion detection with record linkage and video loss with
		// snapshot linkage, as the asserts below check.
		al.findViewById(R.id.ydzc_switch).performClick();
		al.findViewById(R.id.y_lxld_switch).performClick();
		al.findViewById(R.id.spds_switch).performClick();
		al.findViewById(R.id.d_tpld_switch).performClick();
		shot(al, "devsetting_alarm");
		al.findViewById(R.id.ok).performClick();
		Screens.until(al::isFinishing, 5000);
		SDK_MOTIONCONFIG motion = struct(cam, MyConfig.SdkConfigType.E_SDK_CONFIG_MOTION, 0, new SDK_MOTIONCONFIG());
		assertTrue(motion.st_0_bEnable);
		assertTrue(motion.st_4_hEvent.st_10_bRecordEn);
		// Only bit 0 of the record mask is checked, which is the bit for channel 0.
		assertEquals(1, motion.st_4_hEvent.st_00_dwRecord & 1);
		assertFalse(motion.st_4_hEvent.st_12_bSnapEn);
		SDK_VIDEOLOSSCONFIG loss = struct(cam, MyConfig.SdkConfigType.E_SDK_CONFIG_VIDEO_LOSS, 0, new SDK_VIDEOLOSSCONFIG());
		assertTrue(loss.st_0_bEnable);
		assertTrue(loss.st_2_hEvent.st_12_bSnapEn);
		assertTrue(SDK.raiseAlarm(G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber), 0, 4));
		// opened again, it shows the device's linkage
		row(a, R.drawable.alarm_config);
		al = next(a, AlarmConfig.class);
		// The motion row expands its detail panel, which shows the saved record linkage as on.
		al.findViewById(R.id.ydzc_rl).performClick();
		assertEquals(View.VISIBLE, al.findViewById(R.id.ydzc_ll).getVisibility());
		assertEquals(R.drawable.autologin_on, shadowOf(((ImageView) al.findViewById(R.id.y_lxld_switch)).getDrawable()).getCreatedFromResId());
		shot(al, "devsetting_alarm_reopened");

		row(a, R.drawable.label_allocation);
		OSDConfig osd = next(a, OSDConfig.class);
		com.mobile.xmfamily.view.OSDAREA area = osd.findViewById(R.id.osdarea);
		assertEquals("CAM01", area.getChnName());
		area.performClick();
		AlertDialog nameDlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// The name dialog's custom view is the EditText, taken from the shadow.
		EditText et = (EditText) shadowOf(nameDlg).getView();
		et.setText("Gate");
		nameDlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shot(osd, "devsetting_osd");
		osd.findViewById(R.id.ok).performClick();
		Screens.until(osd::isFinishing, 5000);
		SDK_ChannelNameConfigAll names = struct(cam, MyConfig.SdkConfigType.E_SDK_CONFIG_CHANNEL_NAME, -1, new SDK_ChannelNameConfigAll());
		assertEquals("Gate", G.ToString(names.st_0_channelTitle[0]));
		// Puts back the default title CAM01 that later tests expect.
		assertTrue(SDK.setWndChannelName(cam, 0, "", "", "CAM01", 5000));

		// disk: overwrite when full, then format (two confirmations) empties it
		row(a, R.drawable.harddisk_info);
		HardDiskInfo hd = next(a, HardDiskInfo.class);
		// The overwrite radio button saves at once, with no OK button, so the flag is polled until
		// the device shows 1.
		assertEquals("15.00GB", text(hd, R.id.total_size));
		((RadioButton) hd.findViewById(R.id.over_write_rb)).performClick();
		Screens.until(() -> struct(cam, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSNORMAL, -1, new SDK_CONFIG_NORMAL()).st_02_iOverWrite == 1, 5000);
		shot(hd, "devsetting_disk");
		// Formatting asks twice: each of the two confirmations is a new AlertDialog, and the
		// looper is idled between them so the second can appear.
		hd.findViewById(R.id.format_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.until(() -> hd.getString(R.string.format_s).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The sizes reload after the format, so the test waits for that load before reading them.
		ready(hd);
		assertEquals("15.00GB", text(hd, R.id.surplus_size));
		assertEquals(hd.getString(R.string.very_idle), text(hd, R.id.round_content));
		SDK_StorageDeviceInformationAll disks = struct(cam, MyConfig.SdkConfigType.E_SDK_CONFIG_DISK_INFO, -1, new SDK_StorageDeviceInformationAll());
		// The remaining space of 15360 is 15 × 1024, the same size the screen shows as "15.00GB".
		assertEquals(15360, disks.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[0].st_04_uiRemainSpace);
		shot(hd, "devsetting_disk_formatted");

		// socket work record: the figures the socket computes, in hours/minutes and kWh
		long sock = socket();
		DevSettingActivity s = settings();
		row(s, R.drawable.power_count);
		AboutWorkActivity w = next(s, AboutWorkActivity.class);
		JSONObject rec2 = json(sock, "PowerSocket.WorkRecord");
		long total = rec2.getLong("TotalTime");
		assertTrue(total > 0);
		// TotalTime is split with / 60 and % 60. For example, 125 gives "2" plus the hour text,
		// then "5" plus the minute text.
		assertEquals(total / 60 + w.getString(R.string.hour) + total % 60 + w.getString(R.string.minute), text(w, R.id.TotalTime));
		// The energy is formatted to two decimals, followed by the unit text.
		assertEquals(String.format("%.2f", rec2.getDouble("TotalEnergy")) + w.getString(R.string.degree), text(w, R.id.TotalEnergy));
		assertEquals(rec2.getInt("DevicePower") + "W", text(w, R.id.DevicePower));
		shot(w, "devsetting_workrecord");
	}

	// ------------------------------------------------------------------ about and upgrade

	static File firmwareFile(String name, byte[] data) throws Exception {
		// The file goes in Download under external storage, the folder that pick() opens in the
		// file manager.
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
		return f;
	}

	static byte[] resource(String path) throws Exception {
		try (InputStream in = DevSettingTest.class.getResourceAsStream(path)) {
			// The firmware image is loaded from the test classpath.
			return in.readAllBytes();
		}
	}

	/** Picks a file in FileManagerActivity (folder row, file row, OK) and hands the result back. */
	static void pick(About about, File file) throws Exception {
		// The file manager is started by About, so its intent is taken from About's queue of
		// started activities.
		Intent it = shadowOf(about).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), it.getComponent().getClassName());
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, it).setup().get();
		for (String part : new String[] { file.getParentFile().getName(), file.getName() }) {
			shadowOf(Looper.getMainLooper()).idle();
			ListView lv = fm.getListView();
			int pos = -1;
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				// No break is used, so if two entries have the same name, the last one is clicked.
				if (((File) lv.getAdapter().getItem(i)).getName().equals(part)) pos = i;
			}
			assertTrue(part, pos >= 0);
			lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		}
		// After the folder and then the file are clicked, the path label shows the chosen file.
		assertEquals(file.getAbsolutePath(), text(fm, R.id.xm_ui_lib_path));
		shot(fm, "devsetting_filemanager");
		fm.findViewById(R.id.xm_ui_lib_ok).performClick();
		assertTrue(fm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
		// Robolectric does not pass results between activities on its own, so the result is handed
		// to About by hand.
		shadowOf(about).receiveResult(it, Activity.RESULT_OK, shadowOf(fm).getResultIntent());
	}

	static String version(long id) {
		return G.ToString(struct(id, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSINFO, -1, new SDK_SystemInfo()).st_01_sSoftWareVersion);
	}

	static String decodeQr(ImageView iv) throws Exception {
		Bitmap bmp = ((android.graphics.drawable.BitmapDrawable) iv.getDrawable()).getBitmap();
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		com.google.zxing.BinaryBitmap bb = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
				new com.google.zxing.RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)));
		// zxing reads the code from the pixels; if no code is found, decode throws and the test
		// fails.
		return new com.google.zxing.MultiFormatReader().decode(bb).getText();
	}

	static About about() throws Exception {
		DevSettingActivity a = settings();
		row(a, R.drawable.about_dev);
		final About ab = next(a, About.class);
		// About's load is done once the progress bar is hidden and the upgrade button is shown.
		Screens.until(() -> ab.findViewById(R.id.wait_pb).getVisibility() == View.GONE
				&& ab.findViewById(R.id.upgrade_iv).getVisibility() == View.VISIBLE, 5000);
		return ab;
	}

	@Test
	public void aboutShowsTheDeviceAndUpgradesFromTheCloudThenFromAFile() throws Exception {
		long cam = camera();
		final About ab = about();
		assertEquals("3a7f19c2e5b04d86", text(ab, R.id.sn_value));
		// The QR image must decode to the same serial number shown in text.
		assertEquals("3a7f19c2e5b04d86", decodeQr((ImageView) ab.findViewById(R.id.sn_code)));
		assertEquals("IPC-HX2", text(ab, R.id.d_model_value));
		assertEquals(ab.getString(R.string.Nat_Status_Connected), text(ab, R.id.cloud_state_value));
		assertEquals("V4.02.R11.00010520.10010.150420", text(ab, R.id.s_version_value));
		assertEquals("2015-04-20 00:00:00", text(ab, R.id.updatetime_value));
		// the cloud has a newer firmware: the panel offers the download
		assertEquals(View.VISIBLE, ab.findViewById(R.id.upgrade_ll).getVisibility());
		assertEquals(ab.getString(R.string.click_upadte), text(ab, R.id.download_progress_tv));
		shot(ab, "devsetting_about");
		// Starts the cloud download. Once the upgrade ends, About closes and the device restarts.
		ab.findViewById(R.id.upgrade_iv).performClick();
		Screens.until(() -> ab.getString(R.string.upgrade_ok).equals(text(ab, R.id.download_progress_tv)), 10000);
		assertTrue(ab.isFinishing());
		final long old = cam;
		// The restart ends the old session, so the test waits for it to go invalid and then logs
		// in again.
		Screens.until(() -> !SDK.IsLoginValid(old), 5000);
		cam = camera();
		assertEquals("V4.02.R11.00010520.10010.160115", version(cam));

		// nothing newer in the cloud now: the panel picks a file on the phone (here the old firmware)
		final About ab2 = about();
		assertEquals(ab2.getString(R.string.select_update_file), text(ab2, R.id.download_progress_tv));
		ab2.findViewById(R.id.upgrade_iv).performClick();
		// The file is a text header plus a short body, and it carries the old version.
		File f = firmwareFile("IPC_HX2_150420.bin",
				"XMFW devid=00010520 date=2015-04-20 version=V4.02.R11.00010520.10010.150420\n0000".getBytes());
		pick(ab2, f);
		Screens.until(() -> ab2.getString(R.string.upgrade_ok).equals(text(ab2, R.id.download_progress_tv)), 10000);
		final long old2 = cam;
		Screens.until(() -> !SDK.IsLoginValid(old2), 5000);
		// Installing the old version again puts the camera back on the version the other tests
		// expect.
		assertEquals("V4.02.R11.00010520.10010.150420", version(camera()));
	}

	@Test
	public void aboutRefusesAFirmwareFileOfAnotherModel() throws Exception {
		long cam = camera();
		final About ab = about();
		// a long press on the build time row picks a file even when the cloud offers one
		ab.findViewById(R.id.upgrade_time_rl).performLongClick();
		pick(ab, firmwareFile("socket.bin", resource("/com/xm/firmware/General_SOCKET_S1_V1.00.R01.00020830.10000.160302.bin")));
		// A file for another model is refused: the error is shown, and the device keeps its
		// session and version.
		Screens.until(() -> ab.getString(R.string.upgrade_error).equals(text(ab, R.id.download_progress_tv)), 10000);
		((View) ab.findViewById(R.id.sn_code).getParent().getParent()).scrollTo(0, 1000);
		// Scrolls the page so the error text is in the screenshot.
		shot(ab, "devsetting_upgrade_refused");
		assertTrue(SDK.IsLoginValid(cam));
		assertEquals("V4.02.R11.00010520.10010.150420", version(cam));
	}

	// ------------------------------------------------------------------ a device slow to answer

	/**
	 * Holds the SDK on another thread, as a device that has not answered yet, until the condition
	 * holds or 10 s pass; the flag it returns tells that it had to give up.
	 */
	static AtomicBoolean slowDevice(Callable<Boolean> until) throws Exception {
		// The flag is read by the caller after the thread ends, so it is an atomic shared across
		// the two threads.
		AtomicBoolean late = new AtomicBoolean();
		// The latch makes this method return only after the lock is taken, so the caller's next
		// SDK call really waits.
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			// While this monitor is held, an SDK call that synchronizes on the NetSdk class waits.
			synchronized (NetSdk.class) {
				held.countDown();
				long end = System.currentTimeMillis() + 10000;
				try {
					// The condition is polled every 20 ms. If it throws, or the 10 s pass, late is
					// set and the lock is released.
					while (!until.call() && !late.get()) {
						late.set(System.currentTimeMillis() > end);
						Thread.sleep(20);
					}
				} catch (Exception e) {
					late.set(true);
				}
			}
		}).start();
		held.await();
		return late;
	}

	@Test
	public void switchAndFormatLeaveTheScreenFreeWhileTheDeviceAnswers() throws Exception {
		camera();
		DevSettingActivity a = settings();
		// The lock is freed once the wait dialog shows. That can happen only if the click returns
		// to the main thread instead of blocking there on the SDK.
		AtomicBoolean late = slowDevice(a::isWaitDlgShowing);
		row(a, R.drawable.pilot_light);
		// If the main thread had waited on the SDK, the condition would not come true in time, and
		// the flag would be set.
		assertFalse(late.get());
		assertEquals(a.getString(R.string.save_s), toast());
		row(a, R.drawable.pilot_light); // off again, as the other tests expect

		// format: its answer (message 0) queued, the sizes reload while the device is slow
		row(a, R.drawable.harddisk_info);
		HardDiskInfo hd = next(a, HardDiskInfo.class);
		// The first confirmation runs without the lock held.
		hd.findViewById(R.id.format_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AtomicBoolean go = new AtomicBoolean();
		// This time the lock is held until go is set, so the format request can reach the device
		// only after the main thread is free again.
		slowDevice(go::get);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling must return while the format is still held back.
		shadowOf(Looper.getMainLooper()).idle();
		go.set(true);
		// Waits up to 5 s, in 500 steps of 10 ms, for the format's answer to be posted to the main
		// looper.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// The lock is held again while the queued answer runs and the sizes reload, so the toast
		// can appear only if that work does not block on the SDK.
		late = slowDevice(() -> hd.getString(R.string.format_s).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(late.get());
	}

	// ------------------------------------------------------------------ a screen opened again

	/** Opens the screen, then a second one while the device is slow, and destroys the first. */
	static void reopen(Class<? extends BaseActivity> cls) throws Exception {
		// The first screen is fully loaded before the second is opened.
		ActivityController<? extends BaseActivity> first = Robolectric.buildActivity(cls, new Intent()).setup();
		ready(first.get());
		BaseActivity second;
		// While the lock is held, the second screen cannot reach the device, so its load is still
		// pending when the first screen is destroyed.
		synchronized (NetSdk.class) {
			second = Robolectric.buildActivity(cls, new Intent()).setup().get();
			first.destroy();
		}
		ready(second);
		// The second screen must finish loading and stay open, whatever teardown the first one
		// ran.
		assertFalse(cls.getSimpleName(), second.isFinishing());
	}

	@Test
	public void screensOpenedAgainBeforeTheOldOneIsGoneStillLoad() throws Exception {
		camera();
		for (Class<? extends BaseActivity> cls : java.util.Arrays.asList(DevSettingActivity.class, RecordConfig.class,
				EncodeConfig.class, AlarmConfig.class, OSDConfig.class, HardDiskInfo.class, About.class)) {
			reopen(cls);
		}
		// The work record screen needs the socket, so the login switches before it opens.
		socket();
		reopen(AboutWorkActivity.class);
	}

	@Test
	public void aboutClosesWhenTheDeviceDoesNotAnswer() throws Exception {
		// The session is logged out while GlobalData still holds its id, so About's reads fail.
		SDK.onDevLogout(camera());
		About ab = Robolectric.buildActivity(About.class, new Intent()).setup().get();
		Screens.until(ab::isFinishing, 5000);
		assertEquals(ab.getString(R.string.get_infor_f), toast());
		// With no login id at all, About also closes by itself.
		GlobalData.mLoginId = 0;
		About none = Robolectric.buildActivity(About.class, new Intent()).setup().get();
		Screens.until(none::isFinishing, 5000);
	}

	@Test
	public void recordModeNeverIsShownAndAnEmptyTitleEndsTheSave() throws Exception {
		long cam = camera();
		SDK_RECORDCONFIG rec = struct(cam, MyConfig.SdkConfigType.E_SDK_CONFIG_RECORD, 0, new SDK_RECORDCONFIG());
		// Mode 2 is written straight to the device, bypassing the screen.
		rec.st_5_iRecordMode = 2;
		assertTrue(SDK.H264DVRSetDevConfig2(cam, MyConfig.SdkConfigType.E_SDK_CONFIG_RECORD, 0, G.ObjToBytes(rec), 5000));
		DevSettingActivity a = settings();
		row(a, R.drawable.record_config);
		RecordConfig rc = next(a, RecordConfig.class);
		// Stored mode 2 shows as the none radio button.
		assertTrue(((RadioButton) rc.findViewById(R.id.none_rb)).isChecked());
		shot(rc, "devsetting_record_never");

		row(a, R.drawable.label_allocation);
		OSDConfig osd = next(a, OSDConfig.class);
		osd.findViewById(R.id.osdarea).performClick();
		AlertDialog nameDlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(nameDlg).getView()).setText("");
		// An empty title is accepted by the name dialog; the save is where it fails.
		nameDlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		osd.findViewById(R.id.ok).performClick();
		Screens.until(() -> osd.getString(R.string.save_f).equals(ShadowToast.getTextOfLatestToast()), 5000);
		ready(osd);
		// After save_f, the screen stays open so the title can be fixed.
		assertFalse(osd.isFinishing());
		shot(osd, "devsetting_osd_empty_title");
	}

	@Test
	public void dialogValuesReadBackAsTheyWereSet() throws Exception {
		camera();
		DevSettingActivity a = settings();
		XMFamilyDialog d = new XMFamilyDialog(a);
		// A boolean true stored in the check box reads back as 1, and an int 0 reads back as 0.
		d.SetValue(R.id.prompt_check, true);
		assertEquals(1, d.GetIntValue(R.id.prompt_check));
		d.SetValue(R.id.prompt_check, 0);
		assertEquals(0, d.GetIntValue(R.id.prompt_check));
		// the rated power dialog's field, left empty
		d.setContentView(a.getLayoutInflater().inflate(R.layout.modify_power, null));
		// The empty rated power field reads as 0.
		assertEquals(0, d.GetIntValue(R.id.modify_power));
	}
}
