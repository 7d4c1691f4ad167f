/*
 * Drives a panel that plays back a recorded file in a GL surface. inputFile stops any running
 * stream, stores the file and slides the panel in. 500 ms later, message 0 on mHandler parses
 * start and end times from the file name, sizes the seek bar, raises the SDK buffer count and
 * starts MyVideoView on the file. Playback positions move the seek bar, and end of stream posts
 * message 1, which hides the panel and leaves full screen. The full-screen and close buttons
 * resize the panel and notify the host handler, keeping mbFull and mScreen_orientation in step.
 */
package com.mobile.xmfamily.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.utils.OutputDebug;
import com.xm.NetSdk;
import com.xm.utils.FileUtils;
import com.xm.video.MyGLRenderer;
import com.xm.video.MyGLSurfaceView;
import com.xm.video.MyVideoView;

import java.io.File;

/**
 * desc：录像回放窗口处理
 */
public class MyVideoViewDlg implements View.OnClickListener {
	private static final String MYLOG = "MyVideoViewDlg";

	private View mLayout;
	private Context mContext;
	private File mFile;
	private boolean mbFull;
	private int mPlayState = 0;
	private float mDensity;

	private TranslateAnimation mShowAnimation;
	private TranslateAnimation mHideAnimation;

	private NetSdk mNetSdk;
	private WndHolder mWndHolder;

	private int mTotalTime = 0;
	private int mStartTime = 0;
	private int mEndTime = 0;
	private int mCurTime = 0;
	private long mPercentage = 0;

	private boolean mbSeek;

	// 1: portrait, 0: full screen (landscape)
	private int mScreen_orientation = 1;
	/**
	 * Static, so the size from setScreenWnd is shared by every instance. Both stay 0 until it is
	 * called, in which case entering full screen sets the panel height to 0.
	 */
	private static int mScreenHeight, mScreenWidth;

	private Handler mPHander;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this object. Message 0 opens the file and message 1 handles end of stream.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Depends on mFile, which inputFile sets before setWndShow(true) posts this
				// message.
				int[] time = FileUtils.fileNameToTime(mFile.getName());
				if (time != null) {
					mStartTime = time[0];
					mEndTime = time[1];
					// A name parsed to [100, 400] gives a total, and seek bar maximum, of 300. If
					// parsing returns null, the previous maximum stays.
					mTotalTime = mEndTime - mStartTime;
					OutputDebug
							.OutputDebugLogD(getClass().toString(), "mTotalTime:"+mTotalTime);
					mWndHolder.mSeekBar.setMax(mTotalTime);
				}

				OutputDebug.OutputDebugLogD(MYLOG, "打开录像成功，正在缓冲数据");

				Toast.makeText(mContext, mContext.getString(R.string.open_video_s),
						Toast.LENGTH_SHORT).show();
				mWndHolder.mPlayBackVV.setVisibility(View.VISIBLE);
				// Raised from the 100 set when the panel appeared; hiding the panel later drops it
				// to 5.
				mNetSdk.SetVBufferCount(1024);
				mWndHolder.mPlayBackVideoView.initData(mFile);
				mWndHolder.mPlayBackVideoView.setPlayBackDownLoadState(2);
				break;
			case 1:
				Toast.makeText(mContext, R.string.play_completed,
						Toast.LENGTH_SHORT).show();
				if (isWndShowing()) {
					setWndShow(false);
				}
				if (mScreen_orientation == 0){
					// Ending in full screen leaves it as the full-screen button does: panel height,
					// flags, and message 0 to the host.
					onClick(mWndHolder.mFullBtn);
				}
				break;
			}
		}
	};

	/**
	 * Order matters: initLayout builds the views and wires the callbacks, initWnd creates the
	 * animations and sets the 300 dp height, and initData fetches the NetSdk instance that
	 * setWndShow and the button handlers use.
	 */
	public MyVideoViewDlg(Context context, View layout, float density) {
		mContext = context;
		mLayout = layout;
		mDensity = density;

		initLayout();
		initWnd();
		initData();
	}

	public void setScreenWnd(int mScreenWidth, int mScreenHeight) {
		MyVideoViewDlg.mScreenWidth = mScreenWidth;
		MyVideoViewDlg.mScreenHeight = mScreenHeight;
	}

	public void setHandler(Handler pHandler) {
		mPHander = pHandler;
	}

	private void initWnd() {
		// Slides from one full panel height below into place over 500 ms; mHideAnimation runs the
		// reverse.
		mShowAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mHideAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		mShowAnimation.setDuration(500);
		mHideAnimation.setDuration(500);

		ViewGroup.LayoutParams lp = mLayout.getLayoutParams();
		// The portrait height is 300 density-independent pixels, so density 2.0 gives 600 px. The
		// same formula restores it on leaving full screen.
		lp.height = (int) (300 * mDensity);
		mLayout.setLayoutParams(lp);
	}

	private void initLayout() {
		mWndHolder = new WndHolder();
		mWndHolder.mCloseBtn = (Button) mLayout.findViewById(R.id.close_btn);
		mWndHolder.mCloseBtn.setOnClickListener(this);

		mWndHolder.mFullBtn = (Button) mLayout.findViewById(R.id.full_btn);
		mWndHolder.mFullBtn.setOnClickListener(this);

		mWndHolder.mPlayBackVV = (MyGLSurfaceView) mLayout
				.findViewById(R.id.playback_vv);

		mWndHolder.renderer = new MyGLRenderer(mWndHolder.mPlayBackVV);
		// MyVideoView and the GL surface share one renderer. The position and play-state listeners
		// set on MyVideoView below drive the seek bar and the end-of-stream handling.
		mWndHolder.mPlayBackVideoView = new MyVideoView(mContext, 0, 0,
				mWndHolder.renderer);

		mWndHolder.mPlayBackVV.setEGLContextClientVersion(2);
		mWndHolder.mPlayBackVV.setRenderer(mWndHolder.renderer);
		mWndHolder.mPlayBackVV.setAudioCtrl(0);
		mWndHolder.mPlayBackVV.setOnMyTouchListener(onMyTouchLs);

		mWndHolder.mPlayBackVV.setOneCallBack(myOneCallBack);
		mWndHolder.mPlayBackVideoView.setOnPlayBackPosListener(onPlayBackPosLs);
		mWndHolder.mPlayBackVideoView.setOnPlayStateListener(onPlayStateLs);

		mWndHolder.mTitleRl = (RelativeLayout) mLayout
				.findViewById(R.id.title_rl);
		mWndHolder.mBottomRl = (RelativeLayout) mLayout
				.findViewById(R.id.bottom_rl);
		mWndHolder.mSeekBar = (SeekBar) mLayout.findViewById(R.id.seekbar);
		mWndHolder.mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeLs);
		mWndHolder.mFileNameTv = (TextView) mLayout.findViewById(R.id.filename);
	}

	private void initData() {
		mNetSdk = NetSdk.getInstance();
		mNetSdk.SetVBufferCount(100);
	}

	public void inputFile(File file) {
		// When mplaystatus is non-zero, the current stream is torn down first with the same two
		// calls that close and onDestroy use.
		if (mWndHolder.mPlayBackVideoView.mplaystatus != 0) {
			mNetSdk.UnInitLocalH264(0);
			mWndHolder.mPlayBackVideoView.onStop();
		}
		mFile = file;
		setWndShow(true);
	}

	public boolean isWndShowing() {
		return mLayout.getVisibility() == View.VISIBLE;
	}

	public void setWndShow(boolean bShow) {
		// A file still waiting to open is dropped: the panel closes, or another file replaces it.
		mHandler.removeMessages(0);
		if (bShow) {
			mLayout.setVisibility(View.VISIBLE);
			mLayout.startAnimation(mShowAnimation);
			mNetSdk.SetVBufferCount(100);
			// Posted after 500 ms, the same length as the slide-in animation.
			mHandler.sendEmptyMessageDelayed(0, 500);
			// mFile must be non-null here, which is why callers show the panel through inputFile.
			mWndHolder.mFileNameTv.setText(mFile.getName());
		} else {
			// The surface is hidden as well; message 0 makes it visible again when the next file
			// opens.
			mLayout.setVisibility(View.INVISIBLE);
			mWndHolder.mPlayBackVV.setVisibility(View.INVISIBLE);
			mLayout.startAnimation(mHideAnimation);
			mNetSdk.SetVBufferCount(5);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.full_btn:
			ViewGroup.LayoutParams lp = mLayout.getLayoutParams();
			// mbFull picks the direction. Leaving full screen restores the 300 dp height and sends
			// 0 to the host. Entering it hides both bars, stretches the surface to MATCH_PARENT,
			// uses the stored screen width as the height and sends 1. Host messages are skipped
			// when no handler was set.
			if (mbFull) {
				lp.height = (int) (300 * mDensity);
				if (mPHander != null){
					mPHander.sendEmptyMessage(0);
				}
				mbFull = false;
				mScreen_orientation = 1;
			} else {
				mWndHolder.mBottomRl.setVisibility(View.GONE);
				mWndHolder.mTitleRl.setVisibility(View.GONE);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mWndHolder.mPlayBackVV.setLayoutParams(layoutParams);
				lp.height = mScreenWidth;
				if (mPHander != null){
					mPHander.sendEmptyMessage(1);
				}
				mbFull = true;
				mScreen_orientation = 0;
			}
			// Reassigning the params is what applies the new height.
			mLayout.setLayoutParams(lp);
			break;
		case R.id.close_btn:
			// Closing from full screen first restores the portrait height and sends 0 to the host,
			// as the full-screen button does, before the panel hides.
			if (mScreen_orientation == 0) {
				ViewGroup.LayoutParams lp1 = mLayout.getLayoutParams();
				lp1.height = (int) (300 * mDensity);
				if (mPHander != null){
					mPHander.sendEmptyMessage(0);
				}
				mLayout.setLayoutParams(lp1);
				mbFull = false;
				mScreen_orientation = 1;
			}
			// Stops the stream; setWndShow(false) then also cancels a pending message 0.
			mNetSdk.UnInitLocalH264(0);
			mWndHolder.mPlayBackVideoView.onStop();
			setWndShow(false);
			break;
		}
	}

	public void onDestroy() {
		// Tears down only when mplaystatus is non-zero, the same condition inputFile checks.
		if (mWndHolder.mPlayBackVideoView.mplaystatus != 0) {
			mNetSdk.UnInitLocalH264(0);
			mWndHolder.mPlayBackVideoView.onStop();
		}
	}

	static class WndHolder {
		Button mFullBtn;
		Button mCloseBtn;
		Button mPlayCtrlBtn;
		Button mPauseCtrlBtn;
		SeekBar mSeekBar;
		RelativeLayout mTitleRl;
		RelativeLayout mBottomRl;
		MyGLSurfaceView mPlayBackVV;
		MyVideoView mPlayBackVideoView;
		MyGLRenderer renderer;
		TextView mFileNameTv;
	}

	private MyGLSurfaceView.OnMyTouchListener onMyTouchLs = new MyGLSurfaceView.OnMyTouchListener() {
		@Override
		public void onMyTouchEvent(MotionEvent event) {
			
		}
	};
	private MyGLSurfaceView.MyOneCallBack myOneCallBack = new MyGLSurfaceView.MyOneCallBack() {
		@Override
		public void onClick(int postion, MotionEvent e) {
			// A tap toggles both bars together, keyed on the bottom bar. If that bar is INVISIBLE,
			// neither branch runs.
			if (mWndHolder.mBottomRl.getVisibility() == View.VISIBLE) {
				mWndHolder.mBottomRl.setVisibility(View.GONE);
				mWndHolder.mTitleRl.setVisibility(View.GONE);
			} else if (mWndHolder.mBottomRl.getVisibility() == View.GONE) {
				mWndHolder.mBottomRl.setVisibility(View.VISIBLE);
				mWndHolder.mTitleRl.setVisibility(View.VISIBLE);
			}
		}
	};
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeLs = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}
	};
	private MyVideoView.OnPlayBackPosListener onPlayBackPosLs = new MyVideoView.OnPlayBackPosListener() {
		@Override
		public void onPlayBackPos(int time) {
			// Negative times are ignored. A time past mEndTime has 3600 subtracted before the
			// start is taken off. With start 100 and end 400, time 3750 becomes 150 and gives
			// progress 50, while time 250 gives 150 directly.
			if (time >= 0) {
				if (time > mEndTime)
					time -= 3600;
				mCurTime = time - mStartTime;
				mWndHolder.mSeekBar.setProgress(mCurTime);
			}
		}
	};
	private MyVideoView.OnPlayStateListener onPlayStateLs = new MyVideoView.OnPlayStateListener() {
		@Override
		public void onPlayState(int what, int state, int width, int height) {
			switch (state) {
			// Only state 0 is handled. It goes through mHandler, so the toast and view changes run
			// on that handler's looper whatever thread delivers play state.
			case 0: // 流结束
				mHandler.sendEmptyMessage(1);
				break;
			}
		}
	};
}
