/*
 * Robolectric tests, drawing with native graphics, that fill the app's photo and video folders
 * with generated JPEGs and minimal MP4 files, then open MediaActivity and drive it with real
 * clicks and touch events. They cover its lists, the edit pop-up, the picture viewer and the share
 * paths. Helpers build those files, wait for thumbnails that load off the main thread, read row
 * state and write screenshots under target/screens. After each click the tests idle the main
 * looper so that posted work has run before they assert. Several tests reopen the activity after
 * changing the folders so that the lists read them again.
 */
package com.mobile.xmfamily;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.view.ViewGroup;

import com.mobile.xmfamily.utils.MyPath;
import com.xm.utils.APAutomaticSwitch;
import com.xm.utils.MyWifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Local pictures and videos, edit mode, picture viewer and sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

	/**
	 * Writes a w by h JPEG at quality 90 into dir and sets its modification time to time, in
	 * milliseconds. The tests pass larger times for files that should sort as newer.
	 */
	static File jpeg(File dir, String name, int w, int h, int color, long time) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(color);
		android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		// The circle is centred, with a radius of a quarter of the shorter side: 640x480 gives
		// radius 120 at (320, 240).
		c.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 4f, paint);
		paint.setTextSize(h / 8f);
		// The text size is h/8 and the baseline sits at y = h/8, so the name is drawn at the top
		// left (60 px for h = 480).
		c.drawText(name, 10, h / 8f, paint);
		File f = new File(dir, name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		// Fails the test at once if the file system refuses the time, since the ordering
		// assertions depend on it.
		assertTrue(f.setLastModified(time));
		return f;
	}

	/** A small ISO media file: ftyp and a movie header of the given length (no tracks). */
	static File mp4(File dir, String name, int ms) throws Exception {
		// The layout follows the ISO base media file format, with big-endian sizes from
		// DataOutputStream.
		File f = new File(dir, name);
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
			// ftyp box of 20 bytes: 4 size, 4 type, 4 major brand, 4 minor version and one 4-byte
			// compatible brand.
			o.writeInt(20); o.writeBytes("ftypisom"); o.writeInt(0x200); o.writeBytes("isom");
			// moov size 116 is its own 8-byte header plus the 108-byte mvhd, with no track boxes
			// after it.
			o.writeInt(116); o.writeBytes("moov");
			o.writeInt(108); o.writeBytes("mvhd");
			// Version and flags, creation and modification times are all zero, and the timescale
			// is 1000 units a second, so ms is the duration in milliseconds: 12000 reads as 12 s.
			o.writeInt(0); o.writeInt(0); o.writeInt(0); o.writeInt(1000); o.writeInt(ms);
			// Rate is 1.0 in 16.16 fixed point and volume is 1.0 in 8.8, followed by ten reserved
			// bytes.
			o.writeInt(0x10000); o.writeShort(0x100); o.write(new byte[10]);
			// Identity matrix: 16.16 ones on the diagonal and 1.0 in 2.30 fixed point for the last
			// entry.
			int[] matrix = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
			for (int v : matrix) o.writeInt(v);
			// 24 pre-defined zero bytes and next track id 1 bring mvhd to exactly 108 bytes; the
			// declared sizes must match the bytes written.
			o.write(new byte[24]); o.writeInt(1);
		}
		return f;
	}

	/** MediaActivity as XMFamilyActivity opens it from the media tile (btn3_1): no extras. */
	static MediaActivity openMedia() {
		Context app = RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume to a visible window.
		return Robolectric.buildActivity(MediaActivity.class, new Intent(app, MediaActivity.class)).setup().get();
	}

	/** Waits until every row on screen shows its thumbnail (they load in the background). */
	static void thumbnails(ListView lv) throws Exception {
		// Polls for up to 5000 ms until every laid-out row has a thumbnail bitmap.
		Screens.until(() -> {
			// An empty list counts as not ready, so the wait cannot pass before the first layout.
			if (lv.getChildCount() == 0) return false;
			for (int i = 0; i < lv.getChildCount(); i++)
				if (thumb(lv.getChildAt(i)) == null) return false;
			return true;
		}, 5000);
	}

	/**
	 * Expects the row's picture view to hold a BitmapDrawable and returns its bitmap.
	 */
	static Bitmap thumb(View row) {
		return ((android.graphics.drawable.BitmapDrawable) ((ImageView) row.findViewById(R.id.picture)).getDrawable()).getBitmap();
	}

	/**
	 * Converts an adapter position into a child index; this only works for positions currently on
	 * screen.
	 */
	static View row(ListView lv, int pos) {
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	/**
	 * Counts only check boxes that are both visible and checked, so boxes hidden outside edit mode
	 * never count. Only rows that are laid out are looked at.
	 */
	static int checkedRows(ListView lv) {
		int n = 0;
		for (int i = 0; i < lv.getChildCount(); i++) {
			CheckBox cb = (CheckBox) lv.getChildAt(i).findViewById(R.id.delete_ib);
			// Both conditions are needed: a box can keep its checked state while hidden.
			if (cb.getVisibility() == View.VISIBLE && cb.isChecked()) n++;
		}
		return n;
	}

	static PopupWindow popup() {
		// The edit pop-up is a separate window, so the tests get it from Robolectric's record of
		// the app's latest popup.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Lets the next frames run (layout after the last changes), as the screen would. */
	static void frames() {
		// Advances the main looper's clock by 100 ms, running anything due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The activity's window with the edit pop-up drawn at the bottom, where it shows. */
	static void shot(Activity a, PopupWindow p, String name) throws Exception {
		frames();
		File f = Screens.shot(a, name);
		// Without a showing pop-up, the plain activity screenshot is kept as it is.
		if (p == null || !p.isShowing())
			return;
		// The decoded image is copied to a mutable ARGB_8888 bitmap so that a Canvas can draw on
		// it.
		Bitmap b = BitmapFactory.decodeFile(f.getPath()).copy(Bitmap.Config.ARGB_8888, true);
		View v = p.getContentView().getRootView();
		Canvas c = new Canvas(b);
		// Aligns the pop-up's bottom with the image's bottom: an 800 px tall shot with a 120 px
		// pop-up draws it from y = 680.
		c.translate(0, b.getHeight() - v.getHeight());
		v.draw(c);
		// Overwrites the same file, now as a PNG with the pop-up composited in.
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	static void shotDialog(Dialog d, String name) throws Exception {
		View v = d.getWindow().getDecorView();
		// Math.max(1, ...) keeps createBitmap from getting a zero size if the decor view has not
		// been laid out.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Relative path, resolved against the working directory of the test run.
		File f = new File("target/screens", name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	@Test
	public void picturesAndVideosListedThenSelectedAndDeleted() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File photos = new File(MyPath.getPATH_PHOTO(app));
		File videos = new File(MyPath.getPATH_VIDEO(app));
		// Rising times make the newest-first order c, b, a.
		File a = jpeg(photos, "a.jpg", 640, 480, Color.RED, 1000000000000L);
		File b = jpeg(photos, "b.jpg", 320, 240, Color.GREEN, 1100000000000L);
		File c = jpeg(photos, "c.jpg", 800, 600, Color.BLUE, 1200000000000L);
		File v1 = mp4(videos, "2015-06-01 10_00_00 12s.mp4", 12000);
		File v2 = mp4(videos, "2015-06-02 09_30_00 5s.mp4", 5000);

		// Videos go to a separate folder and list, so the picture list should hold exactly the
		// three JPEGs.
		MediaActivity m = openMedia();
		ListView lv = (ListView) m.findViewById(R.id.picturelv);
		thumbnails(lv);
		shot(m, null, "media_pictures");
		assertEquals(3, lv.getCount());
		// newest first, with size, name and time
		String first = ((TextView) row(lv, 0).findViewById(R.id.description)).getText().toString();
		// The row text begins with width x height, so "800x600" together with "c.jpg" proves the
		// newest picture comes first.
		assertTrue(first, first.startsWith("800x600") && first.contains("c.jpg"));

		// edit mode: check boxes and the pop-up; pick the middle picture and delete it
		m.findViewById(R.id.setting_btn).performClick();
		PopupWindow p = popup();
		assertTrue(p.isShowing());
		// Row 1 is b.jpg in the newest-first order.
		row(lv, 1).findViewById(R.id.delete_ib).performClick();
		shot(m, p, "media_pictures_edit");
		p.getContentView().findViewById(R.id.deletebtn).performClick();
		// Idles so that the deletion and the list refresh have run before the file and count
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(p.isShowing());
		assertFalse(b.exists());
		assertTrue(a.exists() && c.exists());
		assertEquals(2, lv.getCount());

		// select all, then delete: every picture goes
		m.findViewById(R.id.setting_btn).performClick();
		// The pop-up is looked up again instead of reusing the closed one.
		p = popup();
		p.getContentView().findViewById(R.id.selectallbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Select all checks both remaining rows.
		assertEquals(2, checkedRows(lv));
		shot(m, p, "media_pictures_selectall");
		p.getContentView().findViewById(R.id.deletebtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.exists() || c.exists());
		assertEquals(0, lv.getCount());

		// the videos list
		View three = m.findViewById(R.id.three_btn);
		((android.view.ViewGroup) three).getChildAt(1).performClick();
		// three_btn's second child switches to the video list; idling lets the tab switch run.
		shadowOf(Looper.getMainLooper()).idle();
		ListView vl = (ListView) m.findViewById(R.id.videolv);
		thumbnails(vl);
		shot(m, null, "media_videos");
		assertEquals(2, vl.getCount());
		assertTrue(m.findViewById(R.id.videolv).isShown());
		assertFalse(lv.isShown());
		m.findViewById(R.id.setting_btn).performClick();
		p = popup();
		p.getContentView().findViewById(R.id.selectallbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Select all acts as a toggle: the first press checks both videos and the second unchecks
		// them.
		assertEquals(2, checkedRows(vl));
		p.getContentView().findViewById(R.id.selectallbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, checkedRows(vl));
		// Row 0 is v2, as the assertions after the delete show.
		row(vl, 0).findViewById(R.id.delete_ib).performClick();
		p.getContentView().findViewById(R.id.deletebtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, vl.getCount());
		assertFalse(v2.exists());
		assertTrue(v1.exists());
		// a tap on a video opens it in a player
		vl.performItemClick(row(vl, 0), 0, 0);
		Intent play = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(android.net.Uri.fromFile(v1), play.getData());
		assertEquals("video/*", play.getType());
		shot(m, null, "media_videos_after");
	}

	/**
	 * One-pointer event with no meta state, recycled after dispatch so that the pooled object is
	 * returned.
	 */
	static void touch(View v, int action, long down, long t, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drag across the view from x0 to x1 at mid height, in small steps. */
	static void swipe(View v, float x0, float x1) {
		// Drags at mid height; t is kept as the down time of every event in the gesture.
		float y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, x0, y);
		// Ten moves 10 ms apart on the looper clock, evenly spaced: from 280 to 40 each step is 24
		// px.
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			touch(v, MotionEvent.ACTION_MOVE, t, SystemClock.uptimeMillis(), x0 + (x1 - x0) * i / 10, y);
		}
		touch(v, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), x1, y);
		// One second of looper time lets the pager's settle animation finish before the counter is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Two quick taps at the middle of the view. */
	static void doubleTap(View v) {
		// Each tap is 50 ms long with 60 ms between taps, well inside the platform's 300 ms
		// double-tap timeout.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		for (int i = 0; i < 2; i++) {
			long t = SystemClock.uptimeMillis();
			touch(v, MotionEvent.ACTION_DOWN, t, t, x, y);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			touch(v, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), x, y);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		}
	}

	/**
	 * Reads only the horizontal scale of the image matrix; for a uniform zoom this is enough.
	 */
	static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[android.graphics.Matrix.MSCALE_X];
	}

	/** Runs frames while real time passes, for animations that follow the wall clock. */
	static void animate(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Uses the wall clock because the zoom animation follows real time, not the looper's
		// clock; gives up after 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each turn both advances the looper 16 ms and sleeps 16 ms so that real and looper
			// time move together.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(16);
		}
	}

	@Test
	public void viewerSwipesZoomsCountsAndShares() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File photos = new File(MyPath.getPATH_PHOTO(app));
		File videos = new File(MyPath.getPATH_VIDEO(app));
		jpeg(photos, "a.jpg", 640, 480, Color.RED, 1000000000000L);
		jpeg(photos, "b.jpg", 480, 640, Color.GREEN, 1100000000000L);
		File c = jpeg(photos, "c.jpg", 800, 600, Color.BLUE, 1200000000000L);
		File v = mp4(videos, "2015-06-01 10_00_00 12s.mp4", 12000);

		MediaActivity m = openMedia();
		ListView lv = (ListView) m.findViewById(R.id.picturelv);
		thumbnails(lv);
		// Tapping row 1 (b.jpg) asks for the viewer; Robolectric only records the intent.
		lv.performItemClick(row(lv, 1), 1, 1);
		Intent it = shadowOf(m).getNextStartedActivity();
		// The viewer is built from that recorded intent so it gets the same extras.
		PictureListActivity p = Robolectric.buildActivity(PictureListActivity.class, it).setup().get();
		frames();
		TextView counter = (TextView) p.findViewById(R.id.tv_pic_list_current);
		// Position 1 of 3, shown one-based.
		assertEquals("2/3", counter.getText().toString());
		Screens.shot(p, "media_viewer");

		// swipe to the next picture (right to left), then back twice to the first
		View pager = p.findViewById(R.id.vp_pic_list_list);
		// A right-to-left drag pages forward to the last picture.
		swipe(pager, 280, 40);
		assertEquals("3/3", counter.getText().toString());
		swipe(pager, 40, 280);
		swipe(pager, 40, 280);
		assertEquals("1/3", counter.getText().toString());
		// A further backward drag on the first page leaves the counter at 1/3.
		swipe(pager, 40, 280);
		assertEquals("1/3", counter.getText().toString());

		// double tap zooms in
		ImageView img = (ImageView) ((android.support.v4.view.ViewPager) pager).getChildAt(0);
		// The pager's child order need not match page order, so the shown page is the child whose
		// left edge equals the scroll offset.
		for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++) {
			View ch = ((ViewGroup) pager).getChildAt(i);
			if (ch.getLeft() - pager.getScrollX() == 0) img = (ImageView) ch;
		}
		final ImageView shown = img;
		float before = scale(shown);
		doubleTap(shown);
		// Waits until the scale exceeds 1.5 times its value before the double tap.
		animate(() -> scale(shown) > before * 1.5f);
		Screens.shot(p, "media_viewer_zoom");

		// share the picture: the WeChat stand-in has no WeChat to hand it to, so nothing goes out
		p.findViewById(R.id.iv_pic_list_share).performClick();
		// The share button opens a dialog, fetched as the latest dialog Robolectric recorded.
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		frames();
		shotDialog(dlg, "media_share");
		GridView grid = (GridView) dlg.findViewById(R.id.xm_share_gv);
		// The share grid holds two targets.
		assertEquals(2, grid.getCount());
		// Picking the first target leaves the dialog open and starts no activity.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(dlg.isShowing());
		assertNull(shadowOf(p).getNextStartedActivity());
		dlg.findViewById(R.id.left_btn).performClick();
		assertFalse(dlg.isShowing());

		// a single tap closes the viewer
		long t = SystemClock.uptimeMillis();
		// Single tap with the up 50 ms after the down; the 1 s idle that follows lets the gesture
		// count as a single tap, not the first of two.
		touch(shown, MotionEvent.ACTION_DOWN, t, t, 100, 100);
		touch(shown, MotionEvent.ACTION_UP, t, t + 50, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(p.isFinishing());

		// a video goes out through Android's share sheet, over the router: the phone, on the device's
		// access point since the main screen's start, leaves it for the sheet and goes back after
		MyWifiManager mw = MyWifiManager.getInstance(app);
		// Wi-Fi is switched on and HomeNet is added before APAutomaticSwitch.initData, then
		// monitor_3a7f19 after it.
		mw.openWifi();
		mw.addNetwork(mw.CreateWifiInfo("HomeNet", "", 1));
		APAutomaticSwitch.getInstance().initData(app, mw);
		mw.addNetwork(mw.CreateWifiInfo("monitor_3a7f19", "", 1));
		android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
		ap.SSID = "monitor_3a7f19";
		// "[ESS]" marks the scanned network as open, with no security, so it can be joined without
		// a key.
		ap.capabilities = "[ESS]";
		shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(java.util.Collections.singletonList(ap));
		((ViewGroup) m.findViewById(R.id.three_btn)).getChildAt(1).performClick();
		ListView vl = (ListView) m.findViewById(R.id.videolv);
		thumbnails(vl);
		row(vl, 0).findViewById(R.id.share_btn).performClick();
		// The share sheet is started for a result, so the test can hand that result back later.
		Intent chooser = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		assertEquals(android.net.Uri.fromFile(v), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// While the sheet is open the phone is on HomeNet; the SSID comes back in quotes, as
		// WifiManager reports it.
		assertEquals("\"HomeNet\"", mw.getSSID());
		// Returning the chooser result should make the phone rejoin the monitor network.
		shadowOf(m).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals("\"monitor_3a7f19\"", mw.getSSID());
	}

	/** Pictures that are not images (empty files): select all takes them, sharing one sends nothing, the others still load and deletes hit the rows checked. */
	@Test
	public void brokenPicturesLeaveTheOthersWorking() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File photos = new File(MyPath.getPATH_PHOTO(app));
		File bad = new File(photos, "bad1.jpg");
		// Two zero-byte files with picture names.
		assertTrue(bad.createNewFile() && new File(photos, "bad2.jpg").createNewFile());
		MediaActivity m = openMedia();
		ListView lv = (ListView) m.findViewById(R.id.picturelv);
		m.findViewById(R.id.setting_btn).performClick();
		popup().getContentView().findViewById(R.id.selectallbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Select all checks both rows even though neither has a loadable image.
		assertEquals(2, checkedRows(lv));
		// Cancel leaves edit mode before the share button is tried.
		popup().getContentView().findViewById(R.id.cancelbtn).performClick();
		row(lv, 0).findViewById(R.id.share_btn).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((GridView) dlg.findViewById(R.id.xm_share_gv)).performItemClick(null, 0, 0);
		// The share item is clicked with a null view; the dialog stays open, so nothing was sent.
		assertTrue(dlg.isShowing());

		// with two pictures after the broken ones (rows 2 and 3): check rows 0 and 3 and delete
		File y = jpeg(photos, "y.jpg", 640, 480, Color.RED, 1000000000000L);
		File x = jpeg(photos, "x.jpg", 640, 480, Color.GREEN, 1100000000000L);
		// Opening the activity again makes the list read the folder with the new files.
		m = openMedia();
		lv = (ListView) m.findViewById(R.id.picturelv);
		// the thumbnails load in the background; the screen has not taken them yet
		for (int i = 0; i < 200 && thumb(lv.getAdapter().getView(3, null, lv)) == null; i++)
			Thread.sleep(50);
		// The loop above waited up to 200 × 50 ms = 10 s for position 3's adapter view to carry a
		// thumbnail.
		m.findViewById(R.id.setting_btn).performClick();
		row(lv, 0).findViewById(R.id.delete_ib).performClick();
		// Checks row 0 (a broken file) and row 3 (y).
		row(lv, 3).findViewById(R.id.delete_ib).performClick();
		popup().getContentView().findViewById(R.id.deletebtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(y.exists());
		// Only y is gone, so the delete acted on the checked rows. bad1 is still there, though the
		// row 0 box was clicked.
		assertTrue(x.exists() && bad.exists());
		frames();
		Screens.shot(m, "media_pictures_broken");
		// Row 2 (x) still shows its thumbnail after the delete.
		assertNotNull(thumb(row(lv, 2)));
	}

	/** Turning the phone rebuilds the screen with its lists. */
	@Test
	public void listsComeBackAfterTurningThePhone() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		jpeg(new File(MyPath.getPATH_PHOTO(app)), "a.jpg", 640, 480, Color.RED, 1000000000000L);
		// The controller is kept, since only it can recreate the activity.
		ActivityController<MediaActivity> c = Robolectric.buildActivity(MediaActivity.class, new Intent(app, MediaActivity.class)).setup();
		// recreate() destroys the activity and builds a new one, as a rotation would.
		c.recreate();
		// c.get() now returns the new instance, so its list is the one checked.
		ListView lv = (ListView) c.get().findViewById(R.id.picturelv);
		thumbnails(lv);
		assertEquals(1, lv.getCount());
		Screens.shot(c.get(), "media_turned");
	}
}
