/*
 * Draws a pill-shaped on/off switch and turns touches into state changes; a disabled view ignores
 * touches. ACTION_DOWN records the start and stops the parent intercepting; a move beyond 4 dp
 * starts dragging the knob from its resting end; ACTION_UP sets the state from which half the knob
 * ends in, or toggles on a plain tap, and calls the listener with the stored position only if the
 * state changed. performClick toggles and calls the listener every time.
 */
package com.mobile.xmfamily.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动开关: 圆角底槽加一个圆形滑块, 开为绿色滑块在右, 关为灰色滑块在左。
 * 点一下或把滑块拖过中线即切换, 切换后回调 OnChangedListener (带行号, 行号由适配器 setPosition 刷新)。
 * setChecked 只改显示, 不回调。
 */
public class WiperSwitch extends View {
	private static final float WIDTH_DP = 52;
	private static final float HEIGHT_DP = 30;
	private static final int ON_COLOR = Color.rgb(76, 175, 80);
	private static final int OFF_COLOR = Color.rgb(189, 189, 189);

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private boolean mbChecked = false;
	private int mPosition = -1;
	private OnChangedListener mOnChangedLs;
	private float mDensity;

	private boolean mbSliding = false;
	private float mDownX;
	private float mKnobX;	// knob centre while dragging

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		setFocusable(false);
		setClickable(true);
	}

	/** Width in pixels that the switch draws itself at. */
	public int getDrawWidth() {
		return (int) (WIDTH_DP * mDensity + 0.5f);
	}

	/** Height in pixels that the switch draws itself at. */
	public int getDrawHeight() {
		return (int) (HEIGHT_DP * mDensity + 0.5f);
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setChecked(boolean bChecked) {
		mbChecked = bChecked;
		mbSliding = false;
		invalidate();
	}

	public boolean isChecked() {
		return mbChecked;
	}

	public void setOnChangedListener(OnChangedListener listener) {
		mOnChangedLs = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps 52x30 dp unless the parent's spec forces or limits the size.
		setMeasuredDimension(resolveSize(getDrawWidth(), widthMeasureSpec),
				resolveSize(getDrawHeight(), heightMeasureSpec));
	}

	private float knobRadius() {
		// Leaves a 2 dp gap to the track edge: a 78x45 view at density 1.5 gives radius 22.5 - 3 =
		// 19.5.
		return Math.min(getWidth(), getHeight()) / 2f - 2 * mDensity;
	}

	private float minKnobX() {
		// The knob centre stays half the height from either end, so it sits inside the track's
		// rounded cap.
		return getHeight() / 2f;
	}

	private float maxKnobX() {
		return getWidth() - getHeight() / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0)
			return;

		float knobX;
		if (mbSliding) {
			knobX = Math.max(minKnobX(), Math.min(maxKnobX(), mKnobX));
		} else {
			knobX = mbChecked ? maxKnobX() : minKnobX();
		}
		// While dragging, the colour follows which half the knob is in, so it flips before the
		// finger lifts.
		boolean showOn = mbSliding ? knobX > w / 2f : mbChecked;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(showOn ? ON_COLOR : OFF_COLOR);
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, h / 2f, h / 2f, mPaint);

		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(knobX, h / 2f, knobRadius(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			// A drag starts from the resting end of the current state, not from where the finger
			// touched.
			mKnobX = mbChecked ? maxKnobX() : minKnobX();
			mbSliding = false;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mDownX;
			// Before sliding starts, movement of 4 dp or less still counts as a tap; once sliding,
			// every move updates the knob.
			if (mbSliding || Math.abs(dx) > 4 * mDensity) {
				mbSliding = true;
				// Not clamped here; onDraw and ACTION_UP clamp it to the track.
				mKnobX = (mbChecked ? maxKnobX() : minKnobX()) + dx;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			boolean newState;
			if (mbSliding) {
				float x = Math.max(minKnobX(), Math.min(maxKnobX(), mKnobX));
				// Example: width 78, height 45: the knob is kept within 22.5..55.5 and ends on
				// when its centre is past 39.
				newState = x > getWidth() / 2f;
			} else {
				// A plain tap toggles; performClick is not called on this path, so the listener
				// runs only once.
				newState = !mbChecked;
			}
			mbSliding = false;
			// A drag that ends on the same side only redraws to snap the knob back, with no
			// callback.
			if (newState != mbChecked) {
				mbChecked = newState;
				invalidate();
				if (mOnChangedLs != null)
					mOnChangedLs.OnChanged(this, mPosition, mbChecked);
			} else {
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mbSliding = false;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * A click from code (or accessibility) toggles like a tap.
	 */
	@Override
	public boolean performClick() {
		super.performClick();
		mbChecked = !mbChecked;
		invalidate();
		if (mOnChangedLs != null)
			mOnChangedLs.OnChanged(this, mPosition, mbChecked);
		return true;
	}

	public interface OnChangedListener {
		public void OnChanged(WiperSwitch wiperSwitch, int position, boolean checkState);
	}
}
