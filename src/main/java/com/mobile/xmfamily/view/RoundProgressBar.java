/*
 * Draws a ring-shaped progress indicator whose colours, sizes, max and style are read from XML
 * once in the constructor. setProgress may run on any thread: it writes under the object lock and
 * posts a redraw, and onDraw copies the value under the same lock. Each draw paints the background
 * ring, then the progress as an arc or a pie slice starting at the top, then, in STROKE style
 * only, the centred percentage.
 */
package com.mobile.xmfamily.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mobile.xmfamily.R;

/**
 * 圆环进度条 (属性见 R.styleable.RoundProgressBar):
 * roundColor 底环颜色, roundProgressColor 进度颜色, roundWidth 环宽, textColor/textSize 中间百分比文字,
 * max 最大值, textIsDisplayable 是否显示百分比, progress 初始进度, style 0 STROKE 画弧 / 1 FILL 画扇形。
 * 进度小于 0 表示没有数据: 只画底环, 中间显示 "--"。
 */
public class RoundProgressBar extends View {
	public static final int STROKE = 0;
	public static final int FILL = 1;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mRoundColor;
	private int mRoundProgressColor;
	private int mTextColor;
	private float mTextSize;
	private float mRoundWidth;
	private int mMax;
	private int mProgress;
	private boolean mbTextIsDisplayable;
	private int mStyle;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		mRoundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		mRoundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		mTextColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.WHITE);
		mTextSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 18 * density);
		mRoundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 8 * density);
		mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		mbTextIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		mProgress = a.getInteger(R.styleable.RoundProgressBar_progress, 0);
		mStyle = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
		// Both the sweep and the percentage divide by mMax, so a zero or negative max falls back
		// to 100.
		if (mMax <= 0)
			mMax = 100;
	}

	public synchronized int getMax() {
		return mMax;
	}

	public synchronized int getProgress() {
		return mProgress;
	}

	/**
	 * Values above max are drawn as max; a negative value means no data. May be called from any
	 * thread.
	 */
	public synchronized void setProgress(int progress) {
		// Only the upper bound is clamped, so a negative value survives as no data; with max 100,
		// 150 is stored as 100.
		mProgress = progress > mMax ? mMax : progress;
		postInvalidate();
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
		// The stroke straddles the path, so half the ring width is taken off: a 200x150 view with
		// an 8 px ring gets radius 75 - 4 = 71.
		float radius = Math.min(w, h) / 2f - mRoundWidth / 2f;
		int progress;
		synchronized (this) {
			progress = mProgress;
		}

		// 底环
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRoundWidth);
		mPaint.setColor(mRoundColor);
		canvas.drawCircle(cx, cy, radius, mPaint);

		// 进度
		if (progress > 0) {
			mPaint.setColor(mRoundProgressColor);
			mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			// Example: 25 of max 100 sweeps 90 degrees clockwise from the top (start angle -90).
			float sweep = 360f * progress / mMax;
			if (mStyle == FILL) {
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawArc(mOval, -90, sweep, true, mPaint);
			} else {
				// STROKE keeps the style and width set for the background ring, so the arc lies
				// exactly on it.
				canvas.drawArc(mOval, -90, sweep, false, mPaint);
			}
		}

		// 百分比
		if (mbTextIsDisplayable && mStyle == STROKE) {
			// Truncates: 2 of 3 gives 66%; a negative value shows "--" and zero shows 0%.
			String text = progress < 0 ? "--" : (int) (100f * progress / mMax) + "%";
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(0);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			mPaint.setFakeBoldText(true);
			float tw = mPaint.measureText(text);
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Ascent is negative, so this baseline centres the glyph height on cy.
			canvas.drawText(text, cx - tw / 2, cy - (fm.ascent + fm.descent) / 2, mPaint);
			mPaint.setFakeBoldText(false);
		}
	}
}
