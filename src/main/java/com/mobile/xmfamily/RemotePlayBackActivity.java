/*
 * Lists the recordings of one device channel for a chosen day, plays a chosen one in an OpenGL
 * window, downloads selected ones one after another and converts finished downloads from H.264 to
 * MP4. Blocking NetSdk calls such as searching, opening playback and starting downloads run on a
 * cached thread pool. Their results come back as Message codes to MyHandleMessage on the handler
 * thread, which updates the list, seek bar and windows. A static map of live instance marks lets
 * workers check, under its lock, that this activity still exists before they post. Download
 * progress and ends arrive through onRPlayBackCompleted, keyed by download handle, while clip
 * recording is timed by a one-second countdown that posts message 12.
 */
package com.mobile.xmfamily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.MsgContent;
import com.mobile.xmfamily.adapter.FileAdapter;
import com.mobile.xmfamily.adapter.MyAdapter;
import com.mobile.xmfamily.config.MyConfig2;
import com.mobile.xmfamily.dialog.CalendarDlg;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.MyUtils;
import com.mobile.xmfamily.utils.OutputDebug;
import com.mobile.xmfamily.view.MyListView;
import com.mobile.xmfamily.view.RingProgressView;
import com.ui.base.BaseActivity;
import com.xm.FileData;
import com.xm.FindInfo;
import com.xm.GlobalData;
import com.xm.NetSdk;
import com.xm.utils.FileUtils;
import com.xm.utils.ThreadToast;
import com.xm.video.MyGLRenderer;
import com.xm.video.MyGLSurfaceView;
import com.xm.video.MyVideoView;
import com.xm.view.animation.ComposerButtonAnimation;
import com.xm.view.animation.ComposerButtonGrowAnimationIn;
import com.xm.view.animation.ComposerButtonGrowAnimationOut;
import com.xm.view.animation.ComposerButtonShrinkAnimationOut;
import com.xm.view.animation.InOutAnimation;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Device disconnects reach onDisConnect, which finishes the activity, while sub-connection drops
 * only log. The NetSdk listeners are registered in initData and the main one is removed in
 * onDestroy.
 */
public class RemotePlayBackActivity extends BaseActivity implements
		View.OnClickListener, NetSdk.OnDisConnectListener, NetSdk.OnSubDisConnectListener {
	// 最低版本
	private static final int MIN_VERSION = 16;

	private static final String MYLOG = "RemotePlayBackActivity";

	// 系统版本
	private static int sys_version = android.os.Build.VERSION.SDK_INT;

	/**
	 * Orientation last requested through the full-screen button. Only that button sets it; close,
	 * play-finish and back use it or the live configuration to return to portrait.
	 */
	private int                   mScreen_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	// 视频缓冲策略
	private int                   mVideoStrategy      = 0;
	/**
	 * Day being searched. Date's deprecated getters return the year minus 1900 and a zero-based
	 * month, so every use adds 1900 and 1.
	 */
	private Date                  mCurDate            ;
	private MyPath                mPath               = new MyPath();
	private TextView              mTitleName_tv       ;
	private File                  mPicFile            ;
	private File                  mVidFile            ;
	private ImageButton           mSearchBtn          ;
	private ImageButton           mDownloadBtn        ;
	private SharedPreferences     mSp                 ;
	private ImageButton           mPlayBackBtn        ;
	private RelativeLayout        mPlayBackRl         ;
	private TextView              mTimeTv             ;
	private Bitmap                mPicBitmap          ;
	/**
	 * Finished downloads waiting for conversion, each a Bundle holding "Position" and "VideoPath".
	 * Adding and removing happen under the list's own lock, and H264ToMp4 consumes it.
	 */
	private List<Bundle>          mConvertFileList    = new ArrayList<Bundle>();
	/**
	 * Local path of the most recent download started, written by the onDownLoadFile worker.
	 * Because the download button admits one download at a time, it still names the file whose end
	 * MSG_PLAY_BACK_STATE_DOWNLOAD_ALL reports.
	 */
	private String                mCurVideoPath       ;
	private TranslateAnimation    mShowAnimation      ;
	private TranslateAnimation    mHideAnimation      ;
	// 打开录像的结果
	private static final int MSG_OPEN_VIDEO       = 0;
	// 播放结束
	private static final int MSG_PLAY_FINISH      = 1;
	// 播放状态
	private static final int MSG_PLAY_PAUSE       = 2;
	// 搜索结束
	private static final int MSG_FIND_FILE        = 3;
	// 没有搜索到数据
	private static final int MSG_NO_FILE          = 4;
	// 移除Activity
	private static final int MSG_FINSH_ACTIVITY   = 5;
	
	/**
	 * Message codes 10 to 13 are used as literals in MyHandleMessage: 10 after a composer button
	 * runnable, 11 when a clip length is chosen, 12 for each countdown tick and 13 for a
	 * conversion result.
	 */
	private static final int MSG_PLAY_BACK_STATE_DOWNLOAD_ALL = 8;

	/**
	 * arg1 carries the list position and arg2 the progress scaled to FileAdapter.PROGRESS_FULL.
	 */
	private static final int MSG_PLAY_BACK_PERCENTAGE = 6;

	// 显示录像画面
	private static final int MSG_SHOW_PLAY_BACK = 7;

	// 隐藏分享的截图
	private static final int MSG_DEL_SHARE_FILE = 9;

	// 录像的类型
	private int                   mCurFileType        = 0;
	/**
	 * Cached pool for every blocking NetSdk call. onDestroy shuts it down and sets it to null, and
	 * workers test isShutdown before posting results.
	 */
	private ExecutorService       mThreads            ;
	private RelativeLayout        mTimeRl             ;
	// 时间选择对话框
	private CalendarDlg           mCalendar           ;
	/**
	 * NetSdk playback handle, 0 when nothing is open. The onLocateFile worker replaces it, and
	 * onRPlayBackCompleted compares callback handles with it to tell playback callbacks from
	 * download callbacks.
	 */
	private long                  mlPlayHandle        = 0;
	/**
	 * Index in mFileDataList of the file playing. The open worker sets it once the activity is
	 * known to be alive, MSG_OPEN_VIDEO reads that file's times, and swipes move it up or down.
	 */
	private int                   mFilePos            = 0;
	// 文件数据列表
	private ArrayList<Bundle>     mFileDataList       ;
	private FileAdapter           mFileAdapter        ;
	// 文件列表
	private MyListView            mFileList           ;
	private ImageButton           mBackib             ;
	private TableRow              mBottomMenu         ;
	private ImageView             mLogoib             ;
	private float                 StartX              ;
	private float                 StartY              ;
	private WndHolder             mWndHolder          ;
	// 全屏状态
	private boolean               mbFull              ;
	private VideoTypeHolder       mVideoTypeHolder    ;
	/**
	 * Set only when the user drags the seek bar with a known length, so releasing the thumb seeks
	 * only after a real drag.
	 */
	private boolean               mbSeek              ;
	/**
	 * Playback range as seconds since midnight, taken from the file's begin and end times in
	 * MSG_OPEN_VIDEO; the seek bar runs from 0 to mTotalTime.
	 */
	private int                   mTotalTime          = 0;
	private int                   mStartTime          = 0;
	private int                   mEndTime            = 0;
	private int                   mCurTime            = 0;
	/**
	 * 百分比
	 */
	private long                  mPercentage         = 0;
	/**
	 * Holds a MyConfig2.PlayState value. Taps on the video and the play and pause buttons decide
	 * what to do from it.
	 */
	private int                   mPlayState          = 0;
	// 通道号
	private int                   mChannelNo          = 0;
	// 进度
	private long                  mProgress           ;
	// 视频类型的下载方式
	private int                   mVideoDownLoadType  ;
	// 下载句柄与文件位置的映射
	private HashMap<Long, Integer> mDownLoadHandleHashMap;
	/**
	 * Handle of the download in progress, -1 while its worker opens it, or 0 when none runs. While
	 * it is non-zero the download button refuses to start another, so downloads run one at a time.
	 */
	private long                  mDownLoadHandle     = 0;

	// 分享截图和视频
	private int 				  mShareType		  = 0;

	/**
	 * Single-thread scheduler that runs CutCountdown once a second while a clip records. Every
	 * stop path shuts it down and nulls it together with mCutCountdown, and every start first
	 * shuts down any previous one so two tick sources never run.
	 */
	private ScheduledExecutorService mCutService;        //调度线程池
	private CutCountdown 			 mCutCountdown;

	/**
	 * Wanted clip length in seconds, set from the chosen composer button. A plain tap on the cut
	 * button sets it to 0, so message 12 neither draws progress nor stops that clip.
	 */
	private int 		  			 mCutTotalTimes          = 0;
	/**
	 * Seconds recorded in the current clip, counted by CutCountdown. Clips shorter than 3 seconds
	 * are stopped with onStopRecord(false) and a warning toast rather than the success path.
	 */
	private int 					 mCurTimeCount			 = 0;
	/**
	 * Share of the clip length recorded so far, mCurTimeCount / mCutTotalTimes. A non-zero value
	 * during recording makes closing the window ask for confirmation first.
	 */
	private float 					 mCutPercentage			 = 0;

	// 触屏处理
	private float                 mTouchStartX, mTouchStartY;
	// 当前触控坐标
	private float                 x, y;
	// 当前触控状态
	int                           state;
	// 当前实例的标记
	private long mMark = 0;
	// 存活实例的标记，销毁时移除
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();


	/**
	 * Order matters here. The mark must be in mMarkMap before onSearch starts a worker that checks
	 * it. The pool must exist before initData and onSearch use it. initData sets mCurDate before
	 * initLayout formats it, and initWnd prepares the window before any search result can open it.
	 */
	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		// The application hands out a new mark per instance. Workers compare it with the static
		// mMarkMap under that map's lock, and onDestroy removes it, so a late worker posts nothing
		// to a dead activity.
		mMark = ((XMFamilyApplication) getApplication()).getMarkCount();
		mMarkMap.put(mMark, true);

		// requestWindowFeature only works before setContentView, so it comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set layout
		setContentView(R.layout.remoteplayback);

		mThreads = Executors.newCachedThreadPool();
		// init Data
		initData();
		// init Layout
		initLayout();
		// init PlayBack Window
		initWnd();
		// The first search uses the current day and the first video type.
		onSearch();

	}

	/**
	 * Binds the views and sets their listeners. It creates the video-type popup, the GL playback
	 * view with its MyVideoView and the composer clip buttons. It needs mCurDate and mChannelNo
	 * from initData.
	 */
	private void initLayout() {
		mVideoTypeHolder = new VideoTypeHolder();

		mTimeRl = (RelativeLayout) findViewById(R.id.timerl);

		mVideoTypeHolder.mVideoTypeRl = (RelativeLayout) findViewById(R.id.videotyperl);

		mVideoTypeHolder.mVideoTypeTv = (TextView) findViewById(R.id.videotypetv);
		mSearchBtn                    = (ImageButton) findViewById(R.id.search);
		mTimeTv                       = (TextView) findViewById(R.id.timetv);
		// prepare search button
		mSearchBtn.setOnClickListener(this);
		// prepare download file button
		mDownloadBtn = (ImageButton) findViewById(R.id.download);
		mDownloadBtn.setOnClickListener(this);
		// prepare play back file button
		mPlayBackBtn = (ImageButton) findViewById(R.id.playback);
		mPlayBackBtn.setOnClickListener(this);
		// time select button
		mTimeRl.setOnClickListener(this);
		// video type select button
		mVideoTypeHolder.mVideoTypeRl.setOnClickListener(this);
		// Zero-padded so the text reads year-month-day; the 1900 and 1 offsets undo Date's
		// encoding, so a getMonth() of 0 prints as 01.
		String datetime = String.format("%04d-%02d-%02d", 
				mCurDate.getYear() + 1900,
				mCurDate.getMonth() + 1,  
				mCurDate.getDate());
		mTimeTv.setText(datetime);

		// The label starts on the first type, matching mCurFileType 0.
		mVideoTypeHolder.mVideoTypeTv.setText(MyConfig2.videotype_id[0]);

		// prepare list view
		mFileList = (MyListView) findViewById(R.id.filelist);
		mFileList.setOnItemClickListener(onItemClickLs);
		// Returning true consumes long presses on rows, so they start nothing.
		mFileList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						return true;
					}
				});
		// Pulling the list down calls iXListViewLs.onRefresh to search again; load-more stays off
		// because one search already fetches the whole day.
		mFileList.setPullLoadEnable(false);
		mFileList.setPullRefreshEnable(true);
		mFileList.setXListViewListener(iXListViewLs);
		mFileList.setOnScrollListener(onScrollLs);
		mFileAdapter = new FileAdapter(this);
		mFileAdapter.setOnDownLoadClickListener(onDownLoadClickls);
		mFileList.setAdapter(mFileAdapter);
		// 返回按钮
		mBackib = ((ImageButton) findViewById(R.id.title_btn1));
		mBackib.setVisibility(View.VISIBLE);
		mBackib.setImageResource(R.drawable.back);
		mBackib.setOnClickListener(this);

		mTitleName_tv = (TextView) findViewById(R.id.title_name);
		mLogoib       = (ImageView) findViewById(R.id.title_btn2);
		mLogoib.setImageResource(R.drawable.download);
		mLogoib.setVisibility(View.VISIBLE);
		mLogoib.setOnClickListener(this);

		mBottomMenu = ((TableRow) findViewById(R.id.bottomtr));

		mWndHolder               = new WndHolder();
		// 关闭按钮
		mWndHolder.mCloseBtn     = ((Button)findViewById(R.id.close_btn));
		mWndHolder.mCloseBtn.setOnClickListener(this);
		mWndHolder.mFullBtn      = ((Button)findViewById(R.id.full_btn));
		mWndHolder.mFullBtn.setOnClickListener(this);
		mWndHolder.mCaptureBtn    = ((ImageView) findViewById(R.id.capture_btn));
		mWndHolder.mCaptureBtn.setOnClickListener(this);
		mWndHolder.mCaptureIv     = (ImageView) findViewById(R.id.capture_show);
		mWndHolder.mPlayBackVV    = ((MyGLSurfaceView) findViewById(R.id.playback_vv));
		// The renderer draws into the GL view, and MyVideoView feeds it for this channel.
		// GLSurfaceView needs setEGLContextClientVersion before setRenderer, which is why the two
		// calls below come in that order.
		mWndHolder.renderer 	  = new MyGLRenderer(mWndHolder.mPlayBackVV);
		// init video view
		mWndHolder.mPlayBackVideoView = new MyVideoView(this,0,mChannelNo,mWndHolder.renderer);
		// 创建一个OpenGL ES 2.0 context
		mWndHolder.mPlayBackVV.setEGLContextClientVersion(2);
		// 设置 Renderer 到 GLSurfaceView
		mWndHolder.mPlayBackVV.setRenderer(mWndHolder.renderer);
		// Audio starts off; onOpenVideo turns it on when a recording opens and onStopVideo turns
		// it off again.
		mWndHolder.mPlayBackVV.setAudioCtrl(0);
		mWndHolder.mPlayBackVV.setOnMyTouchListener(onMyTouchLs);
		mWndHolder.mPlayBackVV.setOneCallBack(myOneCallBack);
		mWndHolder.mPlayBackVideoView.setOnPlayBackPosListener(onPlayBackPosLs);
		// Position ticks drive the seek bar and play-state changes post MSG_PLAY_FINISH or
		// MSG_PLAY_PAUSE. The NetSdk listener set next reports both playback and download progress
		// through one callback.
		mWndHolder.mPlayBackVideoView.setOnPlayStateListener(onPlayStateLs);
		// 设置录像下载进度回调
		getNetSdk().setOnRPlayBackCompletedListener(onRPlayBackCompleted);
		mWndHolder.mFileNameTv     = ((TextView) findViewById(R.id.filename));
		mWndHolder.mPlayCtrlBtn    = ((Button) findViewById(R.id.playctrl));
		mWndHolder.mPlayCtrlBtn.setOnClickListener(this);
		mWndHolder.mSeekBar        = ((SeekBar) findViewById(R.id.seekbar));
		mWndHolder.mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeLs);
		mWndHolder.mBottomRl       = ((RelativeLayout) findViewById(R.id.bottom_rl));
		mWndHolder.mTitleRl        = ((RelativeLayout) findViewById(R.id.title_rl));
		mWndHolder.mPauseCtrlBtn   = ((ImageButton) findViewById(R.id.pausectrl));
		mWndHolder.mPauseCtrlBtn.setOnClickListener(this);

		View layout = getLayoutInflater().inflate(R.layout.videotype, null);
		// The popup is 200 by 300 density-independent pixels, scaled by mDensity.
		mVideoTypeHolder.mVideoTypeSelDlg = new PopupWindow(layout,(int) (200 * mDensity),(int) (300 * mDensity));

		// With a background set and outside touch plus focus enabled, a tap outside the popup or
		// back dismisses it.
		mVideoTypeHolder.mVideoTypeSelDlg.setBackgroundDrawable(new BitmapDrawable());
		mVideoTypeHolder.mVideoTypeSelDlg.setOutsideTouchable(true);
		mVideoTypeHolder.mVideoTypeSelDlg.setFocusable(true);

		mVideoTypeHolder.mAdpater = new MyAdapter(this);
		mVideoTypeHolder.mAdpater.setType(MyAdapter.TYPE_VIDEO);
		// The type list shows five rows.
		mVideoTypeHolder.mAdpater.setCount(5);
		mVideoTypeHolder.mListView = (ListView) layout.findViewById(R.id.videotype_list);
		mVideoTypeHolder.mListView.setAdapter(mVideoTypeHolder.mAdpater);
		
		mVideoTypeHolder.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows beyond the videotype_id table fall back to type 0, so mCurFileType always
                // indexes the table. The new type applies to the next search.
                if (position < MyConfig2.videotype_id.length) {

                    mVideoTypeHolder.mVideoTypeTv.setText(MyConfig2.videotype_id[position]);
                    mCurFileType = position;
                }
                else {

                    mVideoTypeHolder.mVideoTypeTv.setText(MyConfig2.videotype_id[0]);
                    mCurFileType = 0;
                }
                mVideoTypeHolder.mVideoTypeSelDlg.dismiss();
            }
        });

		mTitleName_tv.setText(R.string.title_download);

		mWndHolder.mComposerButtonsWrapper = (ViewGroup) findViewById(R.id.composer_buttons_wrapper);
		mWndHolder.mCutBtn = ((RingProgressView) findViewById(R.id.cut_btn));
		mWndHolder.mCutBtn.setDensity(mDensity);
		//运用R.anim.rotate_story_add_button_in定义的动画
		mWndHolder.mRotateStoryAddButtonIn = AnimationUtils.loadAnimation(this, R.anim.rotate_story_add_button_in);
		//运用R.anim.rotate_story_add_button_out定义的动画
		mWndHolder.mRotateStoryAddButtonOut = AnimationUtils.loadAnimation(this, R.anim.rotate_story_add_button_out);
		// A tap toggles a free-length clip. When the recorder reports state 3 the clip is stopped,
		// the ring is reset and the countdown shut down. Otherwise a new recording starts and a
		// fresh countdown is scheduled, which counts seconds without a limit.
		mWndHolder.mCutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWndHolder.mPlayBackVideoView.getRecordState() == 3) {
                	mShareType = 1;
                	mWndHolder.mCutBtn.onStop();
                	// Example: a stop after 2 ticks takes the short-clip path, while one after 5
                	// ticks keeps the file and toasts its path. mVidFile is what the share panel
                	// opens once mShareType is 1.
                	if (mCurTimeCount < 3) {
                		mVidFile = mWndHolder.mPlayBackVideoView.onStopRecord(false);
                		Toast.makeText(RemotePlayBackActivity.this, R.string.record_time_alarm, Toast.LENGTH_LONG).show();
                	}
                	else {
                		mVidFile = mWndHolder.mPlayBackVideoView.onStopRecord(true);
                		if (mVidFile != null) {
                    		Toast.makeText(RemotePlayBackActivity.this, getString(R.string.record_s)+":"+mVidFile.getPath(), Toast.LENGTH_LONG).show();
                    	}
                	}
                  
                	// Checking both fields before the shutdown keeps this safe to run when no
                	// countdown was started.
                	if (mCutCountdown != null && mCutService != null) {
                		mCutService.shutdown();
                		mCutService     = null;
                		mCutCountdown   = null;
                	}
                }
                else {
                	// If the recorder returns no file, no countdown is scheduled and the ring
                	// stays started without ticks.
                	File videoFile = mWndHolder.mPlayBackVideoView.onStartRecord();
                	mWndHolder.mCutBtn.onStart();
                	if (videoFile != null) {
                		try {
                			//再次调起前先关闭原有的计时线程
                			if (mCutCountdown != null && mCutService != null) {
                        		mCutService.shutdown();
                        		mCutService     = null;
                        		mCutCountdown   = null;
                        	}

	                		// The first tick fires after one second and then every second. The
	                		// counters are reset so the count starts at zero, and mCutTotalTimes 0
	                		// marks a clip without a limit.
	                		mCutCountdown = new CutCountdown();
	                        mCutService    = Executors.newScheduledThreadPool(1);
	                        mCutService.scheduleAtFixedRate(mCutCountdown, 1000, 1000,
		                                                    TimeUnit.MILLISECONDS);
	                        mCurTimeCount = 0;
	                        mCutTotalTimes = 0;
						} catch (Exception e) {
							if (mCutCountdown != null && mCutService != null) {
								mCutService.shutdown();
								mCutService     = null;
								mCutCountdown   = null;
							}
						}
	                }
                }
                    
            }
        });

		// A long press on the cut button shows or hides the clip length buttons.
		mWndHolder.mCutBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleComposerButtons();
                return true;
            }
        });

		// Each composer child gets its index as the clip-length id, which message 11 turns into
		// seconds. The Runnable, when run, waits 400 ms on its own thread and then posts message
		// 10.
		for(int i = 0; i < mWndHolder.mComposerButtonsWrapper.getChildCount(); i++){
            mWndHolder.mComposerButtonsWrapper.getChildAt(i).setOnClickListener(new ComposerLauncher(null, new Runnable() {
                @Override
                public void run() {

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            GetHandler().sendEmptyMessage(10);

                        }
                    }).start();
                }
            }, i));

        }
		
		// Recordings of clips are written under the app's video directory.
		mWndHolder.mPlayBackVideoView.initRecord(MyPath.getPATH_VIDEO(this));
		
		// The share panel shows the latest capture's thumbnail; tapping it opens the capture or
		// the clip, depending on mShareType.
		mWndHolder.share_rl = (RelativeLayout) findViewById(R.id.share_rl);
		mWndHolder.share_rl.setOnClickListener(this);
		mWndHolder.share_iv = (ImageView) findViewById(R.id.share_iv);
		mWndHolder.share_tv = (TextView)  findViewById(R.id.share_tv);
	}

	/**
	 * 
	 * Init Data
	 * 
	 */
	private void initData() {
		// Registers for disconnects, reads the channel from the "ChannelNo" extra (0 if absent),
		// selects today, and sets the video buffer size from the saved strategy.
		getNetSdk().setOnDisConnectListener(this);
		getNetSdk().setOnSubDisConnectListener(this);
		mChannelNo = this.getIntent().getIntExtra("ChannelNo", 0);

		mCurDate       = new Date(System.currentTimeMillis());
		mDownLoadHandleHashMap = new HashMap<Long, Integer>();
		mSp = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
		// Strategy 0 or 2 buffers 100 frames and strategy 1 buffers 5; any other saved value
		// leaves the SDK's buffer count as it was.
		mVideoStrategy = mSp.getInt("video_strategy", 0);

		// 缓存帧数为100
		if (mVideoStrategy == 0 || mVideoStrategy == 2) {
			getNetSdk().SetVBufferCount(100);
		} else if (mVideoStrategy == 1) {
			// 缓存帧数为5
			getNetSdk().SetVBufferCount(5);
		}
	}

	/**
	 * <p>Description:    init playback window</p>
	 * <p></p>
	 */
	private void initWnd() {
		// The playback window slides in from below its own height and slides out downward, and its
		// height is fixed at 300 dp for portrait.
		mPlayBackRl = ((RelativeLayout) findViewById(R.id.wnd));

		mShowAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0F, 
				Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 1.0F,
				Animation.RELATIVE_TO_SELF, 0.0F);
		// The GL view becomes visible only when the slide-in ends, and only if the window was not
		// closed meanwhile. The list is then laid out again because the window now covers part of
		// the screen.
		mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (mPlayBackRl.getVisibility() == View.VISIBLE) {
					mWndHolder.mPlayBackVV.setVisibility(View.VISIBLE);
				}
				mFileList.requestLayout();
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});

		mHideAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0F, 
				Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 1.0F);
		// Both slides take 500 ms.
		mShowAnimation.setDuration(500);
		mHideAnimation.setDuration(500);
		// onConfigurationChanged later switches this height between 300 dp and the screen width.
		ViewGroup.LayoutParams lp = mPlayBackRl.getLayoutParams();
		lp.height = ((int)(300 * mDensity));
		mPlayBackRl.setLayoutParams(lp);
	}

	/**
	 * Flips the composer buttons between shown and hidden, rotating the cut button to match.
	 * mAreButtonsShowing records the new state for the next toggle and for tap handling.
	 */
	private void toggleComposerButtons() {
        if (!mWndHolder.mAreButtonsShowing) {
            ComposerButtonAnimation.startAnimations(mWndHolder.mComposerButtonsWrapper, InOutAnimation.Direction.IN);
            mWndHolder.mCutBtn.startAnimation(mWndHolder.mRotateStoryAddButtonIn);
        } else {
            ComposerButtonAnimation.startAnimations(mWndHolder.mComposerButtonsWrapper, InOutAnimation.Direction.OUT);
            mWndHolder.mCutBtn.startAnimation(mWndHolder.mRotateStoryAddButtonOut);
        }
        mWndHolder.mAreButtonsShowing = !mWndHolder.mAreButtonsShowing;
    }

    private void reshowComposer() {
        Animation growIn = new ComposerButtonGrowAnimationIn(300);
        growIn.setInterpolator(new OvershootInterpolator(2));
    }

    /**
     * Marks the buttons hidden and posts message 11 with the button's index. The handler hides
     * them and starts a clip of the length that index selects.
     */
    private void startComposerButtonClickedAnimations(View v,final Runnable runnable, final int id) {
        mWndHolder.mAreButtonsShowing = false;
        final Animation shrinkOut1 = new ComposerButtonShrinkAnimationOut(300);
        final Animation shrinkOut2 = new ComposerButtonShrinkAnimationOut(300);
        final Animation growOut = new ComposerButtonGrowAnimationOut(300);
        shrinkOut1.setInterpolator(new AnticipateInterpolator(2));
        shrinkOut1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mWndHolder.mCutBtn.clearAnimation();
                if (runnable != null) {

                    runnable.run();
                }
            }
        });

        Message msg = Message.obtain();
        msg.what = 11;
        msg.arg1 = id;
        GetHandler().sendMessage(msg);
        mWndHolder.mAreButtonsShowing = false;

    }
    /**
     * 
     * 窗口是否存在
     * @return true/false
     *
     */
    public boolean isWndShowing() {
		// The window counts as open while its layout is VISIBLE, whatever the GL view's own
		// visibility.
		return mPlayBackRl.getVisibility() == View.VISIBLE;
	}

	/**
	 * <p>Description:    set window show or hide</p>
	 * <p>@param b true/false</p>
	 */
	public void setWndShow(boolean b) {
		// Opening slides the window in and hides the bottom menu. Closing while a clip records
		// with progress first asks for confirmation. Cancel leaves everything open, and OK stops
		// the clip and countdown before closing.
		if (b) {
			mPlayBackRl.setVisibility(View.VISIBLE);
			mPlayBackRl.startAnimation(mShowAnimation);
			mBottomMenu.setVisibility(View.GONE);
			mBottomMenu.startAnimation(mHideAnimation);
		} else {
			// Both checks are needed, since mCutPercentage keeps its last value after a clip ends.
			if (mCutPercentage != 0
				  && mWndHolder.mPlayBackVideoView.getRecordState() == 3) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.alarm)
				.setMessage(R.string.cut_video)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The same 3-second rule as a tap on the cut button decides how the
						// recording is stopped.
						if (mCurTimeCount < 3) {
							mWndHolder.mPlayBackVideoView.onStopRecord(false);
						}
						else {
							mWndHolder.mPlayBackVideoView.onStopRecord(true);
						}
						
						if (mCutCountdown != null && mCutService != null) {
	                		mCutService.shutdown();
	                		mCutService     = null;
	                		mCutCountdown   = null;
	                	}
						
						mPlayBackRl.setVisibility(View.GONE);
						mWndHolder.mPlayBackVV.setVisibility(View.INVISIBLE);
						mPlayBackRl.startAnimation(mHideAnimation);
						mBottomMenu.setVisibility(View.VISIBLE);
					}
				}).create().show();
			} else  {
				// Without a running clip the window closes at once and the bottom menu slides back
				// in.
				mWndHolder.mPlayBackVV.setVisibility(View.GONE);
				mPlayBackRl.setVisibility(View.GONE);
				mPlayBackRl.startAnimation(mHideAnimation);
				mBottomMenu.setVisibility(View.VISIBLE);
				mBottomMenu.startAnimation(mShowAnimation);
			}
			
		}

	}

	/**
	 * 
	 * Click event
	 * @param v
	 *
	 */
	public void onClick(View v) {
		// Dispatches every button this activity registered with setOnClickListener(this).
		switch (v.getId()) {
		case  R.id.share_rl:
			// mShareType says which capture the share panel shows: 0 opens the last photo as an
			// image and 1 opens the last clip as MP4 video.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (mShareType == 0) {
				intent.setDataAndType(Uri.fromFile(mPicFile), "image/*");
				startActivity(intent);
			}
			else {
				intent.setDataAndType(Uri.fromFile(mVidFile), "video/mp4");
				startActivity(intent);
			}
			
			break;
		// The title back button stops playback on a worker and finishes through
		// MSG_FINSH_ACTIVITY.
		case R.id.title_btn1:
			onClearAll();
			break;
		// The large play button only resumes when paused. It is hidden afterwards either way and
		// the state ends up playing.
		case  R.id.playctrl:
			if (mPlayState == MyConfig2.PlayState.MPS_PAUSE) {
				onPlayorPause(MyConfig2.PlayState.MPS_PLAYING);
			}
			mWndHolder.mPlayCtrlBtn.setVisibility(View.GONE);
			mPlayState = MyConfig2.PlayState.MPS_PLAYING;
			break;
		// Only the orientation is requested here. mbFull flips when onConfigurationChanged sees
		// the new orientation, so the next tap requests the other one.
		case  R.id.full_btn:
			if (mbFull) {
				mScreen_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} 
			else {
				mScreen_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		// Closing returns to portrait if full screen was requested, stops playback and slides the
		// window out.
		case  R.id.close_btn:
			if (mScreen_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			onStopVideo();
			if (isWndShowing()) {
				setWndShow(false);
			}
			break;
		// Pausing hides the control bars and shows the large play button, which resumes playback;
		// tapping the video also resumes.
		case  R.id.pausectrl:
			if (mPlayState == MyConfig2.PlayState.MPS_PLAYING) {
				onPlayorPause(MyConfig2.PlayState.MPS_PAUSE);
			} 
			mWndHolder.mPlayCtrlBtn.setVisibility(View.VISIBLE);
			mWndHolder.mBottomRl.setVisibility(View.GONE);
			mWndHolder.mTitleRl.setVisibility(View.GONE);
			mPlayState = MyConfig2.PlayState.MPS_PAUSE;
			break;
		case R.id.capture_btn:
			// Captures the current frame into the photo directory and shows it in the share panel
			// on success.
			mPicFile = mWndHolder.mPlayBackVideoView.OnCapture(this,MyPath.getPATH_PHOTO(this));
			if (mPicFile != null) {
				onShowPicture(mPicFile.getAbsoluteFile().toString());
				Toast.makeText(this, R.string.capture_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.capture_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		case  R.id.timerl:
			// The calendar dialog is created once and reused. A picked date replaces mCurDate,
			// updates the label and searches again, while a null date changes nothing.
			if (mCalendar == null) {
				mCalendar = new CalendarDlg(this);
				mCalendar.setOnDateSelectedListener(new CalendarDlg.OnDateSelectedListener() {
					@SuppressLint("DefaultLocale")
					  public void onDate(final Date date) {
					  	 if (date != null) {
					  	     mCurDate = date;
					  	     String time = String.format("%04d-%02d-%02d",
					  	                                 date.getYear() + 1900,
					  	                                 date.getMonth() + 1,
					  	                                 date.getDate());
					  	     mTimeTv.setText(time);
					  	     onSearch();
					  	 }
				  }
			  });
				// The dialog is sized to 90% of the screen width and half its height.
				mCalendar.setLayout((int)(mScreenWidth * 0.9), (int) (mScreenHeight * 0.5));
			}
			mCalendar.onShow();
			break;
		case R.id.videotyperl:
			if (!mVideoTypeHolder.mVideoTypeSelDlg.isShowing()) {
				mVideoTypeHolder.mVideoTypeSelDlg.showAsDropDown(mVideoTypeHolder.mVideoTypeRl);
			}
			else {
				mVideoTypeHolder.mVideoTypeSelDlg.dismiss();
			}
			break;
		case R.id.search:
			onSearch();
			break;
		case R.id.download:
			// A non-zero handle, including -1 while a worker is still opening one, blocks a second
			// download, so downloads run one at a time.
			if (mDownLoadHandle != 0) {
				Toast.makeText(this, R.string.download_error_3, Toast.LENGTH_SHORT).show();
				break;
			}
			// The selection is a TreeMap keyed by list position, so its first key is the lowest
			// position selected. That one starts downloading and leaves the selection. Example:
			// {2, 5, 7} downloads 2 and leaves {5, 7}, and when 2 finishes
			// MSG_PLAY_BACK_STATE_DOWNLOAD_ALL starts 5.
			TreeMap<Integer, Boolean> selectedfilemap = new SoftReference<TreeMap<Integer, Boolean>>(mFileAdapter.getSelectedFile()).get();
			if (selectedfilemap == null) {
				selectedfilemap = mFileAdapter.getSelectedFile();
			}
			int key;
			if (selectedfilemap != null) {
				Iterator<Integer> iter = selectedfilemap.keySet().iterator();

				if (iter.hasNext()) {
					key = iter.next();
					onDownLoadFile(key);
					selectedfilemap.remove(key);
				}
			}
			break;
		// Playback takes the lowest selected position the same way; when it ends, MSG_PLAY_FINISH
		// plays the next selected one, so the selection acts as a playlist.
		case R.id.playback:
			TreeMap<Integer, Boolean> selectedfilemap2 = new SoftReference<TreeMap<Integer, Boolean>>(mFileAdapter.getSelectedFile()).get();
			if (selectedfilemap2 == null) {
                selectedfilemap2 = mFileAdapter.getSelectedFile();
            }
			int key1;
			if (selectedfilemap2 != null) {
				Iterator<Integer> iter = selectedfilemap2.keySet().iterator();
				if (iter.hasNext()) {
					key1 = iter.next();
					onLocateFile(key1);
					selectedfilemap2.remove(key1);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The view and device calls run on a worker, while mPlayState changes at once on the caller's
	 * thread. Command 1 goes with onPlay and 0 with onPause; the seek bar uses the same pair.
	 */
	private void onPlayorPause(final int playstate) {
		mThreads.execute(new Runnable() {

			public void run() {
				switch (playstate) {
					case MyConfig2.PlayState.MPS_PLAYING:
						mWndHolder.mPlayBackVideoView.onPlay();
						getNetSdk().PlayBackControl(mlPlayHandle, 1,0);
						break;
					case MyConfig2.PlayState.MPS_PAUSE:
						mWndHolder.mPlayBackVideoView.onPause();
						getNetSdk().PlayBackControl(mlPlayHandle, 0,0);
						break;
					default:
						break;
				}
			}
		});
		mPlayState = playstate;
	}

	/**
	 * 搜索录像
	 *
	 */
	@SuppressLint("NewApi")
	private void onSearch() {
		// Shows the wait dialog and searches on a worker. The results are sorted by their
		// "HH.MM.SS" start label, newest first. The worker posts MSG_FIND_FILE or MSG_NO_FILE, and
		// either one closes the dialog.
		onWaitDlgShow();
		mThreads.execute(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {

				// 搜索文件
				mFileDataList = onSearchFile();

				// 文件按开始时间从大到小排序
				Collections.sort(mFileDataList, new Comparator<Bundle>() {

					@Override
					public int compare(Bundle arg0, Bundle arg1) {
						// Zero padding makes string order match time order, so "13.05.00" sorts
						// before "09.30.10". The fallbacks "1" and "2" only apply when a bundle
						// lacks the key.
						return (arg1
								.getString("filename", "1")
								.compareTo(arg0.getString("filename", "2")));
					}

				});
				// No result is posted after onDestroy shut the pool down.
				if (mThreads != null
						&& mThreads.isShutdown()) 
				{
					return;
				}
				// The mark check and the post share the lock that onDestroy takes to remove the
				// mark, so a destroyed activity never receives the message.
				synchronized (mMarkMap) {
					if (!mMarkMap.containsKey(mMark)) {
						return;
					}

					if (mFileDataList != null && mFileDataList.size() > 0) {
						GetHandler().sendEmptyMessage(MSG_FIND_FILE);
					} 
					else {
						GetHandler().sendEmptyMessage(MSG_NO_FILE);
					}
				}
			}
		});

	}

	/**
	 * 搜索文件
	 */
	private ArrayList<Bundle> onSearchFile() {
		// Queries the current channel and type for the whole selected day, from hour 0 to hour 24.
		// It returns one Bundle per file, holding the "filename" start label, the "filetype" text
		// and the FileData. The field is emptied first, so other code sees null while a search
		// runs.
		if (mFileDataList != null) {
			mFileDataList.clear();
			mFileDataList = null;
		}
		OutputDebug.OutputDebugLogD(MYLOG, "mCurFileType:"+mCurFileType);
		ArrayList<Bundle> list = new ArrayList<Bundle>();
		Bundle map;
		FindInfo findInfo = new FindInfo();
		findInfo.nChannelN0     = mChannelNo; // 通道
		findInfo.nFileType      = mCurFileType; // 查询的录像类型
		findInfo.startTime.year = mCurDate.getYear() + 1900;
		findInfo.startTime.month = mCurDate.getMonth() + 1;
		findInfo.startTime.day  = mCurDate.getDate();
		findInfo.startTime.hour = 0;
		findInfo.endTime.year   = mCurDate.getYear() + 1900;
		findInfo.endTime.month  = mCurDate.getMonth() + 1;
		findInfo.endTime.day    = mCurDate.getDate();
		findInfo.endTime.hour   = 24;
		int count;
		do {

			// Each query gets 64 fresh FileData slots, since the previous page's objects are
			// already stored in the result bundles.
			FileData[] filedata = new FileData[64];
			for (int i = 0; i < 64; i++) {
				filedata[i] = new FileData();
			}
			// 文件查询
			count = getNetSdk().FindFile(GlobalData.mLoginId, findInfo, filedata, 256, 5000);
			// A full page of 64 means more files may follow, so the next query starts at the end
			// time of the 64th file. Example: 150 files take three calls returning 64, 64 and 22,
			// and the third ends the loop.
			if (count == 64) {
				findInfo.startTime.year = filedata[63].stEndTime.year;
				findInfo.startTime.month = filedata[63].stEndTime.month;
				findInfo.startTime.day = filedata[63].stEndTime.day;
				findInfo.startTime.hour = filedata[63].stEndTime.hour;
				findInfo.startTime.minute = filedata[63].stEndTime.minute;
				findInfo.startTime.second = filedata[63].stEndTime.second;
			}
			// The count <= 64 test means a count above 64 adds no rows, and a negative count adds
			// none and ends the loop.
			for (int j = 0; j < count && count <= 64; j++) {
				Bundle bundle = MyUtils.getFileType(getApplicationContext(),
						filedata[j].sFileName);
				// The type is worked out from the file name and stored back in FileData, where the
				// download request later reads it as nFileType.
				filedata[j].filetype = bundle.getInt("typeid");
				String starttime = String.format(
						"%02d.%02d.%02d",
						filedata[j].stBeginTime.hour,
						filedata[j].stBeginTime.minute,
						filedata[j].stBeginTime.second);
				map = new Bundle();
				map.putString("filename", starttime);
				map.putString("filetype", (String) bundle.get("typestr"));
				map.putSerializable("filedata", filedata[j]);
				list.add(map);
			}
		} while (count == 64);

		return list;
	}

	/**
	 * 文件回放
	 * @param position
	 */
	private void onLocateFile(final int position) {

		// Shows the file's "start-end" label and moves to PREPARE. On a worker it stops any open
		// playback, then opens the file by name. The result goes out as a message whose what stays
		// 0, which is MSG_OPEN_VIDEO, with arg2 1 for success or 2 for failure.
		if (mFileDataList != null) {
			final FileData filedata = (FileData) mFileDataList.get(position).getSerializable("filedata");
			String starttime = String.format("%02d.%02d.%02d",
					filedata.stBeginTime.hour,
					filedata.stBeginTime.minute,
					filedata.stBeginTime.second);
			String endtime = String.format("%02d.%02d.%02d",
					filedata.stEndTime.hour,
					filedata.stEndTime.minute,
					filedata.stEndTime.second);
			mWndHolder.mFileNameTv.setText(starttime+"-"+endtime);
			mPlayState = MyConfig2.PlayState.MPS_PREPARE;
			mThreads.execute(new Runnable() {
				public void run() {
					Message msg = Message.obtain();

					// Stopping the previous handle first means only one playback stays open when
					// the user switches files.
					if (mlPlayHandle != 0) {
						mWndHolder.mPlayBackVideoView.onStop();
						getNetSdk().StopPlayBack(mlPlayHandle);
						mlPlayHandle = 0;
					}

					OutputDebug.OutputDebugLogD("channel:", "channel:"+filedata.ch);
					mlPlayHandle = getNetSdk().PlayBackByName(mChannelNo, GlobalData.mLoginId, filedata, 1);
					// onOpenVideo runs here, on the worker, before the handler learns of the
					// success.
					if (mlPlayHandle != 0) {
						onOpenVideo();
						msg.arg2 = 1;
						OutputDebug.OutputDebugLogD("PlayBack", "mlPlayHandl:"+mlPlayHandle);
					} 
					else {
						msg.arg2 = 2;
						OutputDebug.OutputDebugLogD("PlayBack", "失败");
					}
					// mFilePos changes only if the activity is alive, because MSG_OPEN_VIDEO reads
					// the file's times through it.
					synchronized (mMarkMap) {
						if (mMarkMap.containsKey(mMark)) {
							mFilePos = position;
							GetHandler().sendMessage(msg);
						}
					}

				}
			});
			// The window opens at once, before the open finishes; MSG_OPEN_VIDEO with arg2 2
			// closes it again.
			if (!isWndShowing()) {
				setWndShow(true);
			}
		}
	}

	/**
	 * 下载文件
	 * @param position
	 */
	private void onDownLoadFile(final int position) {
		// Marks a download as pending with -1 before the worker starts, so a fast second tap sees
		// it as busy. The worker copies the file's channel, type and begin and end times into a
		// FindInfo, builds the target name and asks NetSdk to fetch the file.
		if (mFileDataList != null) {
			mDownLoadHandle = -1;
			mThreads.execute(new Runnable() {
				public void run() {
					Message msg = Message.obtain();
					FileData filedata = (FileData) mFileDataList.get(position).getSerializable("filedata");

					FindInfo findInfo = new FindInfo();
					findInfo.szFileName = "";
					findInfo.nChannelN0 = filedata.ch;
					findInfo.nFileType = filedata.filetype;
					findInfo.startTime.year = filedata.stBeginTime.year;
					findInfo.startTime.month = filedata.stBeginTime.month;
					findInfo.startTime.day = filedata.stBeginTime.day;
					findInfo.startTime.hour = filedata.stBeginTime.hour;
					findInfo.startTime.minute = filedata.stBeginTime.minute;
					findInfo.startTime.second = filedata.stBeginTime.second;
					findInfo.endTime.year = filedata.stEndTime.year;
					findInfo.endTime.month = filedata.stEndTime.month;
					findInfo.endTime.day = filedata.stEndTime.day;
					findInfo.endTime.hour = filedata.stEndTime.hour;
					findInfo.endTime.minute = filedata.stEndTime.minute;
					findInfo.endTime.second = filedata.stEndTime.second;
					// Name pattern "year-month-day HH_MM_SS Ns.h264", where N is getVideoTimes();
					// a file beginning at 08:05:09 ends in "08_05_09 Ns.h264". H264ToMp4 depends
					// on the ".h264" suffix.
					String filename = String.format(
							"%04d-%02d-%02d %02d_%02d_%02d %ds.h264",
							findInfo.startTime.year, findInfo.startTime.month,
							findInfo.startTime.day, findInfo.startTime.hour,
							findInfo.startTime.minute,
							findInfo.startTime.second, findInfo.getVideoTimes());
					mCurVideoPath = MyPath.getPATH_VIDEO(RemotePlayBackActivity.this) + "/"+ filename;
					long ret = getNetSdk().GetFileByName(mChannelNo, GlobalData.mLoginId, filedata, mCurVideoPath, 1);
					// A non-zero return is a download handle. It is mapped to the list position so
					// progress callbacks can find the row, and becomes mDownLoadHandle.
					if (ret != 0) {
						// The position is also stored in the row as "downloadhandle", where the
						// pause and resume buttons read it back.
						mDownLoadHandleHashMap.put(ret, position);
						mFileDataList.get(position).putLong("downloadhandle", ret);
						mDownLoadHandle = ret;
						OutputDebug.OutputDebugLogD("PlayBack","下载成功:" + ret + "position:" + position);

					} else {
						// A zero result frees the slot again and toasts from this worker thread.
						// download_error_2 is shown when readSDSurplusSpace reports false, and
						// download_error_1 otherwise.
						mDownLoadHandle = 0;
						if(!FileUtils.readSDSurplusSpace()){
							new ThreadToast(RemotePlayBackActivity.this, getString(R.string.download_error_2), 1).Show();
						}
						else {
							new ThreadToast(RemotePlayBackActivity.this, getString(R.string.download_error_1), 1).Show();
						}
						OutputDebug.OutputDebugLogD("PlayBack", "下载失败:" + ret);
					}
				}
			});

		}
	}

	/**
	 * 显示图片
	 * @param filename
	 */
	private void onShowPicture(String filename) {
		// Marks the share panel as showing a photo, which is what the share_rl click opens.
		mShareType		= 0;  // 拍照
		Bitmap bitmap   = BitmapFactory.decodeFile(filename);
		// The full image is scaled to a 150 by 120 thumbnail and then recycled. Five seconds later
		// MSG_DEL_SHARE_FILE hides the panel and recycles the thumbnail.
		mPicBitmap 		= Bitmap.createScaledBitmap(bitmap, 150, 120, true);
		mWndHolder.share_rl.setVisibility(View.VISIBLE);
		mWndHolder.share_iv.setImageBitmap(mPicBitmap);
		mWndHolder.share_tv.setText(R.string.look_pic);
		bitmap.recycle();
		GetHandler().sendEmptyMessageDelayed(MSG_DEL_SHARE_FILE, 5000);
	}

	/**
	 * 打开录像
	 */
	private void onOpenVideo() {
		// Runs on the open worker after PlayBackByName succeeds. It sets PLAYING, switches audio
		// on if it is off and resets the video view's data for the new stream.
		mPlayState = MyConfig2.PlayState.MPS_PLAYING;
		if (mWndHolder.mPlayBackVV.getAudioState() == 0) {
			mWndHolder.mPlayBackVV.setAudioCtrl(1);
		}
		mWndHolder.mPlayBackVideoView.initData();
	}

	/**
	 * 停止播放视频
	 */
	private void onStopVideo() {
		// Switches audio off, stops the view and stops the current playback handle; the close
		// button, onClearAll and the back key reach it.
		if (mWndHolder.mPlayBackVV.getAudioState() == 1) {
			mWndHolder.mPlayBackVV.setAudioCtrl(0);
		}
		mWndHolder.mPlayBackVideoView.onStop();
		getNetSdk().StopPlayBack(mlPlayHandle);
	}

	/**
	 * 停止回放并关闭页面
	 */
	private void onClearAll() {
		// The stop runs on a worker, and finishing goes through the handler only while the mark is
		// still registered.
		mThreads.execute(new Runnable() {
			public void run() {
				onStopVideo();
				synchronized (mMarkMap) {
					if (mMarkMap.containsKey(mMark)) {
						GetHandler().sendEmptyMessage(MSG_FINSH_ACTIVITY);
					}
				}
			}
		});
	}

	/**
	 * 回收资源
	 */
	@Override
	public void onDestroy() {
		// The mark goes first, under the lock the workers use, so none of them posts after this
		// point.
		synchronized (mMarkMap) {
			if (mMarkMap.containsKey(mMark)) {
				mMarkMap.remove(mMark);
			}
		}
		getNetSdk().removeDisConnectLs(this);
		if (mThreads != null) {
			// shutdownNow interrupts running workers and drops queued ones, and the null stops
			// later onClick paths from scheduling more.
			mThreads.shutdownNow();
			mThreads = null;
		}
		
		if (isWndShowing()) {
			this.setWndShow(false);
		}

		// Ends a running download so the device connection is not left fetching.
		if (mDownLoadHandle != 0) {
			getNetSdk().StopGetFile(mDownLoadHandle);
			mDownLoadHandle = 0;
		}

		if (mFileDataList != null) {
			mFileDataList.clear();
			mFileDataList = null;
		}
		
		super.onDestroy();
	}

	/**
	 * 按键处理
	 * @param keyCode
	 * @param event
	 * @return true/false
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In landscape, back only returns to portrait; in portrait it stops playback and leaves.
		// The key is consumed in both cases.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				onClearAll();
			}
			break;
		default:
			// Other keys (volume and the rest) go on to the system.
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private String getStartTime(String text) {
		String starttime = null;
		int pos = text.indexOf("[");
		if (pos > 26) {
			starttime = text.substring(pos - 18, 8);
		}
		return starttime;
	}

	/**
	 * 横竖屏切换
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Screen size is read again because it swaps on rotation. Portrait shows the title and
		// bottom menu with a 300 dp window. Landscape hides them and sets the window height to the
		// new screen width. mbFull follows, and the full-screen button reads it.
		mScreenWidth  = this.getWindow().getWindowManager()
									.getDefaultDisplay().getWidth();
		mScreenHeight = this.getWindow().getWindowManager()
									.getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams lp = mPlayBackRl.getLayoutParams();
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.title).setVisibility(View.VISIBLE);
			mBottomMenu.setVisibility(View.VISIBLE);
			lp.height = ((int)(300 * mDensity));
			mbFull     = false;
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.title).setVisibility(View.GONE);
			lp.height = mScreenWidth ;
			mBottomMenu.setVisibility(View.GONE);
			mbFull     = true;
		}
		mPlayBackRl.setLayoutParams(lp);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 设备断开监听回调
	 * @param id
	 * @param loginid
	 * @param ip
	 * @param port
	 */
	@Override
	public void onDisConnect(int id, long loginid, byte[] ip, long port) {
		// A lost device connection ends the activity.
		this.finish();
	}

	@Override
	public void OnClicked(int id) {

	}

	/**
	 * 发送的消息返回时，系统调用此接口
	 * @param msg Message
	 */
	@Override
	@SuppressLint("NewApi")
	public void MyHandleMessage(Message msg) {
		// Runs on the handler thread for every code posted by workers, SDK callbacks and the clip
		// countdown.
		switch (msg.what) {
		case MSG_OPEN_VIDEO:
			// 打开录像的结果
			if (msg.arg2 == 1) {
				// Times become seconds since midnight. Example: begin 10:15:30 and end 10:45:00
				// give 36930 and 38700, so the seek bar max is 1770.
				FileData filedata = (FileData) mFileDataList.get(mFilePos).getSerializable("filedata");
				mStartTime = filedata.stBeginTime.hour * 3600 + filedata.stBeginTime.minute * 60
						+ filedata.stBeginTime.second;
				mEndTime = filedata.stEndTime.hour * 3600 + filedata.stEndTime.minute * 60
						+ filedata.stEndTime.second;
				mTotalTime = mEndTime - mStartTime;
				OutputDebug.OutputDebugLogD(getClass().toString(), "mTotalTime:" + mTotalTime);
				mWndHolder.mSeekBar.setMax(mTotalTime);
				OutputDebug.OutputDebugLogD(MYLOG, "打开录像成功，正在缓冲数据");
				Toast.makeText(this, getString(R.string.open_video_s), Toast.LENGTH_SHORT).show();
			} else if (msg.arg2 == 2) {
				if (isWndShowing()) {
					setWndShow(false);
				}
				Toast.makeText(this, getString(R.string.open_video_f), Toast.LENGTH_SHORT).show();
				OutputDebug.OutputDebugLogD(MYLOG, "打开录像失败");
			}
			break;
		case MSG_PLAY_FINISH:
			// 播放完成
			Toast.makeText(getApplicationContext(), R.string.play_completed,Toast.LENGTH_SHORT).show();
			if (isWndShowing()) {
				setWndShow(false);
			}
			if (mScreen_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			// After a file ends, the lowest remaining selected position starts and leaves the
			// selection, so selected files play in list order.
			TreeMap<Integer, Boolean> selectedfilemap = new SoftReference<TreeMap<Integer, Boolean>>(mFileAdapter.getSelectedFile()).get();
			int key;
			if (selectedfilemap == null) {
                selectedfilemap = mFileAdapter.getSelectedFile();
            }
			if (selectedfilemap != null) {
				Iterator<Integer> iter = selectedfilemap.keySet().iterator();
				if (iter.hasNext()) {
					key = iter.next();
					onLocateFile(key);
					selectedfilemap.remove(key);
				}
			}
			break;
		// arg2 2 means playing, 3 paused and 0 stopped; onPlayStateLs only posts state 2.
		case MSG_PLAY_PAUSE:
			if (msg.arg2 == 2) {
				Toast.makeText(this, getString(R.string.playing), Toast.LENGTH_SHORT).show();
				OutputDebug.OutputDebugLogD(MYLOG, getString(R.string.playing));

			} else if (msg.arg2 == 3) {
				Toast.makeText(this, getString(R.string.pause), Toast.LENGTH_SHORT).show();
				OutputDebug.OutputDebugLogD(MYLOG, getString(R.string.pause));
			} else if (msg.arg2 == 0) {
				Toast.makeText(this, getString(R.string.stop), Toast.LENGTH_SHORT).show();
				OutputDebug.OutputDebugLogD(MYLOG, getString(R.string.stop));
			}
			break;
		// Both search results stop the pull-to-refresh header and bind whatever list the worker
		// produced; MSG_NO_FILE also toasts.
		case MSG_FIND_FILE:
			onWaitDlgDismiss();
			mFileList.stopRefresh();
			if (mFileDataList != null) {
				mFileAdapter.setData(mFileDataList);
				mPlayState = MyConfig2.PlayState.MPS_PREPARE;
			}
			break;
		case MSG_NO_FILE:
			onWaitDlgDismiss();
			mFileList.stopRefresh();
			if (mFileDataList != null) {
				mFileAdapter.setData(mFileDataList);
				mPlayState = MyConfig2.PlayState.MPS_PREPARE;
			}
			Toast.makeText(getApplicationContext(), R.string.search_f,Toast.LENGTH_SHORT).show();
			break;
		case MSG_FINSH_ACTIVITY:
			onWaitDlgDismiss();
			finish();
			break;
		// Download progress from onRPlayBackCompleted, already scaled for the row.
		case MSG_PLAY_BACK_PERCENTAGE:
			mFileAdapter.updateProgress(msg.arg1, msg.arg2);
			break;
		case MSG_SHOW_PLAY_BACK:
			mWndHolder.mPlayBackVV.setVisibility(View.VISIBLE);
			break;
			
		// The row is shown full and its position is found from the handle. With
		// "video_download_type" 0 the file is queued for conversion. The worker starts only when
		// the queue was empty; otherwise the running worker takes the new item before it exits.
		case MSG_PLAY_BACK_STATE_DOWNLOAD_ALL:
			mFileAdapter.updateProgress(msg.arg1, FileAdapter.PROGRESS_FULL);
			long lDownLoadHandle = (Long)msg.obj;
			int position   = mDownLoadHandleHashMap.get(lDownLoadHandle);
			mVideoDownLoadType = getSharedPreferences("my_pref",Context.MODE_PRIVATE).getInt("video_download_type", 0);
			if (mVideoDownLoadType == 0) {
				synchronized (mConvertFileList) {
					Bundle data = new Bundle();
					data.putInt("Position", position);
					data.putString("VideoPath", mCurVideoPath);
					if (mConvertFileList.isEmpty()) {
						mConvertFileList.add(data);
						H264ToMp4();
					} else {
						mConvertFileList.add(data);
					}
				}	
			}
			// The finished handle is stopped and cleared, which frees the slot so the next
			// download below can begin.
			if (mDownLoadHandle != 0) {
				getNetSdk().StopGetFile(mDownLoadHandle);
				mDownLoadHandle = 0;
			}
			TreeMap<Integer, Boolean> selectedfilemap2 = new SoftReference<TreeMap<Integer, Boolean>>(mFileAdapter.getSelectedFile()).get();
			if (selectedfilemap2 == null) {
                selectedfilemap2 = mFileAdapter.getSelectedFile();
            }
			// The finished position is removed from the selection in case it is still there, and
			// the lowest remaining position starts downloading.
			if (!selectedfilemap2.isEmpty()) {
				selectedfilemap2.remove(mDownLoadHandleHashMap.get(lDownLoadHandle));
				Iterator<Integer> iter = selectedfilemap2.keySet().iterator();
				if (iter.hasNext()) {
					key = iter.next();
					onDownLoadFile(key);
				}
			}
			break;
		// Ends the five-second share preview started by onShowPicture.
		case MSG_DEL_SHARE_FILE:
			mWndHolder.share_rl.setVisibility(View.GONE);
			if (mPicBitmap != null) {
				mPicBitmap.recycle();
				mPicBitmap = null;
			}
			break;
		case 10:
			reshowComposer();
			break;
		// Hides the composer buttons, then starts a clip only when the recorder is in state 1 or 5
		// and the view's play status is 2.
		case 11:
			ComposerButtonAnimation.startAnimations(mWndHolder.mComposerButtonsWrapper, InOutAnimation.Direction.OUT);
	        mWndHolder.mCutBtn.startAnimation(mWndHolder.mRotateStoryAddButtonOut);
			
			if (mWndHolder.mPlayBackVideoView.getRecordState() == 1
				 || mWndHolder.mPlayBackVideoView.getRecordState() == 5) 
			{
				//播放状态再开启录像机
				if (mWndHolder.mPlayBackVideoView.mplaystatus == 2) {
					File videoFile = mWndHolder.mPlayBackVideoView.onStartRecord();
					if (videoFile != null) {
						mWndHolder.mCutBtn.onStart();
						int id = msg.arg1;
						// Button index to length: 0 gives 15 s, 1 gives 30, 2 gives 60, 3 gives
						// 90, 4 gives 180 and 5 gives 360.
						if (id <= 3) {
					        mCutTotalTimes = id == 0 ? 15 : id * 30;
					    } 
					    else if (id == 4) {
					        mCutTotalTimes = 180;
					    } 
					    else if (id == 5) {
						    mCutTotalTimes = 360;
					    }

						// As with the tap path, any earlier countdown is shut down before a new
						// one ticks every second from one second on.
						try {
							//再次调起前先关闭原有的计时线程
			        		if (mCutCountdown != null && mCutService != null) {
			            		mCutService.shutdown();
			            		mCutService     = null;
			            		mCutCountdown   = null;
	            			}
    		                
	            			mCutCountdown = new CutCountdown();
			                mCutService    = Executors.newScheduledThreadPool(1);
			                mCutService.scheduleAtFixedRate(mCutCountdown, 1000, 1000,
				                        						TimeUnit.MILLISECONDS);
				            mCurTimeCount = 0;
						} catch (Exception e) {
				        	if (mCutCountdown != null && mCutService != null) {
				        		mCutService.shutdown();
				        		mCutService     = null;
				        		mCutCountdown   = null;
	        				}
						}
					}
				}
			}
			break;
		case 12:
			// A clip of a chosen length shows its share on the cut button and stops at its end,
			// as a tap on the button would stop it.
			if (mCutTotalTimes > 0 && mWndHolder.mPlayBackVideoView.getRecordState() == 3) {
				// Example: 45 ticks of a 90-second clip give 0.5, half the ring; at tick 90
				// performClick stops the clip through the tap path.
				mWndHolder.mCutBtn.setProgress(mCutPercentage);
				if (mCurTimeCount >= mCutTotalTimes) {
					mWndHolder.mCutBtn.performClick();
				}
			}
			break;
		// Conversion result from H264ToMp4: arg2 is CONVERT_OK or CONVERT_FAILED for row arg1.
		case 13:
			mFileAdapter.updateProgress(msg.arg1, msg.arg2);
			break;
		default:
			break;
		}

	}
	
	/**
	 * 服务器返回结果回调
	 * @param msg 消息
	 * @param ex 对象
	 * @return 0
	 */
	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		// No FunSDK results are handled here; it always returns 0.
		return 0;
	}

	/**
	 * 监听当前在回播窗口的进度
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeLs = new SeekBar.OnSeekBarChangeListener() {
		// On release, a real drag seeks to a whole percent of the file with command 5, and
		// playback then resumes even without a seek. Example: progress 885 of 1770 gives 885 * 100
		// / 1770 = 50. Integer division rounds down.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mTotalTime > 0 && mbSeek) {
				mPercentage = (mProgress * 100) / mTotalTime;
				getNetSdk().PlayBackControl(mlPlayHandle, 5, mPercentage);
				mbSeek = false;
			}
			mWndHolder.mPlayBackVideoView.onPlay();
			getNetSdk().PlayBackControl(mlPlayHandle, 1, 0);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Playback pauses while the thumb is held, so position ticks stop moving it.
			mWndHolder.mPlayBackVideoView.onPause();
            getNetSdk().PlayBackControl(mlPlayHandle, 0, 0);
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Position ticks also land here through setProgress, but only a user change marks a
			// seek.
			mProgress = progress;
			if (fromUser && mTotalTime > 0) {
				mbSeek = true;
			}
		}
	};

	/**
	 * Each composer button keeps its index and Runnable; a click hands both to
	 * startComposerButtonClickedAnimations, which posts message 11 with the index.
	 */
	private class ComposerLauncher implements View.OnClickListener {
        private final Class<? extends Activity> cls;
        private final Runnable runnable;
        private int id;

        public final Runnable DEFAULT_RUN = new Runnable() {
            @Override
            public void run() {
                startActivityForResult(new Intent(RemotePlayBackActivity.this, ComposerLauncher.this.cls), 1);
            }
        };

        ComposerLauncher(Class<? extends Activity> activityClass, Runnable runnable, int id) {
            this.cls = activityClass;
            this.runnable = runnable;
            this.id= id;
        }

        @Override
        public void onClick(View view) {
            startComposerButtonClickedAnimations(view, runnable,id);
        }
    }

	/**
	 * 播放画面单击回调：显示或隐藏控制栏，暂停时恢复播放
	 */
	private MyGLSurfaceView.MyOneCallBack myOneCallBack = new MyGLSurfaceView.MyOneCallBack() {
		// A tap on the video hides the control bars and composer buttons when they show. With the
		// bars hidden it shows them again while playing, or resumes playback while paused.
		@Override
		public void onClick(int pos,MotionEvent e) {
			if (mWndHolder.mBottomRl.getVisibility() == View.VISIBLE) {
				mWndHolder.mBottomRl.setVisibility(View.GONE);
				mWndHolder.mTitleRl.setVisibility(View.GONE);
				if (mWndHolder.mAreButtonsShowing) {
					ComposerButtonAnimation.startAnimations(mWndHolder.mComposerButtonsWrapper, InOutAnimation.Direction.OUT);
		            mWndHolder.mCutBtn.startAnimation(mWndHolder.mRotateStoryAddButtonOut);
				}
        		mWndHolder.mAreButtonsShowing = false;
			} 
			else if (mPlayState == MyConfig2.PlayState.MPS_PLAYING) {
				mWndHolder.mBottomRl.setVisibility(View.VISIBLE);
				mWndHolder.mTitleRl.setVisibility(View.VISIBLE);
			} 
			else if (mPlayState == MyConfig2.PlayState.MPS_PAUSE){
				onPlayorPause(MyConfig2.PlayState.MPS_PLAYING);
				mWndHolder.mPlayCtrlBtn.setVisibility(View.GONE);
				mPlayState = MyConfig2.PlayState.MPS_PLAYING;
			}
		}

	};
	
	/**
	 * MyVideoView中录像回调
	 */
	private MyVideoView.OnPlayStateListener onPlayStateLs = new MyVideoView.OnPlayStateListener() {
		/**
		 * 当前播放状态
		 *
		 */
		@Override
		public void onPlayState(int pos,final int playstate, int width, int height) {
			// State 0 means the recording ended and posts MSG_PLAY_FINISH. State 2 posts
			// MSG_PLAY_PAUSE unless the pool is already shut down. Other states are ignored.
			switch (playstate) {
			case 0:
				GetHandler().sendEmptyMessage(MSG_PLAY_FINISH);
				break;

			case 2:
				if (mThreads != null 
					  && mThreads.isShutdown()) 
				{
					return;
				}
				Message msg = Message.obtain();
				msg.arg1 = pos;
				msg.arg2 = playstate;
				msg.what = MSG_PLAY_PAUSE;
				GetHandler().sendMessage(msg);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 当前播放时刻的回调
	 */
	private MyVideoView.OnPlayBackPosListener onPlayBackPosLs = new MyVideoView.OnPlayBackPosListener() {
		/**
		 * 当前在第pos秒处播放
		 * @param pos 播放时刻
		 */
		@Override
		public void onPlayBackPos(int pos) {
			// pos is seconds since midnight. A value past the end time is moved back by 3600
			// before the start is subtracted. Example with start 36930 and end 38700: pos 41000
			// becomes 37400, so the bar shows 470.
			if (pos >= 0) {
				if (pos > mEndTime) {
					pos = pos - 3600;
			    }
				mCurTime = pos - mStartTime;
				mWndHolder.mSeekBar.setProgress(mCurTime);
			}
		}
	};

	/**
	 * 监听滑动手势事件
	 **/
	private MyGLSurfaceView.OnMyTouchListener onMyTouchLs = new MyGLSurfaceView.OnMyTouchListener() {
		public void onMyTouchEvent(MotionEvent event) {
			// Swipes only work once a file list exists. A horizontal move of more than 100 px from
			// touch-down switches files on release.
			if (mFileDataList != null) {
				// 获取触控位置的x、y坐标
				x = event.getX();
				y = event.getY();
				// 获取动作类型
				switch (event.getAction()) {
				// 按下事件
				case MotionEvent.ACTION_DOWN:
					// state is 0 after touch-down, 2 while moving and 1 after release.
					state = 0;
					StartX = x;
					StartY = y;

					mTouchStartX = event.getX();
					mTouchStartY = event.getY();
					break;

				// 移动事件
				case MotionEvent.ACTION_MOVE:
					state = 2;
					break;

				// 松开事件
				case MotionEvent.ACTION_UP:
					// 修改状态标志状态
					state = 1;
					// A swipe left plays the next file and a swipe right the previous one. Past
					// either end the index is clamped to the list size or to 0. Example: with four
					// files, a left swipe from index 3 stores 4 and plays nothing, and a later
					// right swipe plays index 3.
					if (mTouchStartX - x > 100) {
						if (++mFilePos < mFileDataList.size()) {
							onLocateFile(mFilePos);
						} 
						else {
							mFilePos = mFileDataList.size();
						}
					} 
					else if ((x - mTouchStartX) > 100) {
						if (--mFilePos >= 0) {
							onLocateFile(mFilePos);
						} 
						else {
							mFilePos = 0;
						}
					}

					// Resetting the start point means a release without a new touch-down measures
					// from 0.
					mTouchStartY = mTouchStartX = 0;
					break;
				default:
					break;
				}
			}
		};
	};

	/**
	 * 监听列表单项点击事件
	 */
	private AdapterView.OnItemClickListener onItemClickLs = new AdapterView.OnItemClickListener() {
		/**
		 * 回调抬起事件。
		 * @param parent ListView对象
		 * @param view 被点击的文件列表布局
		 * @param position View在Adapter中的位置
		 * @param id View在Adapter中的ID。
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is ignored and the others shift down by one, so position 1 plays file 0.
			if (position > 0) {
				onLocateFile(position - 1);
			}
		}
	};

	private AbsListView.OnScrollListener onScrollLs = new AbsListView.OnScrollListener() {
		/**
		 * 声明一个滚动状态改变时的回调
		 * @param view mListView对象
		 * @param scrollState 滚动状态
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		/**
		 * 滚动时的回调
		 * @param view ListView对象
		 * @param firstVisibleItem 第一个可见项在Adapter中的位置
		 * @param visibleItemCount 可见列表项的个数
		 * @param totalItemCount 总的列表项个数
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * 实现列表刷新的接口类
	 **/
	private MyListView.IXListViewListener iXListViewLs = new MyListView.IXListViewListener() {
		/**
		 * 执行线程池中取回存储文件的操作，然后通过Handle发送更新列表的消息。
		 */
		@SuppressLint("NewApi")
		@Override
		public void onRefresh() {
			// Same search, sort and post as onSearch, without the wait dialog, since the list's
			// refresh header shows progress.
			mThreads.execute(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {

					mFileDataList = onSearchFile();

					Collections.sort(mFileDataList, new Comparator<Bundle>() {

						@Override
						public int compare(Bundle arg0, Bundle arg1) {
							return (arg1
									.getString("filename", "1")
									.compareTo(arg0.getString("filename", "2")));
						}

					});

					if (mThreads != null && mThreads.isShutdown()) {
						return;
					}
					synchronized (mMarkMap) {
						if (mMarkMap.containsKey(mMark)) {
							if (mFileDataList != null && mFileDataList.size() > 0) {
								GetHandler().sendEmptyMessage(MSG_FIND_FILE);
							} else {
								GetHandler().sendEmptyMessage(MSG_NO_FILE);
							}
						}
					}
				}
			});
		}

		@Override
		public void onLoadMore() {
			// Load-more is disabled in initLayout; stopping at once just resets the footer.
			mFileList.stopLoadMore();
		}

	};

	/**
     * 监听下载按钮点击状态
     */
    private FileAdapter.OnDownLoadClickListener onDownLoadClickls = new FileAdapter.OnDownLoadClickListener() {

        @Override
        public void onClick(int pos, int state, View view) {
            // Pause and resume reuse the playback control call on the row's download handle, with
            // 1 to continue and 0 to pause.
            if (state == FileAdapter.STATE_RESUME) {
                // 继续下载:调用录像播放控制
                getNetSdk().PlayBackControl((Long) (mFileDataList.get(pos).get("downloadhandle")), 1, 0);
                OutputDebug.OutputDebugLogD("RemotePlayBackActivity", "正在下载");
            } else if (state == FileAdapter.STATE_PAUSE) {
                // 暂停下载:调用录像播放控制
                getNetSdk().PlayBackControl((Long) (mFileDataList.get(pos).get("downloadhandle")), 0, 0);
                OutputDebug.OutputDebugLogD("RemotePlayBackActivity", "暂停下载");
            }
        }
    };

	/**
	 * 实现录像回调
	 **/
	private NetSdk.OnRPlayBackCompletedListener onRPlayBackCompleted = new NetSdk.OnRPlayBackCompletedListener() {

		/**
		 * 回调获取录像下载进度
		 *
		 * @param lPlayHandle 回调的句柄
		 * @param lTotalSize 总文件的大小
		 * @param lDownLoadSize 当前下载的文件大小
		 * @param dwUser 用户数据
		 */
		@Override
		public void onRPlayBackCompleted(long lPlayHandle, long lTotalSize,
				long lDownLoadSize, long dwUser) {
			// Only handles in mDownLoadHandleHashMap report row progress, as downloaded size *
			// PROGRESS_FULL / total size; a quarter of the file gives a quarter of PROGRESS_FULL.
			// The long product is cast to int after the division.
			if (lTotalSize > 0 && lDownLoadSize > 0) {
				if (mDownLoadHandleHashMap.get(lPlayHandle) != null) {
					Message msg = Message.obtain();
					msg.what = MSG_PLAY_BACK_PERCENTAGE;
					msg.arg1 = mDownLoadHandleHashMap.get(lPlayHandle);
					msg.arg2 = (int) (lDownLoadSize * FileAdapter.PROGRESS_FULL / lTotalSize);
					GetHandler().sendMessage(msg);
				}
			}
			// Callbacks for the open playback handle only update the view's download state. For
			// other handles, a non-positive downloaded size marks the end: download handles post
			// MSG_PLAY_BACK_STATE_DOWNLOAD_ALL with the handle and position, and any other handle
			// posts MSG_PLAY_FINISH.
			if (lPlayHandle == mlPlayHandle) {
				mWndHolder.mPlayBackVideoView
						.setPlayBackDownLoadState(2);
			} else {
				if (lDownLoadSize <= 0) {
					OutputDebug.OutputDebugLogD("RemotePlayBackActivity","下载或播放结束");
					if (mDownLoadHandleHashMap.get(lPlayHandle) != null) {
						Message msg = Message.obtain();
						msg.what = MSG_PLAY_BACK_STATE_DOWNLOAD_ALL;
						msg.obj  = lPlayHandle;
						msg.arg1 = mDownLoadHandleHashMap.get(lPlayHandle);
						GetHandler().sendMessage(msg);
					} else {
						GetHandler().sendEmptyMessage(MSG_PLAY_FINISH);
					}
				}
			}
		}
	};
	
	/**
	 * Sub-connection drops are only logged; playback and downloads keep going.
	 */
	@Override
	public void onSubDisConnect(long lLoginID, int type, long nChannel) {
		OutputDebug.OutputDebugLogD("RemotePlayBackActivity", "loginId:"+lLoginID+"type:"+type);
	}
	
	/**
	 * Groups the playback window's views, the GL view with its MyVideoView and renderer, the
	 * composer clip controls and the share panel; initLayout fills every field.
	 */
	private class WndHolder {
        //关闭按钮
        public Button mCloseBtn;
        //全屏按钮
        public Button mFullBtn;
        //文件名
        public TextView mFileNameTv;
        // 播放按钮
        public Button mPlayCtrlBtn;
        //暂停按钮
        public ImageButton mPauseCtrlBtn;
        //进度条
        public SeekBar mSeekBar;
        //截图显示
        public ImageView mCaptureIv;
        //截图按钮
        public ImageView mCaptureBtn;
        //进度条布局
        public RelativeLayout mBottomRl;
        public RelativeLayout mTitleRl;
        //播放view
        public MyGLSurfaceView mPlayBackVV;

        public Animation mRotateStoryAddButtonIn;
        public Animation mRotateStoryAddButtonOut;
        /**
         * True while the composer buttons are shown; toggles, taps and clip choices keep it in
         * step with the animations.
         */
        public boolean mAreButtonsShowing;

        public ViewGroup mComposerButtonsWrapper;
        public RingProgressView mCutBtn;

        // 操作的videoview
        public MyVideoView mPlayBackVideoView;

        public MyGLRenderer renderer;
        /*
        * 分享截图和视频
        * */
        public ImageView 		share_iv;
        public RelativeLayout 	share_rl;
        public TextView			share_tv;
    }

    /**
     * Runs on the scheduler thread once a second. It counts a second, recomputes the recorded
     * share and posts message 12, where the handler draws the ring and stops a fixed-length clip.
     * With mCutTotalTimes 0 the float division gives infinity rather than throwing, and message 12
     * skips that case.
     */
    class CutCountdown implements Runnable {
        @Override
        public void run() {
            mCurTimeCount++;
            mCutPercentage = (float) (mCurTimeCount) / mCutTotalTimes;
            GetHandler().sendEmptyMessage(12);
        }
    }
    
    /**
	 * 视频类型的Holder
	 */
	private class VideoTypeHolder {
		/**
		 * Views of the video-type selector: the label row that opens the popup, and the popup's
		 * list with its adapter.
		 */
		public RelativeLayout  mVideoTypeRl;
		public PopupWindow     mVideoTypeSelDlg;
		public TextView        mVideoTypeTv;
		public MyAdapter       mAdpater;
		public ListView        mListView;
	}
	
	/**
	 * Converts queued downloads one at a time on a single worker. Each row is pointed at the
	 * ".mp4" path before its conversion starts. The result is posted as message 13, and the H.264
	 * file is deleted only when the conversion returns 1.
	 */
	private void H264ToMp4() {
		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				// Takes the head of mConvertFileList and removes it only after conversion. This
				// keeps the list non-empty while work is pending, so new downloads are just
				// appended. The worker ends under the lock when it removed the last one.
				while (true) {
					if (!mConvertFileList.isEmpty()) {
						Bundle data = mConvertFileList.get(0);
						// 取出待转换的H.264视频
						int position = data.getInt("Position");
						// The MP4 path is everything before ".h264" plus ".mp4", so "… 120s.h264"
						// becomes "… 120s.mp4".
						String h264VideoPath = data.getString("VideoPath");
						// 1、 查找“点”的位置
						int pos = h264VideoPath.indexOf(".h264");
						// 2、获取“点”前面的字符（即视频保存前缀）
						String mp4VideoPath = h264VideoPath.substring(0, pos) + ".mp4";
						// 3、保存转换为mp4视频地址
						mFileAdapter.updateFilePath(position, mp4VideoPath);
						OutputDebug.OutputDebugLogD("RemotePlayBackActivity",
								"aviVideoPath:" + mp4VideoPath);
						OutputDebug.OutputDebugLogD("RemotePlayBackActivity",
								"h264VideoPath:" + h264VideoPath);
						int iret = getNetSdk().H264ToAVI(h264VideoPath,mp4VideoPath);
						OutputDebug.OutputDebugLogD("RemotePlayBackActivity","iret:" + iret);
						// A result of -2 gets exactly one more attempt, and any result other than
						// 1 counts as a failure.
						if (iret == -2) {
							iret = getNetSdk().H264ToAVI(h264VideoPath, mp4VideoPath);
						}
						Message msg = Message.obtain();
						msg.what = 13;
						msg.arg1 = position;
						if (iret == 1) {
							msg.arg2 = FileAdapter.CONVERT_OK;
							// 删除H.264视频文件
							File file = new File(h264VideoPath);
							if (file.exists()) {
								file.delete();
							}
						} else {
							msg.arg2 = FileAdapter.CONVERT_FAILED;
						}
						GetHandler().sendMessage(msg);
						OutputDebug.OutputDebugLogD("RemotePlayBackActivity","H264ToAVI iret:" + iret);
						// The item leaves the queue only after its conversion. Removing it and
						// checking for emptiness under the lock means an item added by the handler
						// either stays pending for this loop or finds the queue empty and starts a
						// new worker.
						synchronized (mConvertFileList) {
							mConvertFileList.remove(data);
							if (mConvertFileList.isEmpty()) {
								break;
							}
						}
					} else {
						break;
					}
					// A 100 ms pause separates consecutive conversions.
					SystemClock.sleep(100);
				}
			}
		});
	}
}
