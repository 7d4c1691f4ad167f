/*
 * Draws a channel title in a translucent box over the video area and lets the user drag it, or tap
 * it to rename it. Only the box's top-left corner is stored, in RELATIVE_SIZE units. computeBox
 * turns that corner into pixels for the current size and text, and onDraw, the touch handler and
 * getChnNamePos all rebuild mBox from it. A drag updates the stored corner and a tap opens a
 * rename dialog through performClick; a finished drag and an accepted rename both end in
 * onChanged, which sends the save message.
 */
package com.mobile.xmfamily.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.mobile.xmfamily.R;

/**
 * 通道名称叠加区 (盖在预览画面上): 在框里画通道名称, 手指拖动可移动位置, 点一下弹出输入框修改名称。
 * 位置用相对坐标的矩形表示: 左上右下都是占整个区域的千分比 (0..RELATIVE_SIZE),
 * 与设备配置 SDK_CONFIG_VIDEOWIDGET.ChannelTitle 相同。
 * 位置或名称改动后向 setHandler 给的 Handler 发消息 1 (显示保存栏)。
 */
public class OSDAREA extends View {
	public static final int RELATIVE_SIZE = 1000;
	private static final int MSG_SHOW_SAVE = 1;
	/**
	 * Longest name that the rename dialog accepts.
	 */
	private static final int MAX_NAME_LEN = 32;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBox = new RectF();
	private String mChnName = "";
	/** top-left of the title box, in RELATIVE_SIZE units */
	private int mRelLeft = 0, mRelTop = 0;
	/**
	 * Fallback size from setWindowsSize, used by areaWidth and areaHeight while getWidth or
	 * getHeight is 0.
	 */
	private int mWndWidth = 0, mWndHeight = 0;
	private float mDensity;
	private Handler mHandler;

	/**
	 * Set by a down inside the box; move and up events are ignored unless it is set, and while set
	 * it turns the border yellow.
	 */
	private boolean mbTouchTitle = false;
	/**
	 * Becomes true once the finger passes mTouchSlop, and decides between a drag and a tap on
	 * release.
	 */
	private boolean mbMoved = false;
	private float mDownX, mDownY;
	/**
	 * Box corner in pixels at the down, so each move is applied to the start position instead of
	 * being added up.
	 */
	private float mDownBoxLeft, mDownBoxTop;
	private final int mTouchSlop;

	public OSDAREA(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDensity = getResources().getDisplayMetrics().density;
		mTextPaint.setColor(Color.WHITE);
		updateTextSize();
	}

	private void updateTextSize() {
		mTextPaint.setTextSize(18 * mDensity);
	}

	/** Screen size; used as the area's size until the view has been laid out. */
	public void setWindowsSize(int width, int height) {
		mWndWidth = width;
		mWndHeight = height;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setDensity(float density) {
		if (density > 0) {
			mDensity = density;
			updateTextSize();
			invalidate();
		}
	}

	public void setChnName(String name) {
		mChnName = name == null ? "" : name.trim();
		invalidate();
	}

	public String getChnName() {
		return mChnName;
	}

	/**
	 * @param pos relative rectangle (RELATIVE_SIZE units); null puts the title at the top left
	 */
	public void setChnNamePos(Rect pos) {
		if (pos == null) {
			mRelLeft = 0;
			mRelTop = 0;
		} else {
			// Only the top-left corner is kept; getChnNamePos recomputes right and bottom from the
			// text size.
			mRelLeft = clamp(pos.left, 0, RELATIVE_SIZE);
			mRelTop = clamp(pos.top, 0, RELATIVE_SIZE);
		}
		invalidate();
	}

	/**
	 * The title's current place and size as a relative rectangle (RELATIVE_SIZE units).
	 */
	public Rect getChnNamePos() {
		int w = areaWidth();
		int h = areaHeight();
		computeBox(w, h);
		Rect rect = new Rect();
		rect.left = mRelLeft;
		rect.top = mRelTop;
		// For example, on an 800x600 area with mRelLeft 500 the box starts at 400px; a 100px-wide
		// box ends at 500px, which is 500*1000/800 = 625 units.
		rect.right = clamp(Math.round(mBox.right * RELATIVE_SIZE / w), 0, RELATIVE_SIZE);
		rect.bottom = clamp(Math.round(mBox.bottom * RELATIVE_SIZE / h), 0, RELATIVE_SIZE);
		return rect;
	}

	private int areaWidth() {
		int w = getWidth() > 0 ? getWidth() : mWndWidth;
		// Never returns 0, so the conversions into RELATIVE_SIZE units cannot divide by zero.
		return w > 0 ? w : 1;
	}

	private int areaHeight() {
		int h = getHeight() > 0 ? getHeight() : mWndHeight;
		return h > 0 ? h : 1;
	}

	private static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	/** Box around the text, kept inside the area. */
	private void computeBox(int w, int h) {
		float pad = 4 * mDensity;
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// An empty name is measured as one space, so the box keeps a width that can be tapped.
		float bw = mTextPaint.measureText(mChnName.length() > 0 ? mChnName : " ") + 2 * pad;
		float bh = fm.descent - fm.ascent + 2 * pad;
		float left = (float) mRelLeft * w / RELATIVE_SIZE;
		float top = (float) mRelTop * h / RELATIVE_SIZE;
		// For example, mRelTop 950 on a 600px area gives 570px; with a 40px-tall box it is pulled
		// up to 560 so the box stays inside.
		left = Math.max(0, Math.min(left, w - bw));
		top = Math.max(0, Math.min(top, h - bh));
		mBox.set(left, top, left + bw, top + bh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0)
			return;
		computeBox(w, h);
		mBoxPaint.setStyle(Paint.Style.FILL);
		mBoxPaint.setColor(0x60000000);
		canvas.drawRect(mBox, mBoxPaint);
		mBoxPaint.setStyle(Paint.Style.STROKE);
		mBoxPaint.setStrokeWidth(Math.max(1, mDensity));
		mBoxPaint.setColor(mbTouchTitle ? Color.YELLOW : Color.WHITE);
		canvas.drawRect(mBox, mBoxPaint);
		float pad = 4 * mDensity;
		// ascent is negative, so subtracting it places the baseline one text ascent below the
		// padded box top.
		canvas.drawText(mChnName, mBox.left + pad, mBox.top + pad - mTextPaint.getFontMetrics().ascent, mTextPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int w = areaWidth();
		int h = areaHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			computeBox(w, h);
			// Returning false for a down outside the box lets the touch reach the views beneath
			// this overlay.
			mbTouchTitle = mBox.contains(event.getX(), event.getY());
			if (!mbTouchTitle)
				return false;
			mbMoved = false;
			mDownX = event.getX();
			mDownY = event.getY();
			mDownBoxLeft = mBox.left;
			mDownBoxTop = mBox.top;
			// Stops a scrolling parent from taking over the drag.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mbTouchTitle)
				return false;
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			// Moves within mTouchSlop of the down still count as a tap; after the first larger
			// move, every move drags.
			if (mbMoved || Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
				mbMoved = true;
				float left = Math.max(0, Math.min(mDownBoxLeft + dx, w - mBox.width()));
				float top = Math.max(0, Math.min(mDownBoxTop + dy, h - mBox.height()));
				// The new corner is clamped so the whole box stays inside, then stored in relative
				// units; for example, 400px of an 800px width becomes 500.
				mRelLeft = clamp(Math.round(left * RELATIVE_SIZE / w), 0, RELATIVE_SIZE);
				mRelTop = clamp(Math.round(top * RELATIVE_SIZE / h), 0, RELATIVE_SIZE);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mbTouchTitle)
				return false;
			mbTouchTitle = false;
			invalidate();
			// Only a drag reports a change here; a tap reports one later, when the dialog's OK is
			// pressed.
			if (mbMoved) {
				onChanged();
			} else {
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps any position already dragged but sends no save message.
			mbTouchTitle = false;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * A tap on the title asks for a new name.
	 */
	@Override
	public boolean performClick() {
		// Calls any OnClickListener and sends the accessibility click event before the dialog
		// opens.
		super.performClick();
		final EditText et = new EditText(getContext());
		et.setSingleLine(true);
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_NAME_LEN) });
		et.setText(mChnName);
		et.setSelection(et.getText().length());
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.modify_chn)
				.setView(et)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// setChnName trims the text, so a name made only of spaces becomes empty.
						setChnName(et.getText().toString());
						onChanged();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		return true;
	}

	private void onChanged() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_SHOW_SAVE);
		}
	}
}
