/*
 * Draws a radar of four rings and a crosshair, adds a sweeping line with a trailing 60-degree
 * sector while searching, and places device labels around the centre. mSweepRun advances mSweep
 * and reposts itself every FRAME_MS only while mbSearching is true, so setSearching(false) or
 * detaching ends the loop. Each label keeps its key as the plain tag and its insertion index under
 * R.id.device. onLayout places each label by that index, and removeShowDev clears the labels and
 * restarts the index at 0.
 */
package com.mobile.xmfamily.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mobile.xmfamily.R;

/**
 * 雷达搜索界面: 同心圆加一根转动的扫描线 (setSearching(true) 时转动)。
 * addShowDev(key, type) 在雷达上放一个设备图标 (type 1 插座, 其他为摄像机), 图标下写 key,
 * 图标的 tag 就是 key; 点击图标回调 OnDevClickListener.onClick(图标)。
 * 同一个 key 只放一次; removeShowDev 清掉全部图标。
 * 第 n 个图标放在第 n 个位置: 角度每次转 137.5 度, 半径在 0.45 到 0.8 倍之间交替, 互不重叠。
 */
public class RadarSearchLayout extends FrameLayout {
	/**
	 * With SWEEP_STEP, a full turn takes 60 frames of 6 degrees, which is 2.4 s.
	 */
	private static final long FRAME_MS = 40;
	private static final int SWEEP_STEP = 6;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mDensity;
	private boolean mbSearching = false;
	private int mSweep = 0;
	private int mDevCount = 0;
	private OnDevClickListener mOnDevClickLs;

	private final Runnable mSweepRun = new Runnable() {
		@Override
		public void run() {
			if (mbSearching) {
				// The modulo keeps the angle in the range 0..359.
				mSweep = (mSweep + SWEEP_STEP) % 360;
				invalidate();
				postDelayed(this, FRAME_MS);
			}
		}
	};

	private final View.OnClickListener mDevClickLs = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnDevClickLs != null) {
				mOnDevClickLs.onClick(v);
			}
		}
	};

	public RadarSearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
	}

	public void setDensity(float density) {
		if (density > 0) {
			mDensity = density;
			invalidate();
		}
	}

	public void setOnDevClickListener(OnDevClickListener listener) {
		mOnDevClickLs = listener;
	}

	public void setSearching(boolean bSearching) {
		// A call with the current value returns early, so the sweep is never posted twice.
		if (mbSearching == bSearching)
			return;
		mbSearching = bSearching;
		// Removed first so that no earlier post keeps running alongside the new one.
		removeCallbacks(mSweepRun);
		if (mbSearching) {
			post(mSweepRun);
		}
		invalidate();
	}

	public boolean isSearching() {
		return mbSearching;
	}

	/**
	 * @param key  shown under the icon and kept as its tag (may be null: the icon then has no
	 *             label and a null tag)
	 * @param type device type: 1 smart socket, anything else a camera
	 */
	public void addShowDev(String key, int type) {
		for (int i = 0; i < getChildCount(); i++) {
			Object tag = getChildAt(i).getTag();
			// Duplicate check by key, where a null key matches a null tag.
			if (tag == null ? key == null : tag.equals(key))
				return;
		}
		TextView dev = new TextView(getContext());
		dev.setTag(key);
		dev.setText(key == null ? "" : key.trim());
		// the radar sits on the page's light background
		dev.setTextColor(0xff333333);
		dev.setTextSize(12);
		dev.setSingleLine(true);
		dev.setGravity(Gravity.CENTER_HORIZONTAL);
		// The icon is drawn above the text.
		dev.setCompoundDrawablesWithIntrinsicBounds(0,
				type == 1 ? R.drawable.connect_socket : R.drawable.connect_monitor, 0, 0);
		dev.setClickable(true);
		dev.setOnClickListener(mDevClickLs);
		// The index comes from a counter, not the child count, and only removeShowDev resets it.
		int index = mDevCount++;
		dev.setId(View.NO_ID);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Top-left gravity gives every label the same start corner before onLayout moves it.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		dev.setLayoutParams(lp);
		dev.setTag(R.id.device, Integer.valueOf(index));
		addView(dev);
	}

	public void removeShowDev() {
		removeAllViews();
		mDevCount = 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		float cx = w / 2f;
		float cy = h / 2f;
		float radius = Math.min(w, h) / 2f;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Object idx = child.getTag(R.id.device);
			// A child without an index falls back to its child position.
			int n = idx instanceof Integer ? (Integer) idx : i;
			// For example, n=0 sits at -90 degrees (straight up) at 0.45 of the radius, n=1 at
			// 47.5 degrees at 0.8, and n=2 at 185 degrees at 0.45 again.
			double angle = Math.toRadians(n * 137.5 - 90);
			// Half of the child's larger side is subtracted so the label's centre moves inward,
			// and r is floored at 0.
			float r = radius * (n % 2 == 0 ? 0.45f : 0.8f) - Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()) / 2f;
			if (r < 0)
				r = 0;
			int x = (int) (cx + r * Math.cos(angle) - child.getMeasuredWidth() / 2f);
			int y = (int) (cy + r * Math.sin(angle) - child.getMeasuredHeight() / 2f);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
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
		// Inset by 2dp so the outer ring's stroke is not clipped.
		float radius = Math.min(w, h) / 2f - 2 * mDensity;

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(Math.max(1, mDensity));
		mPaint.setColor(0x80888888);
		for (int i = 1; i <= 4; i++) {
			canvas.drawCircle(cx, cy, radius * i / 4f, mPaint);
		}
		canvas.drawLine(cx - radius, cy, cx + radius, cy, mPaint);
		canvas.drawLine(cx, cy - radius, cx, cy + radius, mPaint);

		if (mbSearching) {
			// 扫过的扇形
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x4000ff00);
			mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
			// The sector covers the 60 degrees behind the line and ends at mSweep.
			canvas.drawArc(mRect, mSweep - 60, 60, true, mPaint);
			// 扫描线
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(Math.max(2, 2 * mDensity));
			mPaint.setColor(Color.GREEN);
			double a = Math.toRadians(mSweep);
			canvas.drawLine(cx, cy, (float) (cx + radius * Math.cos(a)), (float) (cy + radius * Math.sin(a)), mPaint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops pending sweep posts once the view leaves its window.
		removeCallbacks(mSweepRun);
		super.onDetachedFromWindow();
	}

	public interface OnDevClickListener {
		public void onClick(View v);
	}
}
