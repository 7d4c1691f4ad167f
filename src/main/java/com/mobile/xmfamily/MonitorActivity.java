/*
 * Shows live video from channel 0 of one logged-in device, with snapshot, clip recording,
 * press-and-hold talk, pan/tilt control, stream quality switching and an orientation lock.
 * MyOnCreate picks a renderer and registers the instance in the static mMarkMap, then initData
 * opens the channel on a worker thread. Results come back as numbered messages to MyHandleMessage,
 * which drives the wait-dialog progress, reconnect retries and UI refreshes. onClick, onOpenChn,
 * TimeRun and MyHandleMessage check the instance's mark in mMarkMap before acting, so they do
 * nothing once onDestroy has removed it. Teardown runs through onClear, either from the back key
 * via onMyDestroy, which sets mbDestroy, or from onDestroy when the screen closes another way.
 */
package com.mobile.xmfamily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.G;
import com.lib.MsgContent;
import com.mobile.xmfamily.config.MyConfig2;
import com.mobile.xmfamily.dialog.XMPromptDlg;
import com.mobile.xmfamily.utils.Define;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.MyUtils;
import com.mobile.xmfamily.utils.OutputDebug;
import com.mobile.xmfamily.view.MyThreeCheckBtn;
import com.mobile.xmfamily.view.MyThreeCheckBtn.OnThreeClickListener;
import com.mobile.xmfamily.view.RingProgressView;
import com.mobile.xmfamily.xminterface.ZoomListenter;
import com.ui.base.BaseActivity;
import com.xm.ChnInfo;
import com.xm.GlobalData;
import com.xm.H264DecoderIF;
import com.xm.MyConfig;
import com.xm.NetSdk.OnAlarmListener;
import com.xm.NetSdk.OnDisConnectListener;
import com.xm.SDK_CONFIG_ENCODE_SIMPLIIFY;
import com.xm.audio.AudioParam;
import com.xm.audio.VoiceIntercom;
import com.xm.javaclass.SDK_EncodeConfigAll_SIMPLIIFY;
import com.xm.utils.LogManager;
import com.xm.video.MyGLES20Support;
import com.xm.video.MyGLRenderer;
import com.xm.video.MyGLSurfaceView;
import com.xm.video.MyGLSurfaceView.MyOneCallBack;
import com.xm.video.MyGLSurfaceView.OnPTZScrollListener;
import com.xm.video.MyGLSurfaceView.OnPTZStopListener;
import com.xm.video.MySurfaceView;
import com.xm.video.MyVideoView;
import com.xm.view.MyDirection;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the OnClickListener for the title, capture, audio, share and lock buttons, and as the
 * OnDisConnectListener, so a dropped device connection finishes the screen.
 */
@SuppressLint("NewApi")
public class MonitorActivity extends BaseActivity implements OnClickListener, OnDisConnectListener{
	private static final String MYLOG = "MonitorActivity";
	private static final int SHOW_TIME = 200;
	private static final int END_TIME = 201;//结束时间
	private String mDevType;
	private String mSN;
	private File mPicFile;
	private File mVidFile;
	/**
	 * Decides the render path: below MIN_VERSION the GL view vv is shown, otherwise the
	 * SurfaceView vv1. The field is static, so each MyOnCreate rewrites it for every instance, and
	 * a decode_strategy of 0 forces it to 0 and thus to the GL path.
	 */
	private static int sys_version=Build.VERSION.SDK_INT;
	private static final int MIN_VERSION = 16;
    /**
     * Registry of live instances keyed by mMark. An instance is present from MyOnCreate until
     * onDestroy, and work that arrives after removal is dropped. onClick, onOpenChn, TimeRun,
     * MyHandleMessage and onDestroy lock on the map itself while checking it.
     */
    private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
    /**
     * Key of this instance in mMarkMap, taken from the application's counter in MyOnCreate.
     */
    private long mMark = 0;
    /**
     * Set once teardown starts. onMyDestroy sets it before onClear, so onDestroy does not clear a
     * second time. Reconnects and handler cases check it before touching the video view.
     */
    private boolean mbDestroy = false;
	/**
	 * SDK handle of the open real-play session, where 0 means none. It is written by onOpenChn,
	 * the reconnect runnable, the stream switch and onClear.
	 */
	private long mPlayhandle;
	private long mlVoiceHandle = 0;//记录语音对讲句柄
	/**
	 * Values used here are 0 idle, 7 starting and 5 talking. The talk button starts a session only
	 * from 0 or 5, and the stop worker resets the state to 0.
	 */
	private int miVoiceState = 0;//记录语音状态
	private ViewHolder mViewHolder;
    private PTZHolder mPTZHolder;
    private AnimationDrawable mAnimationDrawable; 
    private boolean mbDevDisConnect;
    private boolean mbPTZ = false;
    private boolean mbFullScreen;
    private int mStreamType = 1;//0主码流 1辅码流
    private SharedPreferences mSp;
	private int mSocketStyle;
	private Bitmap mPicBitmap;
	private ScheduledExecutorService mCutService;//切片定时器
	private CutCountdown mCutCountdown;//切片线程
	private int mCutTotalTimes = 0;//切片总次数
	private int mCurTimeCount = 0;//当前次数
	private float mCutPercentage = 0f;//切片百分比
	/**
	 * Chooses what the share panel opens: 0 opens the last snapshot in mPicFile, set by
	 * onShowPicture, and 1 opens the last clip in mVidFile, set when recording stops.
	 */
	private int mShareType= 0;
    /**
     * Debounce flag for the talk button. Once a touch passes, the flag is set under mLock and a
     * one-shot Timer clears it 1 s later, so more touches in that second cannot start another
     * session. ACTION_UP is handled whether or not the flag is set.
     */
    private boolean mbMoreClick = false;
    private byte []mLock = new byte[1];
    private int mImage_index =0;
    private ExecutorService mThreads;
    private int mVideoStrategy = 0;
    private AudioManager mAudioManager = null;
    private AlertDialog mExitDialog = null;
    private VoiceIntercom mVoiceIntercom = null;
    private int mCurVolume;
    private int mMaxVolume;
	private int mAutoRotate;
	private PowerManager mPowerManager = null;
	private WakeLock mWakeLock = null;
	private SDK_EncodeConfigAll_SIMPLIIFY mEncodeInfos = null;
	private LogManager mLogManager = LogManager.getInstance(new File(MyPath.getPATH_LOG()+"/log.txt"));
	private boolean mbVoicecom = false;//是否可以进行语音对话
    /**
     * Tick count of the wait-dialog progress. TimeRun2 advances it, and the SHOW_TIME case reads
     * it, using 70, 99 and 200 as switch points.
     */
    private int mTimeCount;
    private TimeRun mTimeRun;
    private ScheduledExecutorService mTimeService;
    private TimerTask mTimerTask;
    private Timer mSoundTimer; 

	//打开通道失败后等待3秒重连
	Runnable MyReconnectORun = new Runnable()
	{
		// Queued by handler case 3 after a failed open. It pauses about 3 s, posts message 100
		// with arg1 1 to update the status text, and opens the channel again. Another failure
		// posts 3, which queues this runnable once more, so retries repeat roughly every 3 s until
		// one succeeds or mbDestroy is set.
		@Override
		public void run()
		{
			synchronized (this)
			{
				try
				{
					// wait releases the runnable's monitor during the 3000 ms pause, so another
					// queued copy of this runnable can enter meanwhile.
					wait(3000);
					if(!mbDestroy)
					{
						Message msg = Message.obtain();
						msg.arg1 = 1;
						msg.what = 100;
						GetHandler().sendMessage(msg);
						ChnInfo lpChnInfo = new ChnInfo();
						lpChnInfo.nStream = mStreamType;
						// Reopens with the current mStreamType, so a retry keeps the quality the
						// user last picked.
						mPlayhandle = getNetSdk().onRealPlay(0, GlobalData.mLoginId, lpChnInfo);
						// The result is acted on only while this instance is still registered in
						// mMarkMap. After onDestroy removes it, a late handle is stopped instead.
						if(mMarkMap.containsKey(mMark))
						{
							if(mPlayhandle != 0)
							{
								getNetSdk().setDataCallback(mPlayhandle);
								GetHandler().sendEmptyMessageDelayed(2, 100);
							}
							else
							{
								GetHandler().sendEmptyMessageDelayed(3, 100);
							}
						}
						else if(mPlayhandle != 0)
						{
							getNetSdk().onStopRealPlay(mPlayhandle);
							mPlayhandle = 0;
						}
					}
					notify();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Routes menu list taps by position to MenuItemClick.
	 */
	private AdapterView.OnItemClickListener onMenuItemCL = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			MenuItemClick(position);
		}
	};

	/**
	 * Registers the instance before any view or thread exists, so early callbacks already pass the
	 * mMarkMap check. The full wake lock acquired here is released in onDestroy. sys_version must
	 * be settled before initLayout, which picks the visible view from it, and before initData,
	 * which tests GLES 2.0 support only on the GL path.
	 */
	@Override
	public void MyOnCreate(Bundle savedInstanceState) 
	{
		OutputDebug.OutputDebugLogD(MYLOG, "id:"+mMark);
		mMark = ((XMFamilyApplication) getApplication()).getMarkCount();
		mMarkMap.put(mMark, true);
		setContentView(R.layout.monitor);
		// Cached pool that runs channel opening, stream switching and intercom start and stop off
		// the UI thread. It is shut down in onDestroy.
		mThreads = java.util.concurrent.Executors.newCachedThreadPool();
		mPowerManager = ((PowerManager) getSystemService(POWER_SERVICE));
		mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		mWakeLock.acquire();
		
		SharedPreferences sp = getSharedPreferences("my_pref", MODE_PRIVATE);
		int strategy = sp.getInt("decode_strategy", 0);
		// A decode_strategy of 0, which is also the default, sets 0, below MIN_VERSION, and
		// selects the GL view. Any other value uses the real SDK level, such as 21, and selects
		// the SurfaceView.
		if(strategy == 0)
		{
			sys_version = 0;
		}
		else 
			sys_version=Build.VERSION.SDK_INT;
		initLayout();
		initData();
	}
	
	/**
	 * Binds every view into mViewHolder and mPTZHolder, hooks listeners to the SDK and the views,
	 * and reads the intent extras devtype, sn and socketstyle. Both video surfaces are given to
	 * one MyVideoView, and the one made visible by sys_version shows the picture.
	 */
	private void initLayout() 
	{
		mViewHolder = new ViewHolder();
		mViewHolder.vv = ((MyGLSurfaceView) findViewById(R.id.vv));
		mViewHolder.vv.setMyTwoCallBack(new MyGLSurfaceView.MyTwoCallBack()
		{		
			// A double tap toggles the video between stretched and aspect-preserving display, and
			// onVideoFull's result tells which mode it switched to.
			@Override
			public void setOnDoubleTap(int position, MotionEvent e) 
			{
				if (mViewHolder.videoview.onVideoFull())
					Toast.makeText(MonitorActivity.this, R.string.stretch_show, Toast.LENGTH_SHORT)
							.show();// 拉伸模式
				else
					Toast.makeText(MonitorActivity.this,	R.string.scale_show, Toast.LENGTH_SHORT)
					.show();//等比例模式	
			}
		});
		mViewHolder.vv1 = ((SurfaceView) findViewById(R.id.vv1));
        if (sys_version < MIN_VERSION) 
		{
			mViewHolder.vv.setVisibility(View.VISIBLE);
		}
		else
		{
			mViewHolder.vv1.setVisibility(View.VISIBLE);
		}
        mViewHolder.renderer = new MyGLRenderer(mViewHolder.vv);
		mViewHolder.videoview = new MyVideoView(this, 0, sys_version,mViewHolder.renderer);
	    mViewHolder.videoview.setSurfaceView(mViewHolder.vv1);
	    mViewHolder.videoview.setOnPlayStateListener(new MyVideoView.OnPlayStateListener()
	    {
			@Override
			public void onPlayState(int pos, int playstate, int width,
					int height) 
			{
				// State 8 from the video view ends connecting, but only while the wait dialog is
				// up and a channel is open. The dialog and its progress timer stop, and mTimeCount
				// is reset for the next open. The pan/tilt guide shows until onHideGuide stores
				// ptz_guide_hide.
				if(playstate == 8 && isWaitDlgShowing() && mPlayhandle != 0&&!mbDestroy)
				{
					onWaitDlgDismiss();			
					onStopTimeRun2();
					mTimeCount = 0;
					mSp = getSharedPreferences("my_pref", MODE_PRIVATE);
					if(!mSp.getBoolean("ptz_guide_hide", false))
					{
						onShowGuide(findViewById(R.id.ptz_guide_ll));
					}
					mLogManager.writeLog("获取视频数据成功");
				}
			}
		});
		mViewHolder.vv.setEGLContextClientVersion(2);
		mViewHolder.vv.setRenderer(mViewHolder.renderer);
		mViewHolder.vv.setOneCallBack(OnMyOneCallBack);
		// Portrait height is 16:9 of the screen width, using integer division: a screen 1080 px
		// wide gives 1080*9/16 = 607 px.
		int w=mScreenWidth;
		int h=w*9/16;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				w, h);
		layoutParams.gravity = Gravity.CENTER;
		mViewHolder.vv.setLayoutParams(layoutParams);
		mViewHolder.vv1.setLayoutParams(layoutParams);
		mViewHolder.vv1.setOnClickListener(OnMyOneCallBack_V2);
		mViewHolder.vv.setOnPTZScrollListener(onPTZScrollLs);
		mViewHolder.vv.setOnPTZStopListener(onPTZStopLs);
		mViewHolder.vv.setWndTouchType(1);
		mViewHolder.videoview.initRecord(MyPath.getPATH_VIDEO(this));
		mViewHolder.vv.setBackgroundResource(R.drawable.wndsel);
		mViewHolder.titlerl = (RelativeLayout) findViewById(R.id.title);
		mViewHolder.fullwind = (Button) findViewById(R.id.full_wnd_btn);
		mViewHolder.bottomtr = (TableRow) findViewById(R.id.bottom_tr);
		mViewHolder.backBtn = (ImageButton) findViewById(R.id.title_btn1);
		mViewHolder.backBtn.setImageResource(R.drawable.back);
		mViewHolder.backBtn.setOnClickListener(this);
		mViewHolder.logoIv = ((ImageView) findViewById(R.id.title_btn2));
		mViewHolder.logoIv.setVisibility(View.VISIBLE);
		mViewHolder.logoIv.setImageResource(R.drawable.monitor);
		mViewHolder.direction = (MyDirection)findViewById(R.id.direction);
		mViewHolder.direction.onInit(new int[] {R.drawable.up_selected,	R.drawable.down_selected, R.drawable.left_selected,
			R.drawable.right_selected,R.drawable.left_up_selected,R.drawable.left_down_selected,R.drawable.right_up_selected,R.drawable.right_down_selected});
		
		mViewHolder.loginig_rl = (RelativeLayout) findViewById(R.id.logining);
		mViewHolder.progress_iv = (ImageView) findViewById(R.id.progress);
		mAnimationDrawable = (AnimationDrawable) mViewHolder.progress_iv.getDrawable();
		mAnimationDrawable.start();
		mViewHolder.connect_statetv = (TextView) findViewById(R.id.connect_state);
		
		// A disconnect finishes the activity. The listener is removed again in onDestroy.
		getNetSdk().setOnDisConnectListener(this);
		getNetSdk().setOnAlarmListener(OnMyAlarmLs);
		getNetSdk().onStopAlarmMsg(false);//开启接收seek 的Alarm信息
		
		mPTZHolder = new PTZHolder();
		mPTZHolder.ptzrl = (RelativeLayout) findViewById(R.id.ptz);
		mPTZHolder.ptzrl.setOnClickListener(OnMyPTZCL);
		mPTZHolder.up = (ImageButton) findViewById(R.id.ptz_up);
		mPTZHolder.up.setOnTouchListener(OnMyPTZTL);
		mPTZHolder.down = (ImageButton) findViewById(R.id.ptz_down);
		mPTZHolder.down.setOnTouchListener(OnMyPTZTL);
		mPTZHolder.left = (ImageButton) findViewById(R.id.ptz_left);
		mPTZHolder.left.setOnTouchListener(OnMyPTZTL);
		mPTZHolder.right = (ImageButton) findViewById(R.id.ptz_right);
		mPTZHolder.right.setOnTouchListener(OnMyPTZTL);
		mPTZHolder.left_up = (ImageButton) findViewById(R.id.ptz_leftup);
		mPTZHolder.left_up.setOnTouchListener(OnMyPTZTL);
		mPTZHolder.left_down = (ImageButton) findViewById(R.id.ptz_leftdown);
		mPTZHolder.left_down.setOnTouchListener(OnMyPTZTL);
		mPTZHolder.right_up = (ImageButton) findViewById(R.id.ptz_rightup);
		mPTZHolder.right_up.setOnTouchListener(OnMyPTZTL);
		mPTZHolder.right_down = (ImageButton) findViewById(R.id.ptz_rightdown);
		mPTZHolder.right_down.setOnTouchListener(OnMyPTZTL);
        
		mViewHolder.lock= (ImageButton) findViewById(R.id.title_btn3);
		mViewHolder.lock.setVisibility(View.VISIBLE);
		mViewHolder.lock.setImageResource(R.drawable.lock);
		mViewHolder.lock.setOnClickListener(this);
		mViewHolder.stream_cb = (MyThreeCheckBtn) findViewById(R.id.title_btn5);
		mViewHolder.stream_cb.setMsg(R.string.network_disable_click);
		mViewHolder.stream_cb.setVisibility(View.VISIBLE);
		// setRes takes three normal images followed by their three selected forms, in the order
		// fluency, standard, high. onThreeClickLs handles a choice.
		mViewHolder.stream_cb.setRes(new int[] { R.drawable.fluency_sel,
						R.drawable.standard_def_sel, R.drawable.high_def_sel, R.drawable.fluency_selected,
						R.drawable.standard_def_selected, R.drawable.high_def_selected });
		mViewHolder.stream_cb.setOnThreeClickListener(onThreeClickLs);
		
		mViewHolder.cut_btn = (RingProgressView) findViewById(R.id.cut_btn);
		mViewHolder.cut_btn.setDensity(mDensity);
		mViewHolder.cut_btn.setOnClickListener(new OnClickListener()
		{
			// Record toggle. During recording a tap stops the clip. Otherwise a tap starts a new
			// clip and, when a file comes back, a fresh 1 s CutCountdown schedule.
			@Override
			public void onClick(View v) 
			{
				//3：正在录像
				if(mViewHolder.videoview.getRecordState() == 3)
				{
					mViewHolder.cut_btn.onStop();
					mShareType= 1;
					// mCurTimeCount counts 1 s ticks since the start, so a value of 2 means under
					// 3 s: the clip is stopped with false and the warning is shown. From 3 on, the
					// clip is stopped with true, and its path is shown when a file comes back.
					if(mCurTimeCount < 3)
					{
						mVidFile = mViewHolder.videoview.onStopRecord(false);
						Toast.makeText(MonitorActivity.this, R.string.record_time_alarm, Toast.LENGTH_LONG)
						.show();
					}
					else
					{
						mVidFile = mViewHolder.videoview.onStopRecord(true);
						if(mVidFile != null)
						{
							Toast.makeText(MonitorActivity.this, getString(R.string.record_s)+":"+mVidFile.getPath(), Toast.LENGTH_LONG)
							.show();
						}
					}
					if(mCutCountdown != null && mCutService != null)
					{	
						mCutService.shutdown();
						mCutService = null;
						mCutCountdown = null;
					}
				}
				else
				{
					try 
					{
						mVidFile = mViewHolder.videoview.onStartRecord();
						mViewHolder.cut_btn.onStart();
						if(mVidFile != null)
						{
							// Any earlier countdown is shut down first, so only one schedule
							// advances mCurTimeCount, and the count restarts at 0 for this clip.
							if(mCutCountdown != null && mCutService != null)
							{
								mCutService.shutdown();
								mCutService = null;
								mCutCountdown = null;
							}
							mCutCountdown = new CutCountdown();
							mCutService = Executors.newScheduledThreadPool(1);
							mCutService.scheduleAtFixedRate(mCutCountdown, 1000, 1000,	TimeUnit.MILLISECONDS);
							mCurTimeCount = 0;
						}
					} 
					catch (Exception e) 
					{
						// If starting throws, the countdown schedule is torn down so that no ticks
						// run without a recording.
						if(mCutCountdown != null && mCutService != null)
						{
							mCutService.shutdown();
							mCutService = null;
							mCutCountdown = null;
						}
					}
				}
			}
		});
		
		mViewHolder.capture_ib = (ImageView) findViewById(R.id.capture_ib);
		mViewHolder.capture_ib.setOnClickListener(this);
		mViewHolder.audio_ib = (ImageView) findViewById(R.id.audio_ib);
		mViewHolder.audio_ib.setOnClickListener(this);
		
		mViewHolder.voice_mail_talk_iv = (ImageView) findViewById(R.id.voice_mail_talk_iv);
		mViewHolder.voice_mail_talk_iv.setVisibility(View.INVISIBLE);
		mViewHolder.voice_mail_talk_iv.setOnTouchListener(new OnTouchListener() 
		{
			// Press-and-hold talk. A touch that passes the debounce mutes playback on ACTION_DOWN
			// and starts a session from state 0 or 5, and ACTION_UP always unmutes and stops.
			// Returning false lets the view's own touch handling run, which keeps isPressed
			// current for onStartVoiceIntercom and case 102.
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(!mbMoreClick)
				{
					synchronized (mLock)
					{
						mbMoreClick = true;	
					}
					new java.util.Timer().schedule(new java.util.TimerTask()
					{ 
					    public void run() 
					    { 
					    	synchronized (mLock)
							{
								mbMoreClick = false;
							}
					    } 
					}, 1000);
					
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						OutputDebug.OutputDebugLogE(MYLOG, "miVoiceState:"+miVoiceState);
						mViewHolder.vv.setAudioCtrl(0);//关闭声音
						if(miVoiceState == 0 || miVoiceState == 5)
						{	
							onStartVoiceIntercom();
						}  
					}
				}
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mViewHolder.vv.setAudioCtrl(1);//打开声音
					onStopVoiceIntercom();
				}
				return false;
			}
		});
		// Capture format for the intercom comes from getAudioParam, and results are posted to the
		// same handler.
		mVoiceIntercom = new VoiceIntercom(GetHandler(), getAudioParam(), this);
		mViewHolder.voice_info_iv = (ImageView) findViewById(R.id.voice_info_iv);
		mAudioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);  
		// Maximum and current media volume are read once here, for onMySoundAdjustLs to scale
		// against.
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
		mCurVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		mViewHolder.mTitleName_tv = ((TextView) findViewById(R.id.title_name));
		mViewHolder.mTitleName_tv.setText(R.string.title_monitor);
		
		mViewHolder.share_rl = ((RelativeLayout) findViewById(R.id.share_rl));
		mViewHolder.share_rl.setOnClickListener(this);
		mViewHolder.share_iv = ((ImageView) findViewById(R.id.share_iv));
		mViewHolder.share_tv = ((TextView) findViewById(R.id.share_tv));
		
		
        initWaitDlg(false,false,0);
		Intent it = getIntent();
		mDevType = it.getStringExtra("devtype");
		mSN = it.getStringExtra("sn");
		// A missing socketstyle defaults to 2, and initData treats only 0 as the main-stream case.
		mSocketStyle = it.getIntExtra("socketstyle", 2);
		// Talk is offered only when the device type ends with an entry of CAN_TALK_DEVICE_LIST. A
		// null devtype leaves the button hidden and mbVoicecom false.
		for(String tempStr : Define.CAN_TALK_DEVICE_LIST)
		{
			if(mDevType != null && mDevType.endsWith(tempStr))
			{
				mViewHolder.voice_mail_talk_iv.setVisibility(View.VISIBLE);
				mbVoicecom = true;
				break;
			}
		}
	}
	
	/**
	 * On the GL path, a device without OpenGL ES 2.0 only gets a warning dialog, and no channel is
	 * opened. Otherwise the wait dialog appears and a worker opens the channel, then posts message
	 * 13 to refresh the lock, stream and talk buttons.
	 */
	private void initData() 
	{
		if(sys_version == 0 && !MyGLES20Support.detectOpenGLES20(this))
		{
			MyGLES20Support.getNoSupportGLES20Dialog(this);
		}
		else
		{
		   // mAutoRotate mirrors the system auto-rotate setting: 1 means rotation follows the sensor,
		   // and 0 means locked.
		   mAutoRotate = Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		   onWaitDlgShow();
		   mThreads.execute(new Runnable() 
		   {
			@Override
			public void run() 
			{
				// The first decoded frame is saved in the temp folder under the serial number only
				// once per device. That happens when the folder exists, mSN passes isSn and no
				// file of that name is there yet.
				if(new File(MyPath.getPATH_TEMP()).exists() && MyUtils.isSn(mSN) 
						&& !new File(MyPath.getPATH_TEMP()+File.separator+mSN).exists())
				{
					mViewHolder.videoview.isSaveFirstFrame(true, MyPath.getPATH_TEMP()+File.separator+mSN);
				}
				else
					mViewHolder.videoview.isSaveFirstFrame(false, MyPath.getPATH_TEMP()+File.separator+mSN);
				// A socketstyle of 0 opens the main stream and passes 3 to setThreeEnable. Any
				// other value opens the sub stream and passes 2.
				if(mSocketStyle == 0)
				{
					mViewHolder.stream_cb.setThreeEnable(3);
					mStreamType = 0;
					onOpenChn();
				}
				else 
				{
					mViewHolder.stream_cb.setThreeEnable(2);
					mStreamType = 1;
					onOpenChn();
				}
				mSp = getSharedPreferences("my_pref", MODE_PRIVATE);
				mVideoStrategy = mSp.getInt("video_strategy", 0);
				// A video_strategy of 0 or 1 sets a video buffer count of 10, and 2 sets 30. Other
				// values leave the SDK setting as it is.
				if(mVideoStrategy == 0 || mVideoStrategy == 1)
				{
					getNetSdk().SetVBufferCount(10);
				}
				else if(mVideoStrategy == 2)
				{
					getNetSdk().SetVBufferCount(30);
				}
				GetHandler().sendEmptyMessage(13);
			}
		});
	  }
	}
	
	/**
	 * Fetches the device's simplified encode configuration into a fresh mEncodeInfos. The buffer
	 * is sized by G.Sizeof of the object and filled by the SDK with channel -1 and a 5000 ms
	 * timeout, then unpacked by G.BytesToObj. On failure it logs the SDK error and returns false,
	 * and mEncodeInfos stays a blank object.
	 */
	private boolean getEncodeConfig()
    {
        //需要传入的信息
        mEncodeInfos = new SDK_EncodeConfigAll_SIMPLIIFY();
       
        byte[] buf = new byte[G.Sizeof(mEncodeInfos)];
        OutputDebug.OutputDebugLogD(MYLOG, "size:"+G.Sizeof(mEncodeInfos));
        boolean bret = getNetSdk().H264DVRGetDevConfig2( GlobalData.mLoginId,  MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, 
        		-1, buf, 5000, GlobalData.mCurDevType);
        if(bret)
        {
        	G.BytesToObj(mEncodeInfos, buf);
            return true;
        }
        else 
        {
            OutputDebug.OutputDebugLogD(MYLOG, "error:"+getNetSdk().GetLastError());
            return false;
		}
    }
	
    /**
     * Edits the extra-stream format of entry 0 of mEncodeInfos and writes the whole structure back
     * with the same channel and timeout as the read. Choice 0 sets 25 fps, resolution 3 and bit
     * rate 100, and choice 1 sets 6 fps, resolution 0 and bit rate 300. Any other choice writes
     * the fetched values back unchanged. getEncodeConfig must have filled mEncodeInfos first.
     */
    private boolean setEncodeConfig(int type)
    {
        //修改的数据信息
    	switch(type)
		{
		case 0:
		    {
		    	mEncodeInfos.st_0_vEncodeConfigAll[0].st_1_dstExtraFmt.st_0_vfFormat.st_4_nFPS = 25;
		    	mEncodeInfos.st_0_vEncodeConfigAll[0].st_1_dstExtraFmt.st_0_vfFormat.st_1_iResolution = 3;
		    	mEncodeInfos.st_0_vEncodeConfigAll[0].st_1_dstExtraFmt.st_0_vfFormat.st_5_nBitRate = 100;
		 	}
			break;
		case 1:
		    {
		     	mEncodeInfos.st_0_vEncodeConfigAll[0].st_1_dstExtraFmt.st_0_vfFormat.st_4_nFPS = 6;
			 	mEncodeInfos.st_0_vEncodeConfigAll[0].st_1_dstExtraFmt.st_0_vfFormat.st_1_iResolution = 0;
			 	mEncodeInfos.st_0_vEncodeConfigAll[0].st_1_dstExtraFmt.st_0_vfFormat.st_5_nBitRate = 300;
			}
			break;
		}
    	return getNetSdk().H264DVRSetDevConfig2(GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, 
    			-1,G.ObjToBytes(mEncodeInfos), 5000, GlobalData.mCurDevType);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key tears down through onMyDestroy, which sets mbDestroy, clears the session
		// and finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			onMyDestroy();
		}
		return super.onKeyUp(keyCode, event);
	}

	// 重载KeyUp函数
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View arg0) 
	{
		// Clicks are ignored once onDestroy has removed this instance from mMarkMap.
		synchronized (mMarkMap) 
		{
			if (!mMarkMap.containsKey(mMark)) 
			{
				return;
			}
		}
		switch (arg0.getId())
		{
		case R.id.title_btn1:
			onMyDestroy();
			break;
		case R.id.title_btn3:	
			// Locking pins the current orientation, using reverse landscape for landscape and
			// portrait otherwise. Unlocking lets the orientation follow the sensor. The new state
			// is then written to the system auto-rotate setting, so it also holds outside this
			// screen.
			if(mAutoRotate == 1)//锁屏
			{
			    mViewHolder.lock.setImageResource(R.drawable.lock);//锁屏
			    if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
			    {
			    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			    }
			    else
			    {
			        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			    }
			    mAutoRotate = 0;
			    Toast.makeText(MonitorActivity.this, R.string.lock, Toast.LENGTH_SHORT).show();
		    }
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				mViewHolder.lock.setImageResource(R.drawable.unlock);
			    mAutoRotate = 1;
			    Toast.makeText(MonitorActivity.this, R.string.unlock, Toast.LENGTH_SHORT).show();
			}
			Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, mAutoRotate);
			break;
		  case R.id.capture_ib:
			    // Saves a snapshot of the current frame in the photo folder. When a file comes
			    // back, a thumbnail appears in the share panel.
			    mPicFile = mViewHolder.videoview.OnCapture(this, MyPath.getPATH_PHOTO(this));
			    if(mPicFile != null)
			    {
					onShowPicture(mPicFile.getAbsoluteFile().toString());
					Toast.makeText(this, getString(R.string.capture_success)+":"+mPicFile.getAbsoluteFile().toString(),
							Toast.LENGTH_SHORT).show();
			    }
			    else 
				{
					Toast.makeText(this, R.string.capture_failed,Toast.LENGTH_SHORT).show();
				} 
			break;
		  case R.id.audio_ib:
			    // Sound can be toggled only while no talk session holds a voice handle, and the
			    // choice is saved as audio_switch.
			    if(mlVoiceHandle == 0)
			    {
			        SharedPreferences bell = getSharedPreferences("my_pref",MODE_PRIVATE);// 0 仅此应用程序可以使用， 1 所有程序可以使用
					SharedPreferences.Editor editor = bell.edit();
					if(mViewHolder.vv.getAudioState() == 0)//声音关闭
					{
						mViewHolder.vv.setAudioCtrl(1);
						mViewHolder.audio_ib.setImageResource(R.drawable.audio_selected);
						editor.putBoolean("audio_switch", true);
					}
					else
					{
						mViewHolder.vv.setAudioCtrl(0);
						mViewHolder.audio_ib.setImageResource(R.drawable.audio_sel);
						editor.putBoolean("audio_switch", false);
					}
					editor.commit();
				}
			break;
		case R.id.voicecom_ib:
			    // Starts or stops a session, depending on whether a voice handle is held, but only
			    // from state 0 or 5, so a tap during starting is ignored.
			    if(miVoiceState == 0 || miVoiceState == 5)
			    {
			    	if(mlVoiceHandle == 0)
			    	{
			    		onStartVoiceIntercom();
			    	}
				    else
					{
					   onStopVoiceIntercom();
				    }
			    }
			break;	
		case R.id.share_rl:
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    // mShareType selects the last snapshot or the last clip, and the file is opened
			    // with ACTION_VIEW.
			    if(mShareType == 0)
			    {
			    	intent.setDataAndType(Uri.fromFile(mPicFile), "image/*");
				    startActivity(intent);
			    }
			    else
			    {
			    	 intent.setDataAndType(Uri.fromFile(mVidFile), "video/mp4");
					 startActivity(intent);
			    }
			break;
        }
    }

	// onStopVoiceIntercom touches views and the orientation: the pool runs it on the UI thread.
	private Runnable mStopVoiceRun = new Runnable()
	{
		@Override
		public void run()
		{
			onStopVoiceIntercom();
		}
	};

	/**
	 * Shows the voice icon and pins the current orientation for the session. A worker then opens
	 * the device voice channel, reusing any handle, prepares and starts local capture, and reports
	 * through message 102: obj 5 on success, 4 if prepare fails and 2 if no handle opens. If the
	 * button was already released, or start fails, the session is stopped on the UI thread
	 * instead; a failed start leaves obj null, which case 102 skips.
	 */
	private void onStartVoiceIntercom()
	{
		mViewHolder.voice_info_iv.setVisibility(View.VISIBLE);
		if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    }
	    else
	    {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		mThreads.execute(new Runnable() 
		{
			@Override
			public void run() 
			{
				miVoiceState = 7;//正在启动语音
				Message msg = GetHandler().obtainMessage(102);
				// Locking mVoiceIntercom orders this worker against the stop worker, so a release
				// cannot interleave with prepare and start.
				synchronized (mVoiceIntercom) 
				{
					if(mlVoiceHandle == 0)
					{
					    mlVoiceHandle = getNetSdk().StartVoiceComMR(GlobalData.mLoginId, 0);
					    OutputDebug.OutputDebugLogE(MYLOG, "mlVoiceHandle:"+mlVoiceHandle+"GlobalData.mLoginId:"+GlobalData.mLoginId);
					}
					if( mlVoiceHandle != 0 )
					{	
						// Checked after the handle open, which can be slow: a release during it
						// means the session is stopped rather than started.
						if(mViewHolder.voice_mail_talk_iv.isPressed())
						{
							if(mVoiceIntercom.prepare())
							{
								if(mVoiceIntercom.start(mlVoiceHandle)) 
								{
							     	msg.obj = 5;//启动成功
								}
								else
								{
									OutputDebug.OutputDebugLogE(MYLOG,"start error");
									runOnUiThread(mStopVoiceRun);
								}
							} 
							else 
							{
								OutputDebug.OutputDebugLogE(MYLOG,"prepare error");
								runOnUiThread(mStopVoiceRun);
								msg.obj = 4;//录音初始化失败
							}
							msg.sendToTarget();
						}
						else 
						{
							runOnUiThread(mStopVoiceRun);
						}
					}	 
					else 
					{
						msg.obj = 2;//打开对讲失败
						msg.sendToTarget();
					}
				}
			}
		});
	}

	/**
	 * Stops the icon animation at once. A worker then stops capture, closes the device voice
	 * handle and resets the state to 0 under the mVoiceIntercom lock. The orientation returns to
	 * the sensor only when auto-rotate is on; otherwise the pinned orientation stays.
	 */
	private void onStopVoiceIntercom()
	{
		onStopTimer();
		mThreads.execute(new Runnable()
		{
			@Override
			public void run() 
			{
				synchronized (mVoiceIntercom) 
				{
					if(mlVoiceHandle != 0)
					{
						mVoiceIntercom.stop(); 
						mVoiceIntercom.release(); 
						getNetSdk().StopVoiceCom(mlVoiceHandle);
						mlVoiceHandle = 0;
						OutputDebug.OutputDebugLogE(MYLOG,"onStopVoiceIntercom" );
					}
					miVoiceState = 0;
				}
			}
		});
		if(mAutoRotate == 1)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

    private MySurfaceView.OnSoundShowListener onMySoundShowLs = new MySurfaceView.OnSoundShowListener()
    {
		@Override
		public void onSoundShow(boolean bShow) 
		{
		} 
	}; 
    
	private MySurfaceView.OnSoundAdjustListener onMySoundAdjustLs = new MySurfaceView.OnSoundAdjustListener()
	{
		// Maps a level from 0 to 10 onto the media stream range: with mMaxVolume 15 and volume 4,
		// the result is (int)(15*0.4) = 6. FLAG_PLAY_SOUND makes the system play a feedback tone.
		@Override
		public void onSoundAdjust(int volume) 
		{
			mCurVolume = (int)(mMaxVolume*(volume/10.0));
			OutputDebug.OutputDebugLogD(MYLOG,"mCurVolume:"+mCurVolume+" mMaxVolume:"+mMaxVolume);
	        if(mAudioManager != null)
	        {
	        	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurVolume, AudioManager.FLAG_PLAY_SOUND);  
	        }
		}
	};
	
	/**
	 * Teardown runs in this order: stop alarm delivery, stop video, release the local intercom,
	 * end the device talk session on a separate thread so the SDK calls do not block, then stop
	 * real play. It is used on exit (from onMyDestroy, else from onDestroy) and from menu item 4.
	 */
	private void onClear()
	{
		getNetSdk().onStopAlarmMsg(true);//停止接收seek 的Alarm信息
		mViewHolder.videoview.onStop();
		mViewHolder.videoview.onClear();
		
		mVoiceIntercom.stop(); 
		mVoiceIntercom.release(); 
		if(mlVoiceHandle != 0)
		{
			// The handle is copied to a final local, so the thread closes this session even though
			// the field is reset to 0 right after.
			final long lVoiceHandle = mlVoiceHandle;
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					getNetSdk().ControlDVR(GlobalData.mLoginId, 5);
					getNetSdk().StopVoiceCom(lVoiceHandle);	
				}
			}).start();
			mlVoiceHandle = 0;
		}
		getNetSdk().onStopRealPlay(mPlayhandle);	
		mPlayhandle = 0;
	}

	protected void onMyDestroy() 
	{
		// mbDestroy is set first, so onDestroy skips its own onClear and pending handler work
		// stops touching the video view.
		mbDestroy = true;
		onClear();
		finish();
	}
	/**
	 * Starts the wait-dialog progress timer, then opens channel 0 with mStreamType. The handle is
	 * used only if the instance is still in mMarkMap. On success it registers the data callback,
	 * and message 2 starts the video view after 100 ms; on failure message 3 schedules a
	 * reconnect. A handle that arrives after teardown is closed again.
	 */
	private void onOpenChn()
	{
		 try 
		 {
			    onStartTimeRun2();
			    ChnInfo lpChnInfo = new ChnInfo();
			   	lpChnInfo.nStream = mStreamType;
			   	lpChnInfo.ChannelNo = 0;
				System.out.println("GlobalData.mLoginId:"+GlobalData.mLoginId);
				System.out.println("mStreamType:"+mStreamType);
				mLogManager.writeLog("start open channel");
				mPlayhandle = getNetSdk().onRealPlay(0, GlobalData.mLoginId, lpChnInfo);
				OutputDebug.OutputDebugLogD(MYLOG, "ddd:"+mMarkMap.containsKey(mMark));
				 synchronized (mMarkMap) 
				 {
					if (mMarkMap.containsKey(mMark)) 
					{
						if(mPlayhandle != 0)
						{
							getNetSdk().setDataCallback(mPlayhandle);// 设置回调函数
							GetHandler().sendEmptyMessageDelayed(2, 100);
						}
						else 
						{
							GetHandler().sendEmptyMessageDelayed(3, 100);
						}
					   
					} 
					else 
					{
						if(mPlayhandle != 0)
						{
							getNetSdk().onStopRealPlay(mPlayhandle);
							mPlayhandle = 0;
						}
					}
				 }
		  } 
		  catch (Exception e) 
		  {
			  e.printStackTrace();
		  }
	  }
	  
	  /**
	   * Decodes the saved file, shows a 150x120 copy in the share panel and recycles the full
	   * bitmap at once. Message 103 hides the panel and recycles the copy 6 s later. Setting
	   * mShareType to 0 makes the panel open this picture.
	   */
	  private void onShowPicture(String filename)
      {
		    mShareType= 0;
			Bitmap bitmap = BitmapFactory.decodeFile(filename);
	        mPicBitmap = Bitmap.createScaledBitmap(bitmap, 150, 120,true);
	        mViewHolder.share_rl.setVisibility(View.VISIBLE);
	        mViewHolder.share_iv.setImageBitmap(mPicBitmap);
	        mViewHolder.share_tv.setText(R.string.look_pic);
	        bitmap.recycle();
	        GetHandler().sendEmptyMessageDelayed(103, 1000*6);
      }
	  
	  private void MenuItemClick(int arg0)
	  {
		  // Position 2 toggles the pan/tilt panel, and position 4 clears the session without
		  // closing the screen. Other positions do nothing.
		  switch (arg0) 
		  {
		    case 2:
		    	if(mPTZHolder.ptzrl.getVisibility() == View.VISIBLE)
				{
					 mPTZHolder.ptzrl.setVisibility(View.INVISIBLE);
				}
				else
				{
					   mPTZHolder.ptzrl.setVisibility(View.VISIBLE);
				}
		    	break;
		    case 4:
		    	onClear();
		    	break;
		} 
	  }
	  
	@Override
	public void onConfigurationChanged( Configuration newConfig) 
	{
    	// The screen size is read again first, so the portrait 16:9 height uses the new width.
    	// Landscape fills the frame with both video views and hides the title and bottom bars, and
    	// portrait restores them. The talk button ends up visible only in portrait on a
    	// talk-capable device.
    	mScreenWidth=getWindow().getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight=getWindow().getWindowManager().getDefaultDisplay().getHeight();
    	
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			mViewHolder.vv.setLayoutParams(layoutParams);
			mViewHolder.titlerl.setVisibility(View.GONE);
			mViewHolder.bottomtr.setVisibility(View.GONE);// 隐藏信号强度和码流布局
			mViewHolder.voice_mail_talk_iv.setVisibility(View.INVISIBLE);
			mViewHolder.vv1.setLayoutParams(layoutParams);
		}	
		// 竖屏
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			int w=mScreenWidth;
			int h=w*9/16;
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					w, h);
			layoutParams.gravity = Gravity.CENTER;
			mViewHolder.vv.setLayoutParams(layoutParams);
			mViewHolder.titlerl.setVisibility(View.VISIBLE);// 显示标题布局
			mViewHolder.bottomtr.setVisibility(View.VISIBLE);// 显示信号强度和码流布局
			mViewHolder.vv1.setLayoutParams(layoutParams);
		}
		if(mbVoicecom && getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
		{
			mViewHolder.voice_mail_talk_iv.setVisibility(View.VISIBLE);
		}
		else
			mViewHolder.voice_mail_talk_iv.setVisibility(View.GONE);
		super.onConfigurationChanged(newConfig);
	}
	public AudioParam getAudioParam() 
    {  
    	// 8000 Hz mono 16-bit PCM, that is, 8000 samples of 2 bytes each, or 16000 bytes per
    	// second of captured voice.
    	AudioParam audioParam = new AudioParam();  
        audioParam.mFrequency = 8000;  
        audioParam.mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;  
        audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT; 
        return audioParam;
    }  
    
	/**
	 * View references filled once by initLayout and read from the UI thread and the worker
	 * threads.
	 */
	private class ViewHolder 
	{
		MyGLRenderer renderer;
		MyGLSurfaceView vv;
		SurfaceView vv1;
		FrameLayout fl;
		TextView connect_statetv;
		ImageView progress_iv;
		TextView mTitleName_tv;
		ImageButton backBtn;
		ImageView logoIv;
		ZoomListenter zl;
		RingProgressView cut_btn;
		Button fullwind;
		ImageView capture_ib;
		ImageView audio_ib;
		ImageView voice_mail_talk_iv;//留言对讲
		RelativeLayout titlerl;
		MyVideoView videoview;
		TableRow bottomtr;
		ImageButton lock;
		RelativeLayout loginig_rl;
		MyDirection direction;
		MyThreeCheckBtn stream_cb;
		ImageView voice_info_iv;
		RelativeLayout share_rl; 
		ImageView share_iv;
		TextView share_tv;
		
	}

	/**
	 * The eight pan/tilt buttons, all sharing OnMyPTZTL.
	 */
	private class PTZHolder 
	{
		RelativeLayout ptzrl;
		ImageButton up;
		ImageButton down;
		ImageButton left;
		ImageButton right;
		ImageButton left_up;
		ImageButton left_down;
		ImageButton right_up;
		ImageButton right_down;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1)
		{
			GetHandler().sendEmptyMessage(0);
		}
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	@Override
	public void onDestroy() 
	{	
		// Removes the instance from mMarkMap first, so late messages, clicks and channel results
		// are dropped. Then everything is released: a session still open, because the back key was
		// not used, is cleared; sound is muted; talk or its animation is stopped; and a running
		// clip is finished with the same 3-tick rule as the record button. Finally all timers and
		// the worker pool are shut down, the wake lock is released and decoder 0 is closed.
		synchronized (mMarkMap) 
		{
			if (mMarkMap.containsKey(mMark)) 
			{
				mMarkMap.remove(mMark);
			}
		}
		getNetSdk().removeDisConnectLs(this);// 删除设备断线监听器
		// Closed without the back key (device disconnect, error prompt): clear here.
		if(!mbDestroy)
		{
			onClear();
		}
		mbDestroy = true;
		if (mAnimationDrawable != null)
		{
			mAnimationDrawable.stop();// 停止播放
		}
		if(mViewHolder.vv.getAudioState() == 1)//声音打开
		{
			mViewHolder.vv.setAudioCtrl(0);
			mViewHolder.audio_ib.setImageResource(R.drawable.audio_sel);
		}
		// With a voice handle still held, the full stop path runs, and it also stops the
		// animation. Otherwise only the animation needs stopping.
		if(mlVoiceHandle != 0)
		{
			onStopVoiceIntercom();
		}
		else
		{
			onStopTimer();
		}
		if(mViewHolder.videoview.getRecordState() == 3)
		{
			if(mCurTimeCount < 3)
			{
				mViewHolder.videoview.onStopRecord(false);
			}
			else
				mViewHolder.videoview.onStopRecord(true);
		}
		if(mCutService != null)
		{
			mCutService.shutdown();
		}
		if(mTimeRun != null && mTimeService != null)
		{
			mTimeService.shutdownNow();
			mTimeService = null;
			mTimeRun = null;
		}
		onStopTimeRun2();
		mWakeLock.release();
		// shutdownNow interrupts workers still running, such as a reconnect that is waiting.
		mThreads.shutdownNow();
		H264DecoderIF.CloseDecoder(0);
		OnMyAlarmLs = null;
		super.onDestroy();
	}
	
	/**
	 * 开启/关闭设备对讲和录音功能
	 * @param bEnable
	 */
	private void onSetInterComConfig(boolean bEnable)
	{
		// Reads all 32 simplified encode entries and sets the audio flag on both the main and
		// extra formats of entry 0. It writes them back with 299 as the channel argument and a
		// 5000 ms timeout.
		SDK_CONFIG_ENCODE_SIMPLIIFY []mEncodeInfos = new SDK_CONFIG_ENCODE_SIMPLIIFY[32];
		for (int i = 0; i < 32; i++)
			mEncodeInfos[i] = new SDK_CONFIG_ENCODE_SIMPLIIFY();
		
		getNetSdk().H264DVRGetDevConfig(GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, 
				-1, mEncodeInfos, 5000);
		mEncodeInfos[0].dstExtraFmt.bAudioEnable = bEnable;
		mEncodeInfos[0].dstMainFmt.bAudioEnable = bEnable;
		getNetSdk().H264DVRSetDevConfig(GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, 
				299, mEncodeInfos, 5000);
    }	

    public void onVoiceMailTalk(View v)
    {
    	
    }
    
	public void onStopTimer()
	{
		// Cancels the animation Timer and task and nulls both, because a cancelled Timer cannot be
		// scheduled again; the next onStartTimer then builds new ones. The icon returns to
		// voice_init and is hidden.
		if(mSoundTimer != null)
		{
			mSoundTimer.cancel();
			mSoundTimer = null;
		}
		if(mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}
		mViewHolder.voice_info_iv.setImageResource(R.drawable.voice_init);
		mViewHolder.voice_info_iv.setVisibility(View.GONE);
	}
	
	public void onStartTimer()
	{
		// Creates the Timer and a task that posts message 14 with an index cycling 0, 1, 2, 0, and
		// so on, but schedules nothing itself. Handler case 102 schedules the task every 300 ms
		// right after calling onStopTimer and this method.
		mViewHolder.voice_info_iv.setVisibility(View.VISIBLE);
		if(mSoundTimer == null)
			mSoundTimer = new Timer();
		if(mTimerTask == null)
		{
			mTimerTask = new TimerTask()
			{
				@Override
				public void run() 
				{
					Message msg = Message.obtain();
					msg.what = 14;
					msg.arg1 = mImage_index;
					GetHandler().sendMessage(msg);
					mImage_index++;
					if(mImage_index >= 3)
					{
						mImage_index = 0;
					}
				}
			};
		}
	}
	
	class TimeRun implements Runnable
    {
		@Override
		public void run()
		{
			// Auto-hide task, first run 6 s after the bars appear. In landscape it posts 104,
			// which hides the bars and shuts this schedule down. If the screen is back in
			// portrait, it only shuts the schedule down.
			synchronized (mMarkMap)
            {
                if(mMarkMap.containsKey(mMark))
    			{
                	if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
    				{
    					GetHandler().sendEmptyMessage(104);
    				}
    				else if(mTimeRun != null && mTimeService != null)
    				{
    					mTimeService.shutdown();
    					mTimeService = null;
    					mTimeRun = null;
    				}
    			} 
            }	
		}
    }
	
	
	 /**
     ** OnClickListener
     */
    private android.view.View.OnClickListener OnMyOneCallBack_V2 = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// In landscape, one tap shows the bars and starts the 6 s auto-hide, and the next tap hides
			// them at once.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				if (!mbFullScreen) {
					mTimeRun = new TimeRun();
					mTimeService = Executors.newScheduledThreadPool(1);
					mTimeService.scheduleAtFixedRate(mTimeRun, 1000 * 6,
							1000 * 6, TimeUnit.MILLISECONDS);
					mViewHolder.titlerl.setVisibility(View.VISIBLE);
					mViewHolder.bottomtr.setVisibility(View.VISIBLE);
					mbFullScreen = true;
				} else {
					if (mTimeRun != null && mTimeService != null) {
						mTimeService.shutdown();
						mTimeService = null;
						mTimeRun = null;
					}
					mViewHolder.titlerl.setVisibility(View.GONE);
					mViewHolder.bottomtr.setVisibility(View.GONE);
					mbFullScreen = false;
				}
			}
		}
	};
	 
    
    //OnTouchListener
    private OnTouchListener OnMyPTZTL = new OnTouchListener()
	{	
		@Override
		public boolean onTouch(View v, MotionEvent e) 
		{
			// Each press sends a start command in the button's direction and each release sends a
			// stop, always on channel 0 with the same trailing arguments as the drag gesture. Any
			// other action, such as a move, also leaves bstop false and sends the start again.
			// Returning false leaves the event to the button's own handling.
			boolean bstop = false;
			if(e.getAction() == MotionEvent.ACTION_DOWN)
			{
				bstop = false;
			}  
			else if(e.getAction() == MotionEvent.ACTION_UP)
			{
				bstop = true;
			}  
			switch (v.getId()) 
			{
				case R.id.ptz_up:
					getNetSdk().PTZControl(GlobalData.mLoginId, 0, MyConfig2.PTZ_ControlType.TILT_UP, bstop, 4, 0, 0);
					break;
				case R.id.ptz_down:
					getNetSdk().PTZControl(GlobalData.mLoginId, 0, MyConfig2.PTZ_ControlType.TILT_DOWN, bstop, 4, 0, 0);
					break;
				case R.id.ptz_left:
					getNetSdk().PTZControl(GlobalData.mLoginId, 0, MyConfig2.PTZ_ControlType.PAN_LEFT, bstop, 4, 0, 0);
					break;
				case R.id.ptz_right:
					getNetSdk().PTZControl(GlobalData.mLoginId, 0, MyConfig2.PTZ_ControlType.PAN_RIGHT, bstop, 4, 0, 0);
					break;
				case R.id.ptz_leftup:
					getNetSdk().PTZControl(GlobalData.mLoginId, 0, MyConfig2.PTZ_ControlType.PAN_LEFTTOP, bstop, 4, 0, 0);
					break;
				case R.id.ptz_leftdown:
					getNetSdk().PTZControl(GlobalData.mLoginId, 0, MyConfig2.PTZ_ControlType.PAN_LEFTDOWN, bstop, 4, 0, 0);
					break;
				case R.id.ptz_rightup:
					getNetSdk().PTZControl(GlobalData.mLoginId, 0, MyConfig2.PTZ_ControlType.PAN_RIGTHTOP, bstop, 4, 0, 0);
					break;
				case R.id.ptz_rightdown:
					getNetSdk().PTZControl(GlobalData.mLoginId, 0, MyConfig2.PTZ_ControlType.PAN_RIGTHDOWN, bstop, 4, 0, 0);
					break;
			}
			return false;
		}
	};
	
	private OnClickListener OnMyPTZCL = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Tapping the panel background hides it, the same toggle as menu item 2.
			if(mPTZHolder.ptzrl.getVisibility() == View.VISIBLE)
			{
				mPTZHolder.ptzrl.setVisibility(View.INVISIBLE);
			}
			else
			{
				mPTZHolder.ptzrl.setVisibility(View.VISIBLE);	
			}
		}
	};
 
	/**
	 * OnDisConnectListener 
	 * */
	@Override
	public void onDisConnect(int id, long loginid, byte[] ip, long port)//设备断线监听器
	{
		// Records the disconnect for the dev_state result that case 8 returns, then finishes.
		// Since mbDestroy is still false, onDestroy runs onClear.
		OutputDebug.OutputDebugLogD("ConnectService", loginid+" disconnect");
		mbDevDisConnect = true;
		finish();
	
	}
	
	/**
	 * OnAlarmListener 
	 * */
	private OnAlarmListener OnMyAlarmLs = new OnAlarmListener() 
	{
        @Override
        public void onAlarm(long loginID, int channel,int iEvent, int iStatus, int[] buff) 
        {
        	// Packs the login id and channel into a Bundle and posts it as message 101. The event,
        	// status and buffer are not forwarded.
        	Message msg = Message.obtain();
        	Bundle bundle = new Bundle();
        	bundle.putLong("loginid", loginID);
        	bundle.putInt("channel", channel);
        	msg.obj = bundle;
        	msg.what = 101;
	        GetHandler().sendMessage(msg);
        }
	};
	
	/**
	 *  MyOneCallBack
     */
	private MyOneCallBack OnMyOneCallBack = new MyGLSurfaceView.MyOneCallBack() 
	{
		@Override
		public void onClick(int position, MotionEvent e) 
		{
			// Same show and hide toggle as OnMyOneCallBack_V2, but for the GL view, reacting only
			// to ACTION_DOWN.
			if(getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_PORTRAIT)
			{
				if (e.getAction() == MotionEvent.ACTION_DOWN) 
				{
					if (!mbFullScreen) 
				    {
					  mTimeRun = new TimeRun();
				      mTimeService = Executors.newScheduledThreadPool(1);
					  mTimeService.scheduleAtFixedRate(mTimeRun, 1000 * 6,
							1000 * 6, TimeUnit.MILLISECONDS);
					  mViewHolder.titlerl.setVisibility(View.VISIBLE);
					  mViewHolder.bottomtr.setVisibility(View.VISIBLE);
				      mbFullScreen = true;
				    } 
					else 
					{
					   if (mTimeRun != null && mTimeService != null)
					   {
						  mTimeService.shutdown();
						  mTimeService = null;
						  mTimeRun = null;
					   }
					mViewHolder.titlerl.setVisibility(View.GONE);
					mViewHolder.bottomtr.setVisibility(View.GONE);// 隐藏信号强度和码流布局
					mbFullScreen = false;
				   }
				}
			}
			
		}
	};
	
	class CutCountdown implements Runnable
	{
		@Override
		public void run() 
		{
			// Runs every second while recording. It counts elapsed seconds into mCurTimeCount and
			// posts message 12 after setting mCutPercentage as that count divided by
			// mCutTotalTimes.
			mCurTimeCount++;
			mCutPercentage = ((float)(mCurTimeCount)/mCutTotalTimes);
			GetHandler().sendEmptyMessage(12);
		}
	}
	
	private OnPTZScrollListener onPTZScrollLs = new OnPTZScrollListener()
	{
		@Override
		public void onPTZScroll(int direction) 
		{
			// A drag on the GL view starts one pan/tilt move: the first non-negative direction is
			// sent and shown on the direction overlay. mbPTZ then blocks further starts until
			// onPTZStopLs clears it, and negative directions are ignored.
			OutputDebug.OutputDebugLogD(MYLOG, "direction:"+direction);
			if(direction >= 0)
			{
				if(!mbPTZ)
				{
					getNetSdk().PTZControl(GlobalData.mLoginId, 0,direction,false,4,0,0);
					mViewHolder.direction.setVisibility(View.VISIBLE);
					mViewHolder.direction.setDirection(direction);
					mbPTZ = true;
				}
			}
		}
	};
	
	private OnPTZStopListener onPTZStopLs = new OnPTZStopListener() 
	{
		@Override
		public void onPTZStop(int direction) 
		{
			// Stops the move in the given direction, hides the overlay and lets the next drag
			// start a new move.
			getNetSdk().PTZControl(GlobalData.mLoginId, 0,direction,true,4,0,0);
			mViewHolder.direction.setVisibility(View.INVISIBLE);
			mbPTZ = false;
		}
	};
	
	private OnThreeClickListener onThreeClickLs = new OnThreeClickListener() 
	{
		@Override
		public void onClick(View view, final int pos)
		{
			// Choice 2 selects the main stream. Choices 0 and 1 select the sub stream and rewrite
			// its encoding through setEncodeConfig, which runs only after getEncodeConfig
			// succeeds. The channel is reopened only when the stream type actually changes: going
			// from choice 0 to choice 1 only rewrites the encoding. A reopen resets the progress
			// count and its 42 ms period, stops play and the video view, then calls onOpenChn.
			setWaitDlgInfo("");
			onWaitDlgShow();
			mThreads.execute(new Runnable() {
				
				@Override
				public void run() 
				{
					boolean bChange = false;
					if(pos != 2)
					{
						bChange = mStreamType == 0?true:false;
						mStreamType = 1;//辅码流
						if(!getEncodeConfig());
							else
								setEncodeConfig(pos);
					}
					else
					{
						bChange = mStreamType == 1?true:false;
						mStreamType = 0;//主码流
					}
					if(bChange)
					{
						mTimeCount = 0;
						mProgressPeriod = 42;
						getNetSdk().onStopRealPlay(mPlayhandle);
						mPlayhandle = 0;
						mViewHolder.videoview.onStop();
						onOpenChn();
					}
				}
			});
		}
	};

	/**
	 * Progress timer of the wait dialog. mProgressPeriod is read each time onStartTimeRun2 builds
	 * a schedule, so a change takes effect on the next start.
	 */
	private TimeRun2 mTimeRun2 = null;
	private ScheduledExecutorService mTimeService2 = null;
	private long mProgressPeriod = 42;
	private void onStartTimeRun2()
    {
		// Each call builds a new single-thread schedule, with the first tick after 10 ms and then
		// one every mProgressPeriod ms.
		mTimeRun2 = new TimeRun2();
		mTimeService2 = Executors.newScheduledThreadPool(1);
	    mTimeService2.scheduleAtFixedRate(mTimeRun2, 10, mProgressPeriod, TimeUnit.MILLISECONDS);
    }
    
    private void onStopTimeRun2()
    {
    	if(mTimeRun2 != null && mTimeService2 != null)
		{
			mTimeService2.shutdown();
			mTimeService2 = null;
			mTimeRun2 = null;
		}
    }
    
	private void onShowGuide(View view)
	{
		view.setVisibility(View.VISIBLE);
	}
	public void onHideGuide(View view)
	{
		// Stores ptz_guide_hide, so the state-8 handler does not show the guide again. It uses
		// mSp, which is set before the guide is shown.
		view.setVisibility(View.GONE);
		mSp.edit().putBoolean("ptz_guide_hide", true).commit();//第一次打开显示向导
	}
	private class TimeRun2 implements Runnable
    {
		@Override
		public void run()
		{
			mTimeCount++;
			GetHandler().sendEmptyMessage(SHOW_TIME);
		}
    }

	@Override
	public void OnClicked(int position) 
	{
	}
	@Override
	public void MyHandleMessage(Message msg) 
	{
		// Dispatches the numbered messages posted by workers, timers and listeners. Every message
		// is dropped once this instance is gone from mMarkMap.
		synchronized (mMarkMap) 
		{
			if (!mMarkMap.containsKey(mMark)) {
				return;
			}
		}
		switch (msg.what)
		{
		case 103:
			// Posted 6 s after a snapshot: hides the share panel and frees its thumbnail.
			mViewHolder.share_rl.setVisibility(View.GONE);
			if(mPicBitmap != null)
			{
				mPicBitmap.recycle();
				mPicBitmap = null;
			}
			break;
		case 104://updata full surface
			// Sent by TimeRun in landscape. It cancels the auto-hide schedule and hides both bars.
			if(mTimeRun != null && mTimeService != null)
			{
				mTimeService.shutdown();
				mTimeService = null;
				mTimeRun = null;
			}
			mViewHolder.titlerl.setVisibility(View.GONE);
			mViewHolder.bottomtr.setVisibility(View.GONE);// 隐藏信号强度和码流布局
			mbFullScreen = false;
			break;
		case 7:
			//正在退出，请稍等
			{
				ProgressBar pb = new ProgressBar(this);
				mExitDialog = new AlertDialog.Builder(this).create();
				mExitDialog.setMessage("正在退出，请稍等");
				mExitDialog.setView(pb);
				mExitDialog.show();
				try 
				{  
					Field field = mExitDialog.getClass().getSuperclass().getDeclaredField("mShowing");  
					field.setAccessible(true);  
					// 将mShowing变量设为false，表示对话框已关闭  
					field.set(mExitDialog, false);  
				} 
				catch (Exception e) 
				{  
					e.printStackTrace();  
				} 
			}
			break;
		case 8:
			if(mExitDialog != null && mExitDialog.isShowing())
			{
				mExitDialog.dismiss();
			}
			// Returns RESULT_OK with dev_state, which tells the caller whether the device
			// disconnected.
			Intent intent = new Intent();
			intent.putExtra("dev_state", mbDevDisConnect);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case 1:
			// Shows the connecting overlay with the disconnect text, then continues into case 2 to
			// restart the video view.
			mViewHolder.loginig_rl.setVisibility(View.VISIBLE);
			mAnimationDrawable.start();
			mViewHolder.connect_statetv.setText(getString(R.string.dev_disconnect));
			// fall through
		case 2:
			if(!mbDestroy)
			{
				mLogManager.writeLog("open channal success 正在获取视频数据");
				mViewHolder.videoview.initData();
			}
			break;
		case 3:
			if(!mbDestroy)
			{
				// Failed open: logs the SDK error, sets the status text and queues MyReconnectORun
				// on the pool.
				mLogManager.writeLog("open channal failed error:"+getNetSdk().GetLastError());
				mViewHolder.connect_statetv.setText(MyConfig2.VideoStatus[5]);
				mThreads.execute(MyReconnectORun);//重连
			}
			break;
		case 13:
			// Posted once initData has opened the channel. It syncs the lock icon with mAutoRotate
			// and marks the stream button as high for the main stream or fluency for the sub
			// stream. Talk button visibility is set by the same rule as in onConfigurationChanged.
			if(mAutoRotate == 1)
			{
				mViewHolder.lock.setImageResource(R.drawable.unlock);
			}
			else
			{
				mViewHolder.lock.setImageResource(R.drawable.lock);
			}
		    if(mStreamType == 0)
		     {
				mViewHolder.stream_cb.setBtnSelected(2, R.drawable.high_def_selected);
			 } 
		     else 
			 {
				mViewHolder.stream_cb.setBtnSelected(0, R.drawable.fluency_selected);//流畅 
			 }
		    if(mbVoicecom && getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
			{
				mViewHolder.voice_mail_talk_iv.setVisibility(View.VISIBLE);
			}
			else
				mViewHolder.voice_mail_talk_iv.setVisibility(View.GONE);
		    break;
		case 14:
			// Animation frame from the onStartTimer task: index 0, 1 or 2 picks one of three voice
			// images.
			if(msg.arg1 == 0)
				mViewHolder.voice_info_iv.setImageResource(R.drawable.voice_one);
			else if(msg.arg1 == 1)
			    mViewHolder.voice_info_iv.setImageResource(R.drawable.voice_two);
			else if(msg.arg1 == 2)
			    mViewHolder.voice_info_iv.setImageResource(R.drawable.voice_three);
			break;
		case 100:
			// Status text from the reconnect runnable, using arg1 as the index into VideoStatus.
			if(!mbDestroy)
			{
				mViewHolder.connect_statetv.setText(MyConfig2.VideoStatus[msg.arg1]);
			}
			break;
		case SHOW_TIME:
			// Wait-dialog progress, shown as mTimeCount% while it is below 100. Ticks 1 to 70 come
			// every 42 ms, about 2.9 s in all. At 70 the timer is rebuilt at 166 ms, so ticks 71
			// to 99 take about 4.8 s more. At 99 the timer stops and one more SHOW_TIME arrives 5
			// s later with the count set to 200; if the dialog is still up then, an error prompt
			// offers to close the screen.
			if(!mbDestroy && isWaitDlgShowing())
			{
				if(mTimeCount == 70)
				{
					onStopTimeRun2();
					//设置定时器的频率
					mProgressPeriod = 166;
					onStartTimeRun2();
				}
				else if(mTimeCount == 99)
				{
					onStopTimeRun2();
					GetHandler().sendEmptyMessageDelayed(SHOW_TIME, 5000);
					mTimeCount = 200;
				}
				else if(mTimeCount == 200)
				{
					onStopTimeRun2();
					XMPromptDlg.onShow(MonitorActivity.this, getString(R.string.video_show_error), new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
						}
					},new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							finish();
						}
					});
				}
				if(mTimeCount < 100)
				{
					setWaitDlgInfo(mTimeCount+"%");
				}
			}
    		break;
		case 102:
			// Result of onStartVoiceIntercom in msg.obj. A null obj, from a failed start, is
			// skipped.
			if(msg.obj == null)
			{
				break;
			}
			switch ((Integer)msg.obj) 
			{
			case 5:
				{
					// Success counts only if the button is still held. The animation is rebuilt
					// and scheduled every 300 ms, and the state becomes 5.
					if(mViewHolder.voice_mail_talk_iv.isPressed())
					{
						onStopTimer();
						onStartTimer();
						mSoundTimer.scheduleAtFixedRate(mTimerTask, 300, 300);
						miVoiceState = 5;//语音对讲启动成功
					}
				}
				break;
			case 2:
				// The voice handle could not be opened. The state returns to 0, so a new press can
				// try again.
				Toast.makeText(getApplicationContext(), "初始化失败", Toast.LENGTH_SHORT).show();
				miVoiceState = 0;//语音对讲可以启动
				break;
			case 4:
				{
					// Prepare failed. The dialog's OK button retries prepare and start with the
					// current voice handle.
					new AlertDialog.Builder(this)
				    .setMessage("开启对讲失败，请重试")
				    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				    {
					   @Override
					   public void onClick(DialogInterface dialog, int which) 
					   {
				    	   if (mVoiceIntercom.prepare())
				    		{
				    			mVoiceIntercom.start(mlVoiceHandle);
				    		}
					   }
					})
					   .create().show();
				}
				break;
			}
			break;
		}
		
	}
	
	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) 
	{
		return 0;
	}
}
