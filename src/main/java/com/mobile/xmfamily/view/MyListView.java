/*
 * Adds pull-to-refresh and pull-up-to-load to a ListView by resizing a header container and the
 * footer's bottom padding as the finger moves. onTouchEvent divides each move by OFFSET_RADIO and
 * passes it to updateHeaderHeight or updateFooterHeight, and on release decides whether to call
 * onRefresh or onLoadMore. resetHeaderHeight and resetFooterHeight then start the shared Scroller,
 * and computeScroll applies its value each frame to the part that mScrollBack names. The footer is
 * attached only by setAdapter, and the busy state ends only when the host calls stopRefresh or
 * stopLoadMore.
 */
package com.mobile.xmfamily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.ImageView;

import com.mobile.xmfamily.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新 / 上拉加载的列表。
 * 列表第 0 行是下拉头 (xlistview_header), 所以数据第 n 项在列表里是第 n+1 行; 下拉头不可点击。
 * 下拉超过下拉头高度后松手即进入刷新状态并回调 IXListViewListener.onRefresh, 直到 stopRefresh;
 * setPullLoadEnable(true) 时底部有加载尾 (xlistview_footer), 点它或上拉后松手回调 onLoadMore, 直到 stopLoadMore。
 */
public class MyListView extends ListView {
	/**
	 * Header and footer share these states: NORMAL shows the pull hint, READY shows the release
	 * hint and REFRESHING shows the progress bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	private static final float OFFSET_RADIO = 1.8f;	// 手指移动距离与下拉距离之比
	private static final int SCROLL_DURATION = 400;
	/**
	 * Footer padding, in dp, beyond which releasing starts a load; pullLoadDelta converts it to
	 * pixels.
	 */
	private static final int PULL_LOAD_MORE_DELTA_DP = 50;
	/**
	 * Pull height, in dp, that arms a refresh, unless the header layout gives its content a fixed
	 * height.
	 */
	private static final int HEADER_HEIGHT_DP = 60;

	/**
	 * -1 means no gesture is tracked, and onTouchEvent then takes the raw Y of the first event it
	 * sees as the start point.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/**
	 * Tells computeScroll which part the Scroller is driving; both parts share one Scroller, so a
	 * later startScroll replaces a running animation.
	 */
	private int mScrollBack;
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;

	private IXListViewListener mListViewListener;

	// 下拉头
	private LinearLayout mHeaderView;
	private View mHeaderContainer;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderViewHeight;
	private int mHeaderState = STATE_NORMAL;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from a release past the threshold until stopRefresh; while it is set, pulling leaves
	 * the header state alone and the header settles at full height instead of 0.
	 */
	private boolean mPullRefreshing = false;

	// 加载尾
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private int mFooterState = STATE_NORMAL;
	private boolean mEnablePullLoad = false;
	/**
	 * True from startLoadMore until stopLoadMore or setPullLoadEnable(true), and it blocks
	 * repeated onLoadMore calls.
	 */
	private boolean mPullLoading = false;
	/**
	 * Keeps setAdapter from adding the footer a second time when the adapter is replaced.
	 */
	private boolean mIsFooterReady = false;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		float density = getResources().getDisplayMetrics().density;
		LayoutInflater inflater = LayoutInflater.from(context);

		// The inflated header keeps its own height; the wrapper around it grows while pulling.
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderContainer = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderViewHeight = (int) (HEADER_HEIGHT_DP * density);
		// A height of 0 hides the header; setVisibleHeight changes this height while pulling, and
		// the Scroller animates it back.
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderView.setGravity(android.view.Gravity.BOTTOM);
		mHeaderContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
		ViewGroup.LayoutParams clp = mHeaderContent.getLayoutParams();
		// A fixed content height in the header layout replaces the dp default as the refresh
		// threshold; for example, 120px set in the layout replaces 180px (60dp at density 3).
		if (clp != null && clp.height > 0) {
			mHeaderViewHeight = clp.height;
		}
		// Added as not selectable, so list position 0 is the header and data item n sits at list
		// position n+1.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		setHeaderState(STATE_NORMAL);
		setFooterState(STATE_NORMAL);
		// Hides the footer content and drops its click listener until a caller enables loading.
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, before the adapter, so that it ends the list.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears any unfinished load, so the next click or pull can call onLoadMore
			// again.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public boolean isRefreshing() {
		return mPullRefreshing;
	}

	/**
	 * Ends the refresh: the header slides away and the last-update time is set to now.
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			// The flag is cleared before resetHeaderHeight runs, so the header scrolls to 0
			// instead of holding at full height.
			mPullRefreshing = false;
			resetHeaderHeight();
		}
		setHeaderState(STATE_NORMAL);
		// The time is stamped even when no refresh was running.
		if (mHeaderTime != null) {
			mHeaderTime.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()));
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
		}
		// Only the flag and the hint change here, because the footer padding was already scrolled
		// back on release.
		setFooterState(STATE_NORMAL);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	private int getVisibleHeight() {
		// The pulled height is kept in the header container's layout params, not in a field.
		return ((LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams()).height;
	}

	private void setVisibleHeight(int height) {
		// Negative heights from upward moves are floored at 0.
		if (height < 0)
			height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		if (state == STATE_REFRESHING) {
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			// The arrow points down while pulling and up once releasing would refresh.
			mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
			mHeaderHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		mHeaderState = state;
	}

	private void setFooterState(int state) {
		if (state == STATE_REFRESHING) {
			mFooterHint.setVisibility(View.INVISIBLE);
			mFooterProgress.setVisibility(View.VISIBLE);
		} else {
			mFooterHint.setVisibility(View.VISIBLE);
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
		mFooterState = state;
	}

	private int getFooterBottomMargin() {
		return mFooterContent.getPaddingBottom();
	}

	private void setFooterBottomMargin(int margin) {
		if (margin < 0)
			margin = 0;
		mFooterContent.setPadding(mFooterContent.getPaddingLeft(), mFooterContent.getPaddingTop(),
				mFooterContent.getPaddingRight(), margin);
	}

	private void updateHeaderHeight(float delta) {
		// Adds the delta to the current height; for example, a 90px finger move arrives as 50px at
		// OFFSET_RADIO 1.8. Once the height passes mHeaderViewHeight, the header shows READY.
		setVisibleHeight((int) delta + getVisibleHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			setHeaderState(getVisibleHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list at the header so the header stays in view while it grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = getVisibleHeight();
		// There is nothing to animate when the header is already hidden.
		if (height == 0)
			return;
		// While refreshing the header stays fully shown; otherwise it hides.
		if (mPullRefreshing && height <= mHeaderViewHeight)
			return;
		// For example, while refreshing at height 300 with mHeaderViewHeight 180, the Scroller
		// moves by -120 to 180; when not refreshing it moves by -300 to 0.
		int finalHeight = mPullRefreshing ? mHeaderViewHeight : 0;
		mScrollBack = SCROLLBACK_HEADER;
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// Upward finger moves arrive here as a positive delta, so the bottom padding grows; the
		// state is judged on the unclamped height before the padding is floored at 0.
		int height = getFooterBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			setFooterState(height > pullLoadDelta() ? STATE_READY : STATE_NORMAL);
		}
		setFooterBottomMargin(height);
	}

	private int pullLoadDelta() {
		// Recomputed from the current density on each call; for example, 50dp is 150px at density
		// 3.
		return (int) (PULL_LOAD_MORE_DELTA_DP * getResources().getDisplayMetrics().density);
	}

	private void resetFooterHeight() {
		int bottomMargin = getFooterBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		// Clicks or pulls during a load are ignored until stopLoadMore or setPullLoadEnable(true)
		// clears the flag.
		if (mPullLoading)
			return;
		mPullLoading = true;
		setFooterState(STATE_REFRESHING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Gives a move a start point when no ACTION_DOWN was seen since the last reset.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive deltaY means the finger moved down.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Header branch: the list is at its top, and either the header is already showing or
			// the finger moves down. Returning true consumes the move, so the list does not scroll
			// at the same time.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
				return true;
			} else if (mEnablePullLoad && getAdapter() != null
					&& getLastVisiblePosition() == getAdapter().getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// Runs when the last position of the wrapped adapter, the footer, is visible;
				// unlike the header branch, the event still reaches super.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reset so the next gesture measures its deltas from a fresh start.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A release past the threshold starts the refresh once; onRefresh is called before
				// the header scrolls back to full height.
				if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					setHeaderState(STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (mEnablePullLoad && getAdapter() != null
					&& getLastVisiblePosition() == getAdapter().getCount() - 1) {
				// A load starts only when the footer padding exceeds pullLoadDelta at release; the
				// padding scrolls back to 0 either way.
				if (getFooterBottomMargin() > pullLoadDelta()) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame applies its current Y as the header height or the
		// footer padding, and postInvalidate asks for the next frame.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				setVisibleHeight(mScroller.getCurrY());
			} else {
				setFooterBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	/**
	 * 下拉刷新和上拉加载的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
