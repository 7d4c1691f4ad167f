/*
 * Stand-in for the device maker's SDK class com.xm.video.MyVideoView (the decoder/player behind a
 * video window: it pulls the stream that com.xm.NetSdk delivers to a window, decodes it into the
 * window's MyGLRenderer or a SurfaceView, captures pictures and records local video files). The
 * maker's SDK cannot be had, and a device's video is not rebuilt: this stand-in makes a plain
 * frame (MyGLRenderer.paintFrame: a solid colour with the channel and the time) about ten times a
 * second for the stream that NetSdk reports for its window, and otherwise behaves as the callers
 * expect:
 *  - play states given to OnPlayStateListener.onPlayState(pos, state, width, height):
 *    8 a frame is shown (sent for the first frame after initData, and again when the frame size
 *    changes, with the frame size),
 *    2 playing again after onPlay, 3 paused by onPause, 0 the stream ended (a playback reached
 *    its end, a local file ran out, or a stream that was playing was closed);
 *  - mplaystatus: 0 stopped, 1 opened and waiting for the first frame, 2 playing, 3 paused;
 *  - OnPlayBackPosListener.onPlayBackPos(seconds since local midnight of the frame shown);
 *  - record state (getRecordState): 0 no folder yet, 1 ready (initRecord), 3 recording,
 *    5 a recording was stopped;
 *  - OnCapture writes the frame shown as a real JPEG file (Bitmap.compress);
 *  - a local recording is a real file "yyyy-MM-dd HH_mm_ss Ns.mp4" (N the seconds recorded)
 *    that grows with the time recorded. Its content is this stand-in's own plain format, read
 *    back by initData(File): "XMVR", int version 1, int width, int height, long start time (ms);
 *    then per frame long offset (ms since the start), int length, that many bytes of JPEG;
 *    closed by long -1 and long duration (ms).
 * Stream data comes from NetSdk (the stand-in device) through GetDataHandle(window),
 * GetStreamChannel(handle), GetStreamType(handle) (written on the frame: main, extra stream or
 * playback), GetStreamResolution(handle) (a live frame has the size of the resolution the device
 * sends that stream in), GetStreamTime(handle) and IsStreamEnd(handle).
 */
package com.xm.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.xm.NetSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyVideoView {
	public interface OnPlayStateListener {
		void onPlayState(int pos, int playstate, int width, int height);
	}

	public interface OnPlayBackPosListener {
		void onPlayBackPos(int pos);
	}

	/** Size of the plain frame (playback, or a resolution not in RESOLUTION_SIZE). */
	private static final int FRAME_WIDTH = 640;
	private static final int FRAME_HEIGHT = 360;
	/**
	 * Frame size {width, height} by the device's resolution index: D1, HD1, BCIF, CIF, QCIF, VGA,
	 * QVGA, SVCD, QQVGA, ND1, 960H, 720P, 960P, UXGA, 1080P.
	 */
	private static final int[][] RESOLUTION_SIZE = { { 704, 576 }, { 704, 288 }, { 352, 576 },
			{ 352, 288 }, { 176, 144 }, { 640, 480 }, { 320, 240 }, { 480, 480 }, { 160, 128 },
			{ 240, 192 }, { 928, 576 }, { 1280, 720 }, { 1280, 960 }, { 1600, 1200 }, { 1920, 1080 } };
	/** Time between two frames (ms). */
	private static final int FRAME_INTERVAL = 100;
	private static final int RECORD_VERSION = 1;
	private static final int RECORD_MAGIC = 0x584D5652; // "XMVR"

	/** 0 stopped, 1 opened and waiting for the first frame, 2 playing, 3 paused */
	public volatile int mplaystatus = 0;

	private final int mPos;
	private final int mSysVersion;
	private final MyGLRenderer mRenderer;
	private SurfaceView mSurfaceView;
	private OnPlayStateListener mPlayStateLs;
	private OnPlayBackPosListener mPlayBackPosLs;
	/** Callbacks are delivered on the main thread, as the callers touch their views in them. */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/** Raised by every initData and onStop; a render thread runs while its session is current. */
	private int mSession = 0;
	private volatile boolean mbPaused = false;
	private volatile int mDownLoadState = 0;

	private boolean mbSaveFirstFrame = false;
	private String mFirstFramePath;

	/** Size of the frame shown last. */
	private volatile int mFrameWidth = FRAME_WIDTH, mFrameHeight = FRAME_HEIGHT;

	private final Object mRecordLock = new Object();
	private String mRecordDir;
	private int mRecordState = 0;
	private File mRecordFile;
	private DataOutputStream mRecordOut;
	private long mRecordStart;
	private String mRecordName;

	/**
	 * @param pos        the window (decoder) index whose stream is shown
	 * @param sysVersion below 16 the frames go to the renderer's view; from 16 on to the
	 *                   SurfaceView given by setSurfaceView (the hardware-decoding path)
	 */
	public MyVideoView(Context context, int pos, int sysVersion, MyGLRenderer renderer) {
		mPos = pos;
		mSysVersion = sysVersion;
		mRenderer = renderer;
	}

	/**
	 * The SurfaceView of the hardware-decoding path (used when sysVersion is 16 or more). A
	 * MyGLSurfaceView given here is attached to this player's renderer.
	 */
	public void setSurfaceView(View view) {
		if (view instanceof SurfaceView) {
			mSurfaceView = (SurfaceView) view;
		} else if (view instanceof MyGLSurfaceView && mRenderer != null) {
			mRenderer.attachView((MyGLSurfaceView) view);
		}
	}

	public void setOnPlayStateListener(OnPlayStateListener ls) {
		mPlayStateLs = ls;
	}

	public void setOnPlayBackPosListener(OnPlayBackPosListener ls) {
		mPlayBackPosLs = ls;
	}

	/** Starts showing the stream that NetSdk delivers to this player's window. */
	public void initData() {
		final int session = startSession();
		new Thread(new Runnable() {
			@Override
			public void run() {
				playStream(session);
			}
		}, "MyVideoView-" + mPos).start();
	}

	/** Starts playing a local recording made by this class (see the header). */
	public void initData(final File file) {
		final int session = startSession();
		new Thread(new Runnable() {
			@Override
			public void run() {
				playFile(session, file);
			}
		}, "MyVideoView-file-" + mPos).start();
	}

	private synchronized int startSession() {
		mSession++;
		mbPaused = false;
		mDownLoadState = 0;
		mplaystatus = 1;
		return mSession;
	}

	private synchronized int currentSession() {
		return mSession;
	}

	private synchronized boolean isCurrent(int session) {
		return session == mSession;
	}

	/**
	 * The data state of the stream: 2 means all of its data is there (a local file, or a
	 * playback whose download finished). A local file plays once this is 2.
	 */
	public void setPlayBackDownLoadState(int state) {
		mDownLoadState = state;
	}

	/** 继续播放 (state 2 is reported while a stream is open) */
	public void onPlay() {
		mbPaused = false;
		if (mplaystatus == 3) {
			mplaystatus = 2;
		}
		if (mplaystatus != 0) {
			notifyState(currentSession(), 2, FRAME_WIDTH, FRAME_HEIGHT);
		}
	}

	/** 暂停：画面停在当前帧 (state 3 is reported while a stream is open) */
	public void onPause() {
		mbPaused = true;
		if (mplaystatus == 2) {
			mplaystatus = 3;
		}
		if (mplaystatus != 0) {
			notifyState(currentSession(), 3, FRAME_WIDTH, FRAME_HEIGHT);
		}
	}

	/** Stops showing; the last frame stays in the window until onClear. */
	public synchronized void onStop() {
		mSession++;
		mbPaused = false;
		mplaystatus = 0;
	}

	/** Stops and empties the window. */
	public void onClear() {
		onStop();
		if (mRenderer != null) {
			mRenderer.clear();
		}
	}

	/**
	 * Toggles between stretching the picture over the window and keeping its ratio.
	 * @return true when stretching is now on
	 */
	public boolean onVideoFull() {
		if (mRenderer == null) {
			return false;
		}
		boolean bStretch = !mRenderer.isStretch();
		mRenderer.setStretch(bStretch);
		return bStretch;
	}

	/**
	 * With bSave, the first frame shown is also written to path as a JPEG file.
	 */
	public void isSaveFirstFrame(boolean bSave, String path) {
		mbSaveFirstFrame = bSave;
		mFirstFramePath = path;
	}

	// ------------------------------------------------------------------ playing

	private void playStream(int session) {
		NetSdk sdk = NetSdk.getInstance();
		Bitmap back = null;
		boolean bShown = false;
		int lastChannel = 0;
		String label = null;
		int width = FRAME_WIDTH, height = FRAME_HEIGHT;
		int shownWidth = 0, shownHeight = 0;
		while (isCurrent(session)) {
			long frameTime = -1;
			boolean bEnd = false;
			if (!mbPaused) {
				long handle = sdk.GetDataHandle(mPos);
				int channel = handle != 0 ? sdk.GetStreamChannel(handle) : -1;
				if (channel >= 0) {
					frameTime = sdk.GetStreamTime(handle);
					bEnd = sdk.IsStreamEnd(handle);
					lastChannel = channel;
					int type = sdk.GetStreamType(handle);
					label = type == 0 ? "Main stream" : type == 1 ? "Extra stream" : "Playback";
					int res = sdk.GetStreamResolution(handle);
					if (res >= 0 && res < RESOLUTION_SIZE.length) {
						width = RESOLUTION_SIZE[res][0];
						height = RESOLUTION_SIZE[res][1];
					} else {
						width = FRAME_WIDTH;
						height = FRAME_HEIGHT;
					}
				} else if (bShown) {
					// The stream that was playing has been closed.
					bEnd = true;
				}
			}
			if (frameTime >= 0) {
				if (back != null && !back.isRecycled()
						&& (back.getWidth() != width || back.getHeight() != height)) {
					back.recycle();
				}
				if (back == null || back.isRecycled()) {
					back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
				MyGLRenderer.paintFrame(new Canvas(back), width, height, lastChannel, frameTime, label);
				back = showFrame(session, back, frameTime, !bShown);
				if (!isCurrent(session)) {
					break;
				}
				if (bShown && (width != shownWidth || height != shownHeight)) {
					// the device now sends another picture size
					notifyState(session, 8, width, height);
				}
				shownWidth = width;
				shownHeight = height;
				bShown = true;
			}
			if (bShown) {
				recordFrame();
			}
			if (bEnd) {
				endSession(session);
				break;
			}
			sleep(FRAME_INTERVAL);
		}
	}

	private void playFile(int session, File file) {
		DataInputStream in = null;
		try {
			// The data is all there only when the caller says so.
			while (isCurrent(session) && mDownLoadState != 2) {
				sleep(FRAME_INTERVAL);
			}
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			if (in.readInt() != RECORD_MAGIC) {
				throw new IOException("not a recording: " + file);
			}
			in.readInt(); // version
			in.readInt(); // width
			in.readInt(); // height
			long start = in.readLong();
			long played = 0; // ms of the file shown so far
			boolean bShown = false;
			while (isCurrent(session)) {
				long offset = in.readLong();
				if (offset < 0) {
					break;
				}
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				// Wait (paused time not counted) until the frame is due.
				while (isCurrent(session) && (mbPaused || played < offset)) {
					sleep(FRAME_INTERVAL);
					if (!mbPaused) {
						played += FRAME_INTERVAL;
					}
					if (bShown) {
						recordFrame();
					}
				}
				if (!isCurrent(session)) {
					break;
				}
				Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (decoded != null) {
					Bitmap old = showFrame(session, decoded, start + offset, !bShown);
					if (old != null && !old.isRecycled()) {
						old.recycle();
					}
					bShown = true;
				}
			}
		} catch (EOFException e) {
			// a file cut short ends like a complete one
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		endSession(session);
	}

	/**
	 * Shows frame (taken over by the renderer or drawn into the SurfaceView), reports the state
	 * and the position, and returns a bitmap to draw the next frame into (or null).
	 */
	private Bitmap showFrame(int session, Bitmap frame, long frameTime, boolean bFirst) {
		// The renderer always keeps the frame shown (capture and recording read it there). The
		// session is checked under the lock that onStop takes, so a stopped session never puts a
		// frame back after onClear.
		Bitmap next;
		synchronized (this) {
			if (session != mSession) {
				return frame;
			}
			next = mRenderer != null ? mRenderer.swapFrame(frame) : null;
			mFrameWidth = frame.getWidth();
			mFrameHeight = frame.getHeight();
		}
		if (mSysVersion >= 16 && mSurfaceView != null) {
			drawToSurface(frame);
		}
		if (bFirst) {
			synchronized (this) {
				if (session == mSession && mplaystatus == 1) {
					mplaystatus = mbPaused ? 3 : 2;
				}
			}
			if (mbSaveFirstFrame && mFirstFramePath != null) {
				mbSaveFirstFrame = false;
				writeJpeg(frame, new File(mFirstFramePath), 80);
			}
			notifyState(session, 8, frame.getWidth(), frame.getHeight());
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(frameTime);
		notifyPos(session, cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60
				+ cal.get(Calendar.SECOND));
		return next;
	}

	private void drawToSurface(Bitmap frame) {
		SurfaceHolder holder = mSurfaceView.getHolder();
		if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
			return;
		}
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			canvas.drawColor(0xFF000000);
			MyGLRenderer.drawScaled(canvas, frame, canvas.getWidth(), canvas.getHeight(),
					mRenderer != null && mRenderer.isStretch(), new Paint(Paint.FILTER_BITMAP_FLAG));
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private void endSession(int session) {
		boolean bEnded = false;
		synchronized (this) {
			if (session == mSession) {
				mplaystatus = 0;
				bEnded = true;
			}
		}
		if (bEnded) {
			notifyState(session, 0, FRAME_WIDTH, FRAME_HEIGHT);
		}
	}

	/** Delivers a play state on the main thread, unless the session has been replaced by then. */
	private void notifyState(final int session, final int state, final int width, final int height) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnPlayStateListener ls = mPlayStateLs;
				if (ls != null && isCurrent(session)) {
					ls.onPlayState(mPos, state, width, height);
				}
			}
		});
	}

	private void notifyPos(final int session, final int pos) {
		if (mPlayBackPosLs == null) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnPlayBackPosListener ls = mPlayBackPosLs;
				if (ls != null && isCurrent(session)) {
					ls.onPlayBackPos(pos);
				}
			}
		});
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------ capture

	/**
	 * Writes the frame shown as a JPEG file into dir.
	 * @return the file, or null when no frame is shown or it could not be written
	 */
	public File OnCapture(Context context, String dir) {
		Bitmap frame = mRenderer != null ? mRenderer.copyFrame() : null;
		if (frame == null) {
			return null;
		}
		makeRootDirectory(dir);
		File file = newFile(dir, new SimpleDateFormat("yyyy-MM-dd HH_mm_ss", Locale.US)
				.format(new Date()), ".jpg");
		boolean bOk = writeJpeg(frame, file, 90);
		frame.recycle();
		return bOk ? file : null;
	}

	private static boolean writeJpeg(Bitmap bitmap, File file, int quality) {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			boolean bOk = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			out = null;
			if (!bOk) {
				file.delete();
			}
			return bOk;
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** dir/name+suffix, or dir/name_<n>+suffix when that exists. */
	private static File newFile(String dir, String name, String suffix) {
		File file = new File(dir, name + suffix);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + suffix);
		}
		return file;
	}

	// ------------------------------------------------------------------ record

	/** Sets the folder for recordings; the record state becomes 1 (ready). */
	public void initRecord(String dir) {
		synchronized (mRecordLock) {
			mRecordDir = dir;
			if (mRecordState != 3) {
				mRecordState = 1;
			}
		}
	}

	public int getRecordState() {
		synchronized (mRecordLock) {
			return mRecordState;
		}
	}

	/**
	 * Starts recording the frames shown.
	 * @return the file being written, or null when no frame is shown yet, no folder was set or
	 *         the file cannot be made
	 */
	public File onStartRecord() {
		synchronized (mRecordLock) {
			if (mRecordState == 3 || mRecordDir == null || (mplaystatus != 2 && mplaystatus != 3)) {
				return null;
			}
			makeRootDirectory(mRecordDir);
			mRecordStart = System.currentTimeMillis();
			mRecordName = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss", Locale.US).format(new Date(mRecordStart));
			File file = newFile(mRecordDir, mRecordName, ".mp4");
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
				out.writeInt(RECORD_MAGIC);
				out.writeInt(RECORD_VERSION);
				out.writeInt(mFrameWidth);
				out.writeInt(mFrameHeight);
				out.writeLong(mRecordStart);
				out.flush();
				mRecordOut = out;
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
				return null;
			}
			mRecordFile = file;
			mRecordState = 3;
			return file;
		}
	}

	/**
	 * Stops recording.
	 * @param bSave false deletes the file
	 * @return the finished file ("yyyy-MM-dd HH_mm_ss Ns.mp4"), or null when nothing was recorded,
	 *         it was not kept or could not be written
	 */
	public File onStopRecord(boolean bSave) {
		synchronized (mRecordLock) {
			if (mRecordState != 3) {
				return null;
			}
			mRecordState = 5;
			File file = mRecordFile;
			mRecordFile = null;
			long duration = System.currentTimeMillis() - mRecordStart;
			boolean bOk = true;
			try {
				mRecordOut.writeLong(-1);
				mRecordOut.writeLong(duration);
				mRecordOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				bOk = false;
			}
			mRecordOut = null;
			if (!bSave || !bOk) {
				file.delete();
				return null;
			}
			File done = newFile(file.getParent(), mRecordName + " " + Math.round(duration / 1000.0) + "s", ".mp4");
			return file.renameTo(done) ? done : file;
		}
	}

	/** Appends the frame shown to the recording, if one runs. */
	private void recordFrame() {
		synchronized (mRecordLock) {
			if (mRecordState != 3 || mRecordOut == null) {
				return;
			}
		}
		Bitmap frame = mRenderer != null ? mRenderer.copyFrame() : null;
		if (frame == null) {
			return;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
		frame.recycle();
		synchronized (mRecordLock) {
			if (mRecordState != 3 || mRecordOut == null) {
				return;
			}
			try {
				mRecordOut.writeLong(System.currentTimeMillis() - mRecordStart);
				mRecordOut.writeInt(jpeg.size());
				jpeg.writeTo(mRecordOut);
				mRecordOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes every missing folder of filePath, parents first ("a/b/c": "a", "a/b", "a/b/c").
	 */
	public static void makeRootDirectory(String filePath) {
		if (filePath == null) {
			return;
		}
		String newPath = null;
		for (String part : filePath.split("/")) {
			newPath = newPath == null ? part : newPath + "/" + part;
			if (newPath.length() == 0) {
				continue;
			}
			File file = new File(newPath);
			if (!file.exists()) {
				file.mkdir();
			}
		}
	}
}
