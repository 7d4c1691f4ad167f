/*
 * Draws a round record button with an idle look, and a running look that shows ring progress and
 * elapsed time. onStart records the start time and starts mTick, which invalidates every FRAME_MS
 * while mbRunning is true. onDraw derives the elapsed time from that start on each frame, so the
 * ring and the clock advance without other state. onStop ends the loop and brings back the idle
 * look.
 */
package com.mobile.xmfamily.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录像按钮: 空闲时画白色圆环和红色圆点; onStart 之后变成红色方块, 外圈随录像时间走动
 * (每分钟走满一圈, setProgress 之后按给定的比例), 中间显示已录的 分:秒; onStop 回到空闲。
 */
public class RingProgressView extends View {
	/**
	 * Length of one full ring when no progress is set.
	 */
	private static final long ROUND_MS = 60 * 1000;
	private static final long FRAME_MS = 100;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mDensity;
	private boolean mbRunning = false;
	private long mStartTime = 0;
	/**
	 * A negative value means no fixed progress; onStart resets it, so a setProgress call made
	 * before onStart is lost.
	 */
	private float mProgress = -1;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mbRunning) {
				invalidate();
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public RingProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		// Clickable so the view gets a pressed state, which turns the ring light grey.
		setClickable(true);
	}

	public void setDensity(float density) {
		if (density > 0) {
			mDensity = density;
			invalidate();
		}
	}

	public void onStart() {
		mbRunning = true;
		mProgress = -1;
		mStartTime = SystemClock.uptimeMillis();
		// Removed first so that a second onStart does not run two loops.
		removeCallbacks(mTick);
		post(mTick);
		invalidate();
	}

	/** 定长录像已录的比例 (0..1) */
	public void setProgress(float progress) {
		mProgress = progress;
		invalidate();
	}

	public void onStop() {
		mbRunning = false;
		removeCallbacks(mTick);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Prefers a 56dp square; resolveSize follows the parent's exact size or upper limit.
		int size = (int) (56 * mDensity);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0)
			return;
		float cx = w / 2f;
		float cy = h / 2f;
		float ringWidth = Math.max(2, 3 * mDensity);
		// The radius is inset by the ring width so the stroke fits inside the view.
		float r = Math.min(w, h) / 2f - ringWidth;

		// 底圈
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(ringWidth);
		mPaint.setColor(isPressed() ? Color.LTGRAY : Color.WHITE);
		canvas.drawCircle(cx, cy, r, mPaint);

		if (!mbRunning) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.RED);
			canvas.drawCircle(cx, cy, r * 0.55f, mPaint);
			return;
		}

		// For example, 90 s elapsed gives 30000 % 60000, which is half a ring; after
		// setProgress(0.25) the ring is a quarter full whatever the time, and progress above 1 is
		// capped at a full ring.
		long elapsed = SystemClock.uptimeMillis() - mStartTime;
		// 进度圈
		mPaint.setColor(Color.RED);
		mRect.set(cx - r, cy - r, cx + r, cy + r);
		// The paint is still in stroke style here, so this draws an arc, not a wedge.
		canvas.drawArc(mRect, -90, mProgress >= 0 ? 360f * Math.min(1f, mProgress)
				: 360f * (elapsed % ROUND_MS) / ROUND_MS, false, mPaint);

		// 停止方块
		mPaint.setStyle(Paint.Style.FILL);
		float half = r * 0.3f;
		// The square is raised by 0.2r to leave room for the time below it.
		canvas.drawRect(cx - half, cy - half - r * 0.2f, cx + half, cy + half - r * 0.2f, mPaint);

		// 已录时间
		long sec = elapsed / 1000;
		// For example, 125 s shows 02:05.
		String text = String.format("%02d:%02d", sec / 60, sec % 60);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(Math.max(8, r * 0.38f));
		float tw = mPaint.measureText(text);
		canvas.drawText(text, cx - tw / 2, cy + r * 0.62f, mPaint);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on press and release, because onDraw reads isPressed.
		invalidate();
	}
}
