/*
 * Robolectric tests of MonitorActivity, the live view, run against the simulated camera behind the
 * NetSdk singleton. loginCamera logs in and sets the GlobalData fields the activity reads, then
 * returns its start intent. build records each controller in OPENED, and the @After hook destroys
 * them and calls NetSdk.Cleanup, because the devices and GlobalData are process-wide static state.
 * Background threads post back to the main looper, so until() alternates idling the looper with
 * real sleeps and moves the looper clock on by the real time spent, letting delayed messages fire
 * on schedule. The tests then check what the activity sent through the SDK's stream type, PTZ
 * state, encode config and talk counters, and through private fields read by reflection.
 */
package com.mobile.xmfamily;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.basic.G;
import com.mobile.xmfamily.utils.MyPath;
import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.SDK_CloudUpgradeInfo;
import com.xm.javaclass.SDK_EncodeConfigAll_SIMPLIIFY;
import com.xm.javaclass.SDK_SystemInfo;
import com.xm.javaclass.SDK_VideoFormat;
import com.xm.utils.DataUtils;
import com.xm.video.MyGLSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Live view of the simulated camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonitorTest {
	static final String CAMERA_SN = "3a7f19c2e5b04d86";

	/**
	 * Logs in to the camera as ConnectService does (LoginDev, system info into GlobalData, the
	 * login id, type and address the connect message carries) and returns the intent
	 * XMFamilyActivity starts the live view with (its btn1_2 handler).
	 */
	static Intent loginCamera(int socketStyle) {
		// socketStyle goes into both the login and the intent; the tests use 0, and 2 for the
		// cloud login.
		NetSdk sdk = NetSdk.getInstance();
		DevInfo info = new DevInfo();
		info.Ip = "127.0.0.2";
		info.TCPPort = 34567;
		info.SerialNumber = CAMERA_SN;
		info.UserName = "admin".getBytes();
		info.Socketstyle = socketStyle;
		long id = sdk.LoginDev(info);
		// A login id of zero or less means the login failed.
		assertTrue(id > 0);
		SDK_SystemInfo sys = new SDK_SystemInfo();
		byte[] buf = new byte[G.Sizeof(sys)];
		// Reads the device's system info config, with a 5000 ms timeout, into a buffer sized for
		// SDK_SystemInfo.
		assertTrue(sdk.H264DVRGetDevConfig2(id, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSINFO, -1, buf, 5000, 0));
		G.BytesToObj(GlobalData.mDevInfo, buf);
		// The activity reads these GlobalData fields; a later loginCamera overwrites them.
		GlobalData.mLoginId = id;
		GlobalData.mCurDevType = 0;
		GlobalData.mCurDevIP = info.Ip;
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MonitorActivity.class);
		it.putExtra("socketstyle", socketStyle);
		it.putExtra("sn", G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber));
		// devtype is the part of the software version string that DataUtils.getCenterStr picks
		// with 3 and 4; talkIsOfferedOnlyToTalkCapableTypes overrides it.
		it.putExtra("devtype", DataUtils.getCenterStr(G.ToString(GlobalData.mDevInfo.st_01_sSoftWareVersion), 3, 4));
		return it;
	}

	/** Screens a test opened; closed after it. */
	static final java.util.List<ActivityController<?>> OPENED = new java.util.ArrayList<ActivityController<?>>();

	static ActivityController<MonitorActivity> build(Intent it) {
		// The controller is added to OPENED before setup(), so it is torn down even if setup
		// throws.
		ActivityController<MonitorActivity> c = Robolectric.buildActivity(MonitorActivity.class, it);
		OPENED.add(c);
		return c.setup();
	}

	/**
	 * Closes the screens the test opened and ends every device connection (the simulated
	 * devices are process-wide), so that nothing of one test runs on into the next.
	 */
	@After
	public void closeAll() {
		closeOpened();
	}

	static void closeOpened() {
		// Runs the lifecycle to the end for each screen; a RuntimeException here means the test
		// had already destroyed it.
		for (ActivityController<?> c : OPENED) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already destroyed
			}
		}
		OPENED.clear();
		// Cleanup ends every device connection, and resetting mLoginId keeps a stale id out of the
		// next test.
		NetSdk.getInstance().Cleanup();
		GlobalData.mLoginId = 0;
	}

	/**
	 * Opens the live view, waits until the first frame took the wait dialog away and taps the
	 * first-run PTZ guide away (shown with it until it was hidden once).
	 */
	static MonitorActivity openPlaying(Intent it) throws Exception {
		final MonitorActivity a = build(it).get();
		// Waits up to 30 s for the wait dialog to go after the first frame.
		until(() -> !a.isWaitDlgShowing(), 30000);
		View guide = a.findViewById(R.id.ptz_guide_ll);
		// The guide is shown only while the ptz_guide_hide preference is not set, so later runs
		// may not see it.
		if (guide.getVisibility() == View.VISIBLE) {
			guide.performClick();
		}
		return a;
	}

	static void shot(Activity a, String name) throws Exception {
		// Idles first so posted UI changes appear in the image.
		idle();
		Screens.shot(a, name);
	}

	/** Draws the latest dialog's window into target/screens/NAME.png. */
	static void shotDialog(String name) throws Exception {
		idle();
		View v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Math.max(1, ...) avoids a zero-size bitmap if the dialog has not been laid out.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File("target/screens", name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/**
	 * The latest dialog's loading text, for example "37%" while the video opens.
	 */
	static String waitText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(R.id.id_tv_loadingmsg)).getText().toString();
	}

	/** A touch on the window at the given point of view v (as a finger on the screen). */
	static void touch(Activity a, View v, int action, float x, float y, long downTime, long time) {
		// Offsets the point by the view's position in the window, so the event sent to the decor
		// view lands on v and passes through the whole view tree, as a finger would.
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		MotionEvent e = MotionEvent.obtain(downTime, time, action, loc[0] + x, loc[1] + y, 0);
		a.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Runs the main looper, with its clock going on as the real one does, until the condition
	 * holds (work of background threads, and messages they post with a delay, come back).
	 */
	static void until(java.util.concurrent.Callable<Boolean> condition, long timeoutMs) throws Exception {
		// Each turn idles, checks the condition, and only then compares the start time with the
		// deadline, so the condition gets one last check.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			long t = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (t > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
			// Advances the looper by the real time spent this turn: if the check and the 20 ms
			// sleep took 25 ms, the looper clock moves 25 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - t));
		}
	}

	/** Runs the main looper for ms of real time, its clock going on with it. */
	static void run(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		// The timeout is 1000 ms longer than the wait itself, so the deadline cannot fire first.
		until(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Reads the simplified encode config and returns the extra-stream video format of the first
	 * entry.
	 */
	static SDK_VideoFormat extraFormat() {
		SDK_EncodeConfigAll_SIMPLIIFY all = new SDK_EncodeConfigAll_SIMPLIIFY();
		byte[] buf = new byte[G.Sizeof(all)];
		assertTrue(NetSdk.getInstance().H264DVRGetDevConfig2(GlobalData.mLoginId,
				MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, -1, buf, 5000, 0));
		G.BytesToObj(all, buf);
		return all.st_0_vEncodeConfigAll[0].st_1_dstExtraFmt.st_0_vfFormat;
	}

	static int liveStreamType() {
		NetSdk sdk = NetSdk.getInstance();
		// Stream type of the data handle at index 0: the tests expect 0 for HD (main) and 1 for
		// fluent and standard (extra).
		return sdk.GetStreamType(sdk.GetDataHandle(0));
	}

	static View stream(MonitorActivity a, int pos) {
		// Children of the quality switch: 0 fluent, 1 standard, 2 HD.
		return ((ViewGroup) a.findViewById(R.id.title_btn5)).getChildAt(pos);
	}

	@Test
	public void liveVideoOpensWithProgressAndRetriesAfterAFailedOpen() throws Exception {
		Intent it = loginCamera(0);
		// the login went stale before the channel opened (the device dropped it)
		NetSdk.getInstance().onDevLogout(GlobalData.mLoginId);
		final MonitorActivity a = build(it).get();
		// 400 ms of looper and real time lets the progress dialog appear.
		run(400);
		assertTrue(a.isWaitDlgShowing());
		assertTrue(waitText(), waitText().matches("\\d+%"));
		final int percent = Integer.parseInt(waitText().replace("%", ""));
		// Waits for the percentage to rise above its first reading, proving the progress timer
		// runs.
		until(() -> Integer.parseInt(waitText().replace("%", "")) > percent, 5000);
		shotDialog("video_live_progress");
		// Handle 0 means no stream is open yet.
		assertEquals(0, NetSdk.getInstance().GetDataHandle(0));
		// no picture yet: nothing to capture
		a.findViewById(R.id.capture_ib).performClick();
		assertEquals(a.getString(R.string.capture_failed), toast());

		// the connection comes back; the retry three seconds after the failure opens the video
		loginCamera(0);
		until(() -> !a.isWaitDlgShowing(), 30000);
		assertNotEquals(0, NetSdk.getInstance().GetDataHandle(0));
		// The first stream opened is the main stream.
		assertEquals(0, liveStreamType());
		until(() -> a.findViewById(R.id.ptz_guide_ll).getVisibility() == View.VISIBLE, 15000);
		shot(a, "video_live_playing");

		// a tap on the guide hides it for good
		a.findViewById(R.id.ptz_guide_ll).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.ptz_guide_ll).getVisibility());
		// Hiding the guide is stored in the my_pref preferences.
		assertTrue(a.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getBoolean("ptz_guide_hide", false));
	}

	@Test
	public void qualitySwitchSetsTheEncodeConfigAndTheStream() throws Exception {
		final MonitorActivity a = openPlaying(loginCamera(0));
		assertEquals(0, liveStreamType());
		// The switch starts at 2, HD, matching the main stream.
		assertEquals(2, ((com.mobile.xmfamily.view.MyThreeCheckBtn) a.findViewById(R.id.title_btn5)).getSelected());

		// fluent: the extra stream at 25 fps, CIF, bitrate 100
		stream(a, 0).performClick();
		until(() -> !a.isWaitDlgShowing(), 30000);
		// Fluent moves the stream to type 1, the extra stream.
		assertEquals(1, liveStreamType());
		SDK_VideoFormat f = extraFormat();
		assertEquals(25, f.st_4_nFPS);
		assertEquals(3, f.st_1_iResolution);
		assertEquals(100, f.st_5_nBitRate);
		// The handle is kept to show the next switch reuses the open stream.
		final long handle = NetSdk.getInstance().GetDataHandle(0);

		// standard: the same stream, now at 6 fps, D1, bitrate 300
		stream(a, 1).performClick();
		until(() -> !a.isWaitDlgShowing(), 30000);
		f = extraFormat();
		assertEquals(6, f.st_4_nFPS);
		assertEquals(0, f.st_1_iResolution);
		assertEquals(300, f.st_5_nBitRate);
		// Standard only changes the extra stream's encode config; the same data handle stays open.
		assertEquals(handle, NetSdk.getInstance().GetDataHandle(0));
		shot(a, "video_live_standard");

		// HD: the main stream
		stream(a, 2).performClick();
		until(() -> !a.isWaitDlgShowing(), 30000);
		assertEquals(0, liveStreamType());
	}

	@Test
	public void hdIsRefusedOnACloudLogin() throws Exception {
		final MonitorActivity a = openPlaying(loginCamera(2));
		// With socket style 2 the view opens on the extra stream.
		assertEquals(1, liveStreamType());
		stream(a, 2).performClick();
		// HD is refused at once with a toast, with no wait dialog and no stream change.
		assertEquals(a.getString(R.string.network_disable_click), toast());
		assertFalse(a.isWaitDlgShowing());
		assertEquals(1, liveStreamType());
	}

	@Test
	public void swipeTurnsTheCameraUntilTheFingerLifts() throws Exception {
		final MonitorActivity a = openPlaying(loginCamera(0));
		View vv = a.findViewById(R.id.vv);
		NetSdk sdk = NetSdk.getInstance();
		long t = SystemClock.uptimeMillis();
		float cx = vv.getWidth() / 2f, cy = vv.getHeight() / 2f;
		touch(a, vv, MotionEvent.ACTION_DOWN, cx, cy, t, t);
		// Two moves to 80 px left of the centre within 100 ms; the move alone turns the camera,
		// before any lift.
		touch(a, vv, MotionEvent.ACTION_MOVE, cx - 30, cy, t, t + 50);
		touch(a, vv, MotionEvent.ACTION_MOVE, cx - 80, cy, t, t + 100);
		// PTZ state 2 is the left turn; the direction indicator shows while it lasts.
		assertEquals(2, sdk.GetPTZState(GlobalData.mLoginId)); // left
		assertEquals(View.VISIBLE, a.findViewById(R.id.direction).getVisibility());
		shot(a, "video_live_ptz");
		touch(a, vv, MotionEvent.ACTION_UP, cx - 80, cy, t, t + 150);
		// State -1 means no command is running once the finger lifts.
		assertEquals(-1, sdk.GetPTZState(GlobalData.mLoginId));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.direction).getVisibility());

		// up and to the right
		t = SystemClock.uptimeMillis();
		touch(a, vv, MotionEvent.ACTION_DOWN, cx, cy, t, t);
		// A diagonal move up and right gives state 6.
		touch(a, vv, MotionEvent.ACTION_MOVE, cx + 60, cy - 60, t, t + 50);
		assertEquals(6, sdk.GetPTZState(GlobalData.mLoginId));
		touch(a, vv, MotionEvent.ACTION_UP, cx + 60, cy - 60, t, t + 100);
		assertEquals(-1, sdk.GetPTZState(GlobalData.mLoginId));
	}

	@Test
	public void snapshotGoesToThePhotoFolderAndItsThumbnailOpensIt() throws Exception {
		final MonitorActivity a = openPlaying(loginCamera(0));
		File dir = new File(MyPath.getPATH_PHOTO(a));
		a.findViewById(R.id.capture_ib).performClick();
		// Only .jpg names count; exactly one file means one snapshot per tap.
		File[] pics = dir.listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, pics.length);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the header; a positive width proves the file is a
		// decodable image.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pics[0].getPath(), o);
		assertTrue(o.outWidth > 0);
		assertTrue(toast(), toast().startsWith(a.getString(R.string.capture_success)));
		View share = a.findViewById(R.id.share_rl);
		assertEquals(View.VISIBLE, share.getVisibility());
		assertNotNull(((ImageView) a.findViewById(R.id.share_iv)).getDrawable());
		shot(a, "video_live_snapshot");

		share.performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(pics[0].getAbsolutePath(), view.getData().getPath());

		// the thumbnail goes after six seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.GONE, share.getVisibility());
	}

	@Test
	public void recordingIsKeptFromThreeSecondsOnElseDiscarded() throws Exception {
		final MonitorActivity a = openPlaying(loginCamera(0));
		File dir = new File(MyPath.getPATH_VIDEO(a));
		View rec = a.findViewById(R.id.cut_btn);

		rec.performClick();
		// 600 ms is under the three-second minimum, so stopping gives the time alarm toast and
		// keeps no file.
		run(600);
		shot(a, "video_live_recording");
		rec.performClick();
		assertEquals(a.getString(R.string.record_time_alarm), toast());
		assertEquals(0, dir.listFiles((d, n) -> n.endsWith(".mp4")).length);

		rec.performClick();
		// 3600 ms is kept; the name ending " 3s.mp4" or " 4s.mp4" allows the recorded length to
		// round either way.
		run(3600);
		rec.performClick();
		File[] videos = dir.listFiles((d, n) -> n.endsWith(".mp4"));
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName(), videos[0].getName().matches(".* [34]s\\.mp4"));
		// More than 1000 bytes shows the file holds video data, not just a header.
		assertTrue(videos[0].length() > 1000);
		assertTrue(toast(), toast().endsWith(videos[0].getPath()));
	}

	@Test
	public void speakerSwitchesAndHoldToTalkSendsSoundToTheCamera() throws Exception {
		final MonitorActivity a = openPlaying(loginCamera(0));
		final MyGLSurfaceView vv = a.findViewById(R.id.vv);
		a.findViewById(R.id.audio_ib).performClick();
		// Audio state 1 is the speaker on; the choice is stored as audio_switch in my_pref.
		assertEquals(1, vv.getAudioState());
		assertTrue(a.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getBoolean("audio_switch", false));
		a.findViewById(R.id.audio_ib).performClick();
		assertEquals(0, vv.getAudioState());
		assertFalse(a.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getBoolean("audio_switch", true));
		// The third click turns the speaker back on, so the talk test can see it restored
		// afterwards.
		a.findViewById(R.id.audio_ib).performClick();

		final View talk = a.findViewById(R.id.voice_mail_talk_iv);
		assertEquals(View.VISIBLE, talk.getVisibility());
		long t = SystemClock.uptimeMillis();
		touch(a, talk, MotionEvent.ACTION_DOWN, 10, 10, t, t);
		// Pressing the talk button mutes the speaker at once.
		assertEquals(0, vv.getAudioState()); // the speaker is off while talking
		final View level = a.findViewById(R.id.voice_info_iv);
		// Waits for the level indicator and voice state 5, read from a private field.
		until(() -> level.getVisibility() == View.VISIBLE && voiceState(a) == 5, 15000);
		final long h = voiceHandle(a);
		// Waits until the SDK counts bytes sent on the talk handle.
		until(() -> NetSdk.getInstance().GetTalkBytes(h) > 0, 15000);
		shot(a, "video_live_talk");

		// Lifting the finger 1.5 s later restores the speaker and hides the level.
		touch(a, talk, MotionEvent.ACTION_UP, 10, 10, t, t + 1500);
		assertEquals(1, vv.getAudioState());
		assertEquals(View.GONE, level.getVisibility());
		until(() -> voiceHandle(a) == 0, 15000);
		// -1 from GetTalkBytes for the old handle shows the SDK closed the talk channel.
		assertEquals(-1, NetSdk.getInstance().GetTalkBytes(h));
	}

	@Test
	public void talkIsOfferedOnlyToTalkCapableTypes() throws Exception {
		Intent it = loginCamera(0);
		// Replaces the devtype extra with a type that the activity should not offer talk for.
		it.putExtra("devtype", "00020830");
		final MonitorActivity a = openPlaying(it);
		assertEquals(View.GONE, a.findViewById(R.id.voice_mail_talk_iv).getVisibility());
	}

	static long voiceHandle(MonitorActivity a) throws Exception {
		// Reads private fields by name, so renaming them breaks these helpers.
		Field f = MonitorActivity.class.getDeclaredField("mlVoiceHandle");
		f.setAccessible(true);
		return f.getLong(a);
	}

	static int voiceState(MonitorActivity a) throws Exception {
		Field f = MonitorActivity.class.getDeclaredField("miVoiceState");
		f.setAccessible(true);
		return f.getInt(a);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void rotationLockFullScreenAndStretch() throws Exception {
		// Auto-rotate is on at the start, so the lock has something to turn off.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		ActivityController<MonitorActivity> c = build(loginCamera(0));
		final MonitorActivity a = c.get();
		until(() -> !a.isWaitDlgShowing() && a.findViewById(R.id.ptz_guide_ll).getVisibility() == View.VISIBLE, 30000);
		a.findViewById(R.id.ptz_guide_ll).performClick();

		// locking pins the orientation and turns auto-rotate off; unlocking gives it back
		a.findViewById(R.id.title_btn3).performClick();
		// The first tap locks and pins portrait.
		assertEquals(a.getString(R.string.lock), toast());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertEquals(0, Settings.System.getInt(a.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		a.findViewById(R.id.title_btn3).performClick();
		assertEquals(a.getString(R.string.unlock), toast());
		// Unlocking restores the full sensor orientation and auto-rotate.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, a.getRequestedOrientation());
		assertEquals(1, Settings.System.getInt(a.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));

		// landscape: the video fills the screen; a tap brings the bars back, another hides them
		RuntimeEnvironment.setQualifiers("+land");
		// The configuration is copied after the qualifier change so it carries the landscape
		// orientation.
		Configuration land = new Configuration(a.getResources().getConfiguration());
		c.configurationChange(land);
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.title).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bottom_tr).getVisibility());
		// In landscape the title and bottom bars go and the video takes the full width.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.findViewById(R.id.vv).getLayoutParams().width);
		shot(a, "video_live_full");
		View vv = a.findViewById(R.id.vv);
		long t = SystemClock.uptimeMillis();
		touch(a, vv, MotionEvent.ACTION_DOWN, 50, 50, t, t);
		touch(a, vv, MotionEvent.ACTION_UP, 50, 50, t, t + 50);
		// 400 ms of looper time lets the single tap be confirmed, so the bars come back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, a.findViewById(R.id.title).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_tr).getVisibility());

		// a double tap stretches the picture, the next keeps its ratio again
		t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart count as a double tap, switching to stretched display.
		touch(a, vv, MotionEvent.ACTION_DOWN, 50, 50, t, t);
		touch(a, vv, MotionEvent.ACTION_UP, 50, 50, t, t + 30);
		touch(a, vv, MotionEvent.ACTION_DOWN, 50, 50, t + 100, t + 100);
		touch(a, vv, MotionEvent.ACTION_UP, 50, 50, t + 100, t + 130);
		assertEquals(a.getString(R.string.stretch_show), toast());
		shot(a, "video_live_stretch");
		t = SystemClock.uptimeMillis();
		touch(a, vv, MotionEvent.ACTION_DOWN, 50, 50, t, t);
		touch(a, vv, MotionEvent.ACTION_UP, 50, 50, t, t + 30);
		touch(a, vv, MotionEvent.ACTION_DOWN, 50, 50, t + 100, t + 100);
		touch(a, vv, MotionEvent.ACTION_UP, 50, 50, t + 100, t + 130);
		assertEquals(a.getString(R.string.scale_show), toast());

		// back to portrait: bars and the 16:9 box
		RuntimeEnvironment.setQualifiers("+port");
		// Back to portrait via a copied configuration, as for landscape.
		c.configurationChange(new Configuration(a.getResources().getConfiguration()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.title).getVisibility());
		// Height is width × 9/16 in integer maths: a width of 480 gives 270.
		assertEquals(a.findViewById(R.id.vv).getLayoutParams().width * 9 / 16, a.findViewById(R.id.vv).getLayoutParams().height);
	}

	@Test
	public void backAndADeviceRestartCloseTheLiveView() throws Exception {
		MonitorActivity a = openPlaying(loginCamera(0));
		assertNotEquals(0, NetSdk.getInstance().GetDataHandle(0));
		// The back key finishes the screen and closes its stream, leaving handle 0.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(0, NetSdk.getInstance().GetDataHandle(0));

		final MonitorActivity b = openPlaying(loginCamera(0));
		// a firmware upgrade restarts the camera, which drops its connections
		SDK_CloudUpgradeInfo fw = new SDK_CloudUpgradeInfo();
		fw.name = "General_IPC_HX2_V4.02.R11.00010520.10010.160115.bin";
		// A positive result means the simulated upgrade started; the restart that follows drops
		// the connections.
		assertTrue(NetSdk.getInstance().UpgradeCloud(GlobalData.mLoginId, fw, 0, -1) > 0);
		// The screen closes itself when the camera restarts.
		until(() -> b.isFinishing(), 30000);
	}

	@Test
	public void leavingWhileLoadingOrRecordingEndsTheTimersAndTheStream() throws Exception {
		// back while the video still loads (the login dropped): the progress timer ends
		Intent it = loginCamera(0);
		// The dropped login keeps the screen loading, so the progress timer exists.
		NetSdk.getInstance().onDevLogout(GlobalData.mLoginId);
		ActivityController<MonitorActivity> c = build(it);
		final MonitorActivity a = c.get();
		// Waits until the progress executor has been created before reading it.
		until(() -> field(a, "mTimeService2") != null, 10000);
		ExecutorService progress = (ExecutorService) field(a, "mTimeService2");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.pause().stop().destroy();
		// Removed from OPENED so the @After hook does not destroy it again.
		OPENED.remove(c);
		assertTrue(progress.isShutdown());

		// closed without the back key (as a disconnect closes it) while recording: the stream and
		// the recording's tick timer end
		c = build(loginCamera(0));
		final MonitorActivity b = c.get();
		until(() -> !b.isWaitDlgShowing(), 30000);
		long h = NetSdk.getInstance().GetDataHandle(0);
		// Recording starts its tick executor, read right after the click.
		b.findViewById(R.id.cut_btn).performClick();
		ExecutorService ticks = (ExecutorService) field(b, "mCutService");
		c.pause().stop().destroy();
		OPENED.remove(c);
		assertTrue(ticks.isShutdown());
		// Channel -1 for the old handle shows the stream closed when the screen was destroyed.
		assertEquals(-1, NetSdk.getInstance().GetStreamChannel(h));
	}

	@Test
	public void anOldScreenClosingLateLeavesTheNewOneWorking() throws Exception {
		// Auto-rotate is off, so the lock button starts from the unlocked side.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		ActivityController<MonitorActivity> old = build(loginCamera(0));
		MonitorActivity a = build(loginCamera(0)).get();
		// The older screen is destroyed only after the newer one is built, as when a screen closes
		// late.
		old.pause().stop().destroy();
		OPENED.remove(old);
		// The new screen's lock button still answers with the unlock toast after the old screen's
		// teardown.
		a.findViewById(R.id.title_btn3).performClick();
		assertEquals(a.getString(R.string.unlock), toast());
	}
}
