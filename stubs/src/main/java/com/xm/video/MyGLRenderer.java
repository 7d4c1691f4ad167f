/*
 * Stand-in for the device maker's SDK class com.xm.video.MyGLRenderer (the OpenGL ES 2.0 renderer
 * of a MyGLSurfaceView). The maker's SDK cannot be had; this stand-in holds the last frame that
 * MyVideoView made (a Bitmap) and draws it into its view with a Canvas, either stretched over the
 * whole view or with its aspect ratio kept (centred, the rest left to the view's background).
 * paintFrame draws the plain frame that stands in for decoded video: a solid colour chosen by the
 * channel, with the channel and the time written on it.
 */
package com.xm.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyGLRenderer {
	/** Background colours of the plain frame, one per channel (channel modulo the count). */
	private static final int[] CHANNEL_COLORS = { 0xFF1E4D7A, 0xFF2E6B3A, 0xFF7A3B1E, 0xFF5A2E7A };

	private MyGLSurfaceView mView;
	private Bitmap mFrame;
	private boolean mbStretch = false;
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MyGLRenderer(MyGLSurfaceView view) {
		mView = view;
	}

	void attachView(MyGLSurfaceView view) {
		mView = view;
	}

	/**
	 * Makes frame the one shown and returns the frame shown before (for reuse), then asks the view
	 * to redraw.
	 */
	Bitmap swapFrame(Bitmap frame) {
		Bitmap old;
		synchronized (this) {
			old = mFrame;
			mFrame = frame;
		}
		if (mView != null) {
			mView.postInvalidate();
		}
		return old;
	}

	/** A copy of the frame shown, or null before the first frame. */
	synchronized Bitmap copyFrame() {
		if (mFrame == null || mFrame.isRecycled()) {
			return null;
		}
		return mFrame.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Drops the frame shown; the view shows its background again. */
	void clear() {
		Bitmap old = swapFrame(null);
		if (old != null && !old.isRecycled()) {
			old.recycle();
		}
	}

	synchronized void setStretch(boolean bStretch) {
		mbStretch = bStretch;
		if (mView != null) {
			mView.postInvalidate();
		}
	}

	synchronized boolean isStretch() {
		return mbStretch;
	}

	/** Draws the frame shown into a view of width x height. */
	synchronized void onDrawFrame(Canvas canvas, int width, int height) {
		if (mFrame == null || mFrame.isRecycled()) {
			return;
		}
		drawScaled(canvas, mFrame, width, height, mbStretch, mBitmapPaint);
	}

	/**
	 * Draws frame stretched over width x height, or scaled with its ratio kept and centred.
	 */
	static void drawScaled(Canvas canvas, Bitmap frame, int width, int height, boolean bStretch,
			Paint paint) {
		if (width <= 0 || height <= 0) {
			return;
		}
		Rect src = new Rect(0, 0, frame.getWidth(), frame.getHeight());
		RectF dst;
		if (bStretch) {
			dst = new RectF(0, 0, width, height);
		} else {
			float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
			float w = frame.getWidth() * scale;
			float h = frame.getHeight() * scale;
			dst = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
		}
		canvas.drawBitmap(frame, src, dst, paint);
	}

	/**
	 * Paints the plain frame into a width x height canvas: a solid colour chosen by channel, with
	 * "CH<n>" and the time (timeMillis, local time) written on it. label, if not null, is written
	 * under the time (for example the kind of stream).
	 */
	public static void paintFrame(Canvas canvas, int width, int height, int channel, long timeMillis,
			String label) {
		int ch = channel < 0 ? 0 : channel;
		canvas.drawColor(CHANNEL_COLORS[ch % CHANNEL_COLORS.length]);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(height / 9f);
		canvas.drawText(String.format(Locale.US, "CH%02d", ch + 1), width / 20f, height / 6f, paint);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(time, width / 2f, height / 2f + paint.getTextSize() / 3, paint);
		if (label != null) {
			paint.setTextSize(height / 14f);
			canvas.drawText(label, width / 2f, height * 3 / 4f, paint);
		}
	}
}
