/*
 * Paints a main-screen tile entirely in onDraw: a background colour, an icon, a title at one of
 * three positions, a small status message at the top right and a dark overlay while pressed. A
 * resource icon is scaled into the middle, while a Bitmap is centre-cropped over the whole tile.
 * mbEnable only changes the colours drawn. During the login animation mRotateRun reposts itself
 * every 50 ms, turning the wait icon 15 degrees each time; onStopLoginAnimation and detaching from
 * the window remove it.
 */
package com.mobile.xmfamily.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 主界面的功能磁贴: 背景色块、居中的图标、标题文字 (setTextStr, 位置见 setTextPosition)
 * 和右上角的状态文字 (setTextMsg)。
 * 未启用时磁贴变灰; 按下时变暗。
 * onPlayLoginAnimation 在图标位置转动等待图标并显示登录中的文字, 直到 onStopLoginAnimation;
 * 其间 setTextMsg 设定的文字先保存, 动画停止后显示。
 * 图标可以是资源 (按磁贴大小缩放居中) 或一张图片 (如抓图, 铺满磁贴)。
 */
public class WPButton extends View {
	/** setTextPosition: 标题画在左上、中间或左下 */
	public static final int TEXT_TOP = 0;
	public static final int TEXT_CENTER = 1;
	public static final int TEXT_BOTTOM = 2;

	private static final int DISABLED_COLOR = Color.rgb(150, 150, 150);
	private static final long ROTATE_INTERVAL = 50;	// ms per step of the wait icon
	/**
	 * At 15 degrees per 50 ms step a full turn takes 24 steps, 1.2 seconds.
	 */
	private static final int ROTATE_STEP = 15;			// degrees per step

	private Paint mPaint;
	private Paint mTextPaint;
	private Paint mMsgPaint;
	private Bitmap mIcon;
	/**
	 * True only when mIcon came from setImageSrc(Bitmap) and must cover the tile; a resource icon
	 * sets it false.
	 */
	private boolean mbIconFill = false;
	private Bitmap mWaitIcon;
	private String mTextStr = "";
	private String mTextMsg = "";
	private String mLoginMsg = "";
	private int mTextPosition = TEXT_BOTTOM;
	private int mTextColor = Color.WHITE;
	private int mCanvasColor = Color.GRAY;
	private boolean mbEnable = true;
	private float mDensity = 1.0f;
	private boolean mbLogining = false;
	private int mRotate = 0;

	private final Runnable mRotateRun = new Runnable() {
		@Override
		public void run() {
			if (!mbLogining)
				return;
			mRotate = (mRotate + ROTATE_STEP) % 360;
			invalidate();
			postDelayed(this, ROTATE_INTERVAL);
		}
	};

	public WPButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		mDensity = getResources().getDisplayMetrics().density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMsgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		updateTextSize();
		setClickable(true);
	}

	private void updateTextSize() {
		if (mTextPaint == null)
			return;
		mTextPaint.setTextSize(16 * mDensity);
		mTextPaint.setFakeBoldText(true);
		mMsgPaint.setTextSize(12 * mDensity);
	}

	public void setDensity(float density) {
		if (density > 0) {
			mDensity = density;
			updateTextSize();
			invalidate();
		}
	}

	public void setImageSrc(int resId) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
		// A resource that fails to decode keeps the previous icon, though the tile is still
		// redrawn.
		if (bmp != null) {
			mIcon = bmp;
			mbIconFill = false;
		}
		invalidate();
	}

	/**
	 * A picture (for example the last snapshot) fills the whole tile. The caller keeps
	 * ownership of the bitmap.
	 */
	public void setImageSrc(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled())
			return;
		mIcon = bitmap;
		mbIconFill = true;
		invalidate();
	}

	public void setImageWaitSrc(int resId) {
		mWaitIcon = BitmapFactory.decodeResource(getResources(), resId);
		invalidate();
	}

	public void setTextStr(String str) {
		mTextStr = str == null ? "" : str;
		invalidate();
	}

	public void setTextMsg(String msg) {
		mTextMsg = msg == null ? "" : msg;
		invalidate();
	}

	public String getTextMsg() {
		return mTextMsg;
	}

	public void setTextPosition(int position) {
		mTextPosition = position;
		invalidate();
	}

	public void setTextColor(int color) {
		mTextColor = color;
		invalidate();
	}

	public void setCanvasColor(int color) {
		mCanvasColor = color;
		invalidate();
	}

	public void setEnable(boolean bEnable) {
		mbEnable = bEnable;
		invalidate();
	}

	public boolean isEnable() {
		return mbEnable;
	}

	public void onPlayLoginAnimation(String msg) {
		mLoginMsg = msg == null ? "" : msg;
		// Removing any queued step first keeps a second call from running two chains and doubling
		// the turning speed.
		removeCallbacks(mRotateRun);
		mbLogining = true;
		mRotate = 0;
		post(mRotateRun);
		invalidate();
	}

	public void onStopLoginAnimation() {
		mbLogining = false;
		removeCallbacks(mRotateRun);
		invalidate();
	}

	public boolean isLogining() {
		return mbLogining;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Without this the self-reposting runnable would keep being posted after the view leaves
		// the window.
		removeCallbacks(mRotateRun);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0)
			return;

		// 背景
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mbEnable ? mCanvasColor : DISABLED_COLOR);
		canvas.drawRect(0, 0, w, h, mPaint);

		// 图标
		if (mIcon != null && !mIcon.isRecycled()) {
			if (mbIconFill) {
				drawFill(canvas, mIcon, w, h);
			} else if (!mbLogining || mWaitIcon == null) {
				// A resource icon is drawn when not logging in, or while logging in if no wait
				// icon is set; otherwise the wait icon takes its place.
				drawCentered(canvas, mIcon, w, h, 0);
			}
		}
		if (mbLogining && mWaitIcon != null && !mWaitIcon.isRecycled()) {
			drawCentered(canvas, mWaitIcon, w, h, mRotate);
		}

		// 标题
		float pad = 8 * mDensity;
		mTextPaint.setColor(mTextColor);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float y;
		float x = pad;
		switch (mTextPosition) {
		case TEXT_TOP:
			// TEXT_TOP: ascent is negative, so the glyph tops land pad below the top edge.
			y = pad - fm.ascent;
			break;
		case TEXT_CENTER:
			x = (w - mTextPaint.measureText(mTextStr)) / 2;
			y = h / 2f - (fm.ascent + fm.descent) / 2;
			break;
		default:
			y = h - pad - fm.descent;
			break;
		}
		canvas.drawText(mTextStr, x, y, mTextPaint);

		// 状态文字 (右上角)
		String msg = mbLogining ? mLoginMsg : mTextMsg;
		// While logging in the login text replaces the status message, which stays stored and
		// reappears once the animation stops.
		if (msg != null && msg.length() > 0) {
			mMsgPaint.setColor(mTextColor);
			Paint.FontMetrics mfm = mMsgPaint.getFontMetrics();
			float mx = w - pad - mMsgPaint.measureText(msg);
			// A message wider than the tile starts at the left padding and runs off the right edge
			// instead of the left.
			if (mx < pad)
				mx = pad;
			canvas.drawText(msg, mx, pad - mfm.ascent, mMsgPaint);
		}

		// 按下
		if (isPressed()) {
			// A black layer at alpha 0x40 darkens everything drawn before it.
			mPaint.setColor(0x40000000);
			canvas.drawRect(0, 0, w, h, mPaint);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	/**
	 * Scales the icon to fit half of the tile's shorter side (never enlarging past twice its
	 * size) and draws it in the middle, turned by degrees.
	 */
	private void drawCentered(Canvas canvas, Bitmap bmp, int w, int h, int degrees) {
		float box = Math.min(w, h) * 0.5f;
		// Example: a 200x100 tile gives a 50 px box; a 100x50 icon scales by 0.5 to 50x25, while a
		// 10x10 icon would need 5 but is held to 2.
		float scale = Math.min(box / bmp.getWidth(), box / bmp.getHeight());
		if (scale > 2f)
			scale = 2f;
		Matrix m = new Matrix();
		// Moving the icon's centre to the origin first makes the scale and rotation act about its
		// centre before it is moved to the tile centre.
		m.postTranslate(-bmp.getWidth() / 2f, -bmp.getHeight() / 2f);
		m.postScale(scale, scale);
		m.postRotate(degrees);
		m.postTranslate(w / 2f, h / 2f);
		canvas.drawBitmap(bmp, m, mPaint);
	}

	/** Centre-crops the picture to the tile. */
	private void drawFill(Canvas canvas, Bitmap bmp, int w, int h) {
		// The larger ratio makes the picture cover the tile, and the source rectangle is the
		// matching centred window: a 640x480 picture on a 200x100 tile scales by 0.3125, so the
		// 640x320 window from y 80 is drawn.
		float scale = Math.max((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
		int sw = (int) (w / scale);
		int sh = (int) (h / scale);
		int sx = (bmp.getWidth() - sw) / 2;
		int sy = (bmp.getHeight() - sh) / 2;
		canvas.drawBitmap(bmp, new Rect(sx, sy, sx + sw, sy + sh), new RectF(0, 0, w, h), mPaint);
		if (!mbEnable) {
			// The picture hides the background, so a disabled tile gets the disabled grey at half
			// alpha laid over it.
			mPaint.setColor(0x80000000 | (DISABLED_COLOR & 0x00ffffff));
			canvas.drawRect(0, 0, w, h, mPaint);
		}
	}
}
