/*
 * Drives the remote playback screen under Robolectric against the simulated camera, checking day
 * and record-type search, playback controls, snapshots, clips and downloads. Each test gets its
 * screen from build or open, which logs in, sets up the activity, records its controller in OPENED
 * for the @After step and waits for the wait dialog to close. Static helpers then act as a user
 * would (tapping rows, ticking check boxes, dragging the seek bar, swiping the picture) and read
 * results back from the list adapter, row views, toasts and files under MyPath's photo and video
 * folders. streamTime asks NetSdk for the frame time on data handle 0, so playback position is
 * checked against the device and not only against the seek bar.
 */
package com.mobile.xmfamily;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobile.xmfamily.utils.MyPath;
import com.xm.GlobalData;
import com.xm.NetSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import static com.mobile.xmfamily.MonitorTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote playback and download of the simulated camera's recordings. Channel 0 of
 * the camera holds today 08:00:00 (regular, 300 s), 09:15:30 (motion, 45 s), 13:02:10 (alarm,
 * 60 s) and yesterday 07:30:00 (regular, 300 s), 18:45:00 (manual, 90 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

	/** The phone's storage card is there. */
	@Before
	public void mountStorage() {
		// Set before every test, so snapshots, clips and downloads written to external storage
		// find the card mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void closeAll() {
		// Pairs with OPENED.add in build, so each screen a test built is handed back afterwards; a
		// test that destroys a controller itself removes it from OPENED first.
		closeOpened();
	}

	/** Logs in to the camera and opens the screen as XMFamilyActivity's btn2_1 does. */
	static ActivityController<RemotePlayBackActivity> build() throws Exception {
		// The screen searches as soon as it is set up (the tests read rows right after open), so
		// the login has to come before setup.
		loginCamera(0);
		ActivityController<RemotePlayBackActivity> c = Robolectric.buildActivity(RemotePlayBackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RemotePlayBackActivity.class));
		// Added before setup, so a screen whose setup or first wait fails is still in OPENED for
		// the @After step.
		OPENED.add(c);
		c.setup();
		final RemotePlayBackActivity a = c.get();
		// The first search runs behind the wait dialog; the screen is ready when the dialog has
		// gone, with 30000 ms allowed.
		until(() -> !a.isWaitDlgShowing(), 30000);
		return c;
	}

	static RemotePlayBackActivity open() throws Exception {
		return build().get();
	}

	static ListView list(RemotePlayBackActivity a) {
		return a.findViewById(R.id.filelist);
	}

	/** Start times of the listed recordings, top down. */
	static String rows(RemotePlayBackActivity a) {
		// Only Bundle items count, so the header row and any other non-Bundle item are skipped; an
		// empty list gives "", and today's list gives "13.02.10 09.15.30 08.00.00", newest first.
		ListView l = list(a);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof Bundle) {
				sb.append(sb.length() > 0 ? " " : "").append(((Bundle) o).getString("filename"));
			}
		}
		return sb.toString();
	}

	/** The row view of recording pos (the list has a header row first). */
	static View row(RemotePlayBackActivity a, int pos) {
		idle();
		ListView l = list(a);
		// getChildAt counts visible children only, so the header is added and the first visible
		// position taken off: pos 1 with nothing scrolled is child 2. A row scrolled off screen
		// gives null.
		return l.getChildAt(pos + 1 - l.getFirstVisiblePosition());
	}

	static void tapRow(RemotePlayBackActivity a, int pos) {
		ListView l = list(a);
		// Position and id both count the header, matching the index used in row.
		l.performItemClick(row(a, pos), pos + 1, pos + 1);
	}

	static void select(RemotePlayBackActivity a, int pos) {
		((CheckBox) row(a, pos).findViewById(R.id.sel_cb)).performClick();
	}

	static String text(View v, int id) {
		// A null row, as row returns for one off screen, reads as "" instead of failing.
		if (v == null)
			return "";
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void chooseType(RemotePlayBackActivity a, int type) {
		a.findViewById(R.id.videotyperl).performClick();
		// The click on the type field opens a popup; the latest popup window of the application is
		// that menu.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		ListView types = p.getContentView().findViewById(R.id.videotype_list);
		idle();
		// type is both the list position and the child index; the tests use 0 for all types and 2
		// for motion detection.
		types.performItemClick(types.getChildAt(type), type, type);
		// Picking a type closes the menu but does not search; search has to be tapped afterwards.
		assertFalse(p.isShowing());
	}

	static void search(final RemotePlayBackActivity a) throws Exception {
		a.findViewById(R.id.search).performClick();
		until(() -> !a.isWaitDlgShowing(), 30000);
	}

	static boolean wndShowing(RemotePlayBackActivity a) {
		return a.findViewById(R.id.wnd).getVisibility() == View.VISIBLE;
	}

	/** Time of the frame the device sends to the playback window now (ms), or -1. */
	static long streamTime() {
		NetSdk sdk = NetSdk.getInstance();
		// Handle 0 is the one the playback stream uses; after close the handle reads 0, as the
		// close test checks.
		return sdk.GetStreamTime(sdk.GetDataHandle(0));
	}

	static long today(int h, int m, int s) {
		// Today in the local zone with the given clock time and zero milliseconds, for comparing
		// with stream times: today(9, 15, 30) + 34000 is 09:16:04 today.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, s);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Opens recording pos with a tap and waits until its first frames are shown. */
	static void play(final RemotePlayBackActivity a, int pos) throws Exception {
		tapRow(a, pos);
		final SeekBar seek = a.findViewById(R.id.seekbar);
		// The window is shown at once, the seek bar max is set from the recording length, and
		// progress above 0 means frames have arrived.
		until(() -> wndShowing(a) && seek.getMax() > 0 && seek.getProgress() > 0, 30000);
	}

	@Test
	public void searchesTheChosenDayByRecordType() throws Exception {
		final RemotePlayBackActivity a = open();
		Calendar now = Calendar.getInstance();
		assertEquals(String.format("%04d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH)), StartTest.text(a, R.id.timetv));
		// Results are newest first; 13.02.10 is on top and is the alarm recording.
		assertEquals("13.02.10 09.15.30 08.00.00", rows(a));
		assertEquals(a.getString(R.string.record_alarm), text(row(a, 0), R.id.filetype));
		shot(a, "video_pb_today");

		// motion detect only
		chooseType(a, 2);
		assertEquals(a.getString(R.string.record_detect), StartTest.text(a, R.id.videotypetv));
		search(a);
		assertEquals("09.15.30", rows(a));

		// yesterday, through the calendar: nothing of that type
		a.findViewById(R.id.timerl).performClick();
		// The tap on the date field opens a date dialog, picked up as the latest dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		Calendar y = Calendar.getInstance();
		y.add(Calendar.DAY_OF_MONTH, -1);
		((DatePicker) d.findViewById(R.id.datepicker)).updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH),
				y.get(Calendar.DAY_OF_MONTH));
		shotDialog("video_pb_calendar");
		// Confirming the date runs a search on its own, with the motion type still chosen, hence
		// the wait without a search tap.
		d.findViewById(R.id.right_btn).performClick();
		assertFalse(d.isShowing());
		until(() -> !a.isWaitDlgShowing(), 30000);
		assertEquals(String.format("%04d-%02d-%02d", y.get(Calendar.YEAR), y.get(Calendar.MONTH) + 1,
				y.get(Calendar.DAY_OF_MONTH)), StartTest.text(a, R.id.timetv));
		// Yesterday holds no motion recordings, so the list is empty and the search failure toast
		// shows.
		assertEquals("", rows(a));
		assertEquals(a.getString(R.string.search_f), toast());

		// all types of yesterday
		chooseType(a, 0);
		search(a);
		assertEquals("18.45.00 07.30.00", rows(a));
		assertEquals(a.getString(R.string.record_manual), text(row(a, 0), R.id.filetype));
		shot(a, "video_pb_yesterday");
	}

	@Test
	public void playsPausesSeeksGoesFullScreenAndCloses() throws Exception {
		ActivityController<RemotePlayBackActivity> c = build();
		final RemotePlayBackActivity a = c.get();
		// Row 1 is 09.15.30, 45 s long.
		play(a, 1); // 09.15.30, 45 s
		assertEquals("09.15.30-09.16.15", StartTest.text(a, R.id.filename));
		assertEquals(a.getString(R.string.open_video_s), toast());
		final SeekBar seek = a.findViewById(R.id.seekbar);
		// The bar counts seconds, so a 45 s recording gives max 45.
		assertEquals(45, seek.getMax());
		long t = streamTime();
		assertTrue(t >= today(9, 15, 30) && t < today(9, 16, 15));
		// The list's download and play buttons are hidden while a recording plays.
		assertEquals(View.GONE, a.findViewById(R.id.bottomtr).getVisibility());
		shot(a, "video_pb_playing");

		// pause: the picture stands still, the play button shows
		a.findViewById(R.id.pausectrl).performClick();
		until(() -> a.findViewById(R.id.playctrl).getVisibility() == View.VISIBLE, 5000);
		// Two samples 400 ms apart, taken after a short settle, must match: the device sends no
		// newer frame while paused.
		Thread.sleep(300);
		final long paused = streamTime();
		Thread.sleep(400);
		assertEquals(paused, streamTime());
		shot(a, "video_pb_paused");
		a.findViewById(R.id.playctrl).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.playctrl).getVisibility());
		until(() -> streamTime() > paused, 5000);

		// a tap on the picture brings the bars back; a drag on the bar seeks
		seekTo(a, 0.8f);
		// A drag to 0.8 of 45 s aims at 36 s; 34 s leaves room for where the thumb lands, and the
		// end bound keeps it inside the recording.
		until(() -> streamTime() >= today(9, 15, 30) + 34000 && seek.getProgress() >= 34, 10000);
		assertTrue(streamTime() < today(9, 16, 15));

		// full screen and back
		a.findViewById(R.id.full_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		// Requesting landscape does not rotate the Robolectric screen, so the qualifiers and a
		// configuration change play the rotation.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(new Configuration(a.getResources().getConfiguration()));
		assertEquals(View.GONE, a.findViewById(R.id.title).getVisibility());
		shot(a, "video_pb_full");
		a.findViewById(R.id.full_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange(new Configuration(a.getResources().getConfiguration()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.title).getVisibility());

		// close: the stream ends, the list and its buttons are back
		a.findViewById(R.id.close_btn).performClick();
		assertFalse(wndShowing(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottomtr).getVisibility());
		// Closing releases the stream, leaving data handle 0 at 0.
		assertEquals(0, NetSdk.getInstance().GetDataHandle(0));
		shot(a, "video_pb_closed");
	}

	/** Shows the bars with a tap on the picture if they are hidden, then drags the bar to fraction. */
	static void seekTo(final RemotePlayBackActivity a, float fraction) throws Exception {
		// The bars hide while playing, so a tap on the picture is needed before the seek bar can
		// take a drag.
		final View bar = a.findViewById(R.id.bottom_rl);
		if (bar.getVisibility() != View.VISIBLE) {
			View vv = a.findViewById(R.id.playback_vv);
			long t = SystemClock.uptimeMillis();
			touch(a, vv, MotionEvent.ACTION_DOWN, 40, 40, t, t);
			touch(a, vv, MotionEvent.ACTION_UP, 40, 40, t, t + 40);
			until(() -> bar.getVisibility() == View.VISIBLE, 5000);
		}
		idle();
		SeekBar seek = a.findViewById(R.id.seekbar);
		float y = seek.getHeight() / 2f;
		// The drag starts 2 px inside the track's left edge and ends at fraction of the track:
		// width 500 with 16 px padding each side and 0.8 gives x = 16 + 468 × 0.8 = 390.4.
		float x0 = seek.getPaddingLeft() + 2;
		float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * fraction;
		long t = SystemClock.uptimeMillis();
		// Down, two moves and up, 30 ms apart, so the bar sees a drag and not a single tap.
		touch(a, seek, MotionEvent.ACTION_DOWN, x0, y, t, t);
		touch(a, seek, MotionEvent.ACTION_MOVE, (x0 + x) / 2, y, t, t + 30);
		touch(a, seek, MotionEvent.ACTION_MOVE, x, y, t, t + 60);
		touch(a, seek, MotionEvent.ACTION_UP, x, y, t, t + 90);
	}

	static void swipe(RemotePlayBackActivity a, float dx) {
		View vv = a.findViewById(R.id.playback_vv);
		// Centred on the picture; dx below 0 swipes left. Width 720 and dx -150 run from x 435 to
		// 285.
		float x0 = vv.getWidth() / 2f - dx / 2, y = vv.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(a, vv, MotionEvent.ACTION_DOWN, x0, y, t, t);
		touch(a, vv, MotionEvent.ACTION_MOVE, x0 + dx / 2, y, t, t + 30);
		touch(a, vv, MotionEvent.ACTION_UP, x0 + dx, y, t, t + 60);
	}

	@Test
	public void playButtonPlaysTheSelectionSwipesChangeFileAndTheNextSelectedFollows() throws Exception {
		final RemotePlayBackActivity a = open();
		// Rows 0 and 2 are 13.02.10 and 08.00.00; the play button starts with the top selected
		// one.
		select(a, 0);
		select(a, 2);
		a.findViewById(R.id.playback).performClick();
		final TextView name = a.findViewById(R.id.filename);
		assertEquals("13.02.10-13.03.10", name.getText().toString());
		until(() -> streamTime() >= today(13, 2, 10), 30000);

		// a swipe to the left plays the next file of the list, to the right the one before
		swipe(a, -150);
		// The left swipe moves to the next list row, 09.15.30, though it is not selected.
		until(() -> streamTime() >= today(9, 15, 30) && streamTime() < today(9, 16, 15), 30000);
		assertEquals("09.15.30-09.16.15", name.getText().toString());
		swipe(a, 150);
		until(() -> streamTime() >= today(13, 2, 10), 30000);
		assertEquals("13.02.10-13.03.10", name.getText().toString());

		// at its end the next selected file plays
		until(() -> ((SeekBar) a.findViewById(R.id.seekbar)).getMax() == 60 && ((SeekBar) a.findViewById(R.id.seekbar)).getProgress() > 0, 30000);
		// 0.97 of 60 s is about 58 s, so the file ends soon; the next selected file, 08.00.00,
		// follows, skipping the unselected 09.15.30.
		seekTo(a, 0.97f);
		until(() -> "08.00.00-08.05.00".equals(name.getText().toString()), 30000);
		until(() -> streamTime() >= today(8, 0, 0) && streamTime() < today(8, 5, 0), 30000);
		assertTrue(wndShowing(a));
	}

	@Test
	public void aDroppedConnectionFailsToOpenAndToDownload() throws Exception {
		final RemotePlayBackActivity a = open();
		// Logging the device out on the SDK side drops the connection the screen is still using.
		NetSdk.getInstance().onDevLogout(GlobalData.mLoginId);
		tapRow(a, 0);
		until(() -> a.getString(R.string.open_video_f).equals(toast()), 30000);
		assertFalse(wndShowing(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottomtr).getVisibility());

		select(a, 0);
		a.findViewById(R.id.download).performClick();
		until(() -> a.getString(R.string.download_error_1).equals(toast()), 30000);
		// The failed download leaves no partial .h264 file behind.
		assertEquals(0, new File(MyPath.getPATH_VIDEO(a)).listFiles((d, n) -> n.endsWith(".h264")).length);
		// nothing runs: another download may start at once
		a.findViewById(R.id.download).performClick();
		// download_error_3 is the toast for a download already running, so its absence means the
		// failed one left nothing in progress.
		assertNotEquals(a.getString(R.string.download_error_3), toast());
	}

	@Test
	public void volumeKeysGoOnToTheSystemAndBackCloses() throws Exception {
		final RemotePlayBackActivity a = open();
		// false means the screen does not consume the volume key, leaving it to the system.
		assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until(() -> a.isFinishing(), 10000);
	}

	@Test
	public void anOldScreenClosingLateLeavesTheNewOneItsResults() throws Exception {
		ActivityController<RemotePlayBackActivity> old = build();
		final RemotePlayBackActivity a = open();
		// The old screen closes after the new one has started; the new screen's search must still
		// fill its list.
		old.pause().stop().destroy();
		OPENED.remove(old);
		search(a);
		assertEquals("13.02.10 09.15.30 08.00.00", rows(a));
	}

	@Test
	public void snapshotAndClipOfThePlayback() throws Exception {
		final RemotePlayBackActivity a = open();
		play(a, 0);
		a.findViewById(R.id.capture_btn).performClick();
		File[] pics = new File(MyPath.getPATH_PHOTO(a)).listFiles((d, n) -> n.endsWith(".jpg"));
		// Exactly one .jpg after one capture; decoding bounds only is enough to show the file is a
		// readable image.
		assertEquals(1, pics.length);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pics[0].getPath(), o);
		assertTrue(o.outWidth > 0);
		assertEquals(a.getString(R.string.capture_success), toast());
		View share = a.findViewById(R.id.share_rl);
		assertEquals(View.VISIBLE, share.getVisibility());
		shot(a, "video_pb_snapshot");
		share.performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals("image/*", view.getType());
		assertEquals(pics[0].getAbsolutePath(), view.getData().getPath());

		File dir = new File(MyPath.getPATH_VIDEO(a));
		View cut = a.findViewById(R.id.cut_btn);
		cut.performClick();
		run(500);
		cut.performClick();
		// A clip stopped after 500 ms is refused with the too-short toast and no .mp4 is kept.
		assertEquals(a.getString(R.string.record_time_alarm), toast());
		assertEquals(0, dir.listFiles((d, n) -> n.endsWith(".mp4")).length);

		cut.performClick();
		// A clip of about 3.6 s is kept; the toast ends with its saved path and the file holds
		// more than 1000 bytes.
		run(3600);
		shot(a, "video_pb_clip");
		cut.performClick();
		File[] clips = dir.listFiles((d, n) -> n.endsWith(".mp4"));
		assertEquals(1, clips.length);
		assertTrue(clips[0].length() > 1000);
		assertTrue(toast(), toast().endsWith(clips[0].getPath()));
	}

	@Test
	public void aClipOfAChosenLengthStopsAtItsEnd() throws Exception {
		final RemotePlayBackActivity a = open();
		play(a, 0);
		// a long press on the cut button brings the clip lengths out: 15 s
		a.findViewById(R.id.cut_btn).performLongClick();
		ViewGroup lengths = a.findViewById(R.id.composer_buttons_wrapper);
		assertEquals(View.VISIBLE, lengths.getChildAt(0).getVisibility());
		shot(a, "video_pb_clip_lengths");
		// The first child is the 15 s length; the recording then stops without another tap.
		lengths.getChildAt(0).performClick();
		run(8000);
		shot(a, "video_pb_clip_15s");
		final File dir = new File(MyPath.getPATH_VIDEO(a));
		// The name ends in the length in seconds; 15 or 16 is accepted for timing slack.
		until(() -> dir.listFiles((d, n) -> n.matches(".* 1[56]s\\.mp4")).length == 1, 15000);
		assertTrue(toast(), toast().startsWith(a.getString(R.string.record_s)));
	}

	@Test
	public void closingWhileAClipRecordsAsksFirst() throws Exception {
		final RemotePlayBackActivity a = open();
		play(a, 0);
		a.findViewById(R.id.cut_btn).performClick();
		// A clip is still recording when close is tapped, so the screen asks before closing.
		run(1500);
		a.findViewById(R.id.close_btn).performClick();
		android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(a.getString(R.string.cut_video), shadowOf(ask).getMessage().toString());
		shotDialog("video_pb_close_ask");
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(ask.isShowing());
		// Confirming closes playback and drops the clip unsaved: no .mp4 in the folder.
		assertEquals(View.GONE, a.findViewById(R.id.wnd).getVisibility());
		// the list and its download / play buttons are back
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottomtr).getVisibility());
		assertEquals(0, new File(MyPath.getPATH_VIDEO(a)).listFiles((d, n) -> n.endsWith(".mp4")).length);
		shot(a, "video_pb_closed_recording");
	}

	@Test
	public void downloadsTheSelectionWithProgressPauseResumeAndMp4() throws Exception {
		final RemotePlayBackActivity a = open();
		// Selected out of order: 08.00.00 (row 2) first, 09.15.30 (row 1) second.
		select(a, 2); // 08.00.00, 300 s
		select(a, 1); // 09.15.30, 45 s
		a.findViewById(R.id.download).performClick();
		// a second tap before the first download has its handle starts no other
		a.findViewById(R.id.download).performClick();
		// While the first download is starting, a second tap only shows the already-running toast.
		assertEquals(a.getString(R.string.download_error_3), toast());
		// the first selected (top down) downloads first
		until(() -> row(a, 1).findViewById(R.id.transf_pb).getVisibility() == View.VISIBLE, 30000);
		// The row's download button pauses that download; the bar button is then still refused.
		row(a, 1).findViewById(R.id.download_btn).performClick();
		a.findViewById(R.id.download).performClick();
		assertEquals(a.getString(R.string.download_error_3), toast());
		shot(a, "video_pb_download_paused");
		assertTrue(text(row(a, 1), R.id.display_tv), text(row(a, 1), R.id.display_tv).startsWith(a.getString(R.string.pause)));
		File dir = new File(MyPath.getPATH_VIDEO(a));
		File[] parts = dir.listFiles((d, n) -> n.endsWith(".h264"));
		assertEquals(1, parts.length);
		// A paused download's .h264 part must not grow over 600 ms.
		Thread.sleep(300);
		long len = parts[0].length();
		Thread.sleep(600);
		assertEquals(len, parts[0].length());

		// The same button resumes; each finished part is converted to .mp4 and the .h264 removed
		// before the next starts.
		row(a, 1).findViewById(R.id.download_btn).performClick();
		// each finished download is converted to .mp4, then the next selected one starts
		until(() -> text(row(a, 1), R.id.display_tv).endsWith(".mp4"), 30000);
		until(() -> text(row(a, 2), R.id.display_tv).endsWith(".mp4"), 60000);
		assertTrue(text(row(a, 2), R.id.display_tv).startsWith(a.getString(R.string.download_completed)));
		shot(a, "video_pb_downloaded");
		File[] mp4 = dir.listFiles((d, n) -> n.endsWith(".mp4"));
		assertEquals(2, mp4.length);
		assertEquals(0, dir.listFiles((d, n) -> n.endsWith(".h264")).length);
		// Saved names are the date, start time with underscores and the length in seconds, such as
		// "2024-05-01 09_15_30 45s.mp4" for a recording on that date.
		File f = new File(dir, String.format("%1$tY-%1$tm-%1$td 09_15_30 45s.mp4", today(9, 15, 30)));
		assertTrue(f.getName(), f.isFile());
		byte[] head = new byte[8];
		try (FileInputStream in = new FileInputStream(f)) {
			assertEquals(8, in.read(head));
		}
		// An MP4 file opens with a box whose type, in bytes 4 to 7, is "ftyp".
		assertEquals("ftyp", new String(head, 4, 4, "ISO-8859-1"));
		assertTrue(text(row(a, 1), R.id.display_tv).endsWith(f.getName()));
	}
}
