/*
 * Lets the user move and rename the channel-name overlay on a live preview of channel 0 of the
 * logged-in device, then writes both back to the device. Creation reads the screen metrics and
 * wires the GL video view and the OSDAREA overlay. It then starts the preview and a config fetch
 * on a cached thread pool, whose results come back as handler codes applied on the UI thread in
 * MyHandleMessage. A static map keyed by this instance's mark records that the screen is alive.
 * onDestroy removes that entry first, and workers and the handler check it before touching views
 * or keeping the stream open.
 */
package com.mobile.xmfamily.devsetting;

import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.basic.G;
import com.lib.MsgContent;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.XMFamilyApplication;
import com.mobile.xmfamily.utils.Font16;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.OutputDebug;
import com.mobile.xmfamily.view.OSDAREA;
import com.ui.base.BaseActivity;
import com.xm.ChnInfo;
import com.xm.GlobalData;
import com.xm.H264DecoderIF;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.SDK_CONFIG_VIDEOWIDGET;
import com.xm.javaclass.SDK_ChannelNameConfigAll;
import com.xm.video.MyGLRenderer;
import com.xm.video.MyGLSurfaceView;
import com.xm.video.MyVideoView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OSDConfig extends BaseActivity implements View.OnClickListener, NetSdk.OnDisConnectListener{
	
	private final static String MYLOG = "OSDConfig";
	private OSDAREA mOSDArea;
	private Button mOkBtn;
	private Button mCancelBtn;
	private RelativeLayout mSaveLayout;
	private Font16 mFont16;
	/**
	 * Handle from onRealPlay. A value of 0 means no stream is open, and onDestroy uses that to
	 * skip the stop call.
	 */
	private long mPlayhandle;
	private float mDensity;
	private ExecutorService mThreads;
	private MyGLSurfaceView mSurfaceView;
	private MyGLRenderer mRenderer;
	private MyVideoView mVideoView;
	private long mMark;
	private int mScreenWidth,mScreenHeight;
	/**
	 * Shared by all instances and locked on itself. An instance's mark is present from MyOnCreate
	 * until that instance's onDestroy removes it.
	 */
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	private SDK_CONFIG_VIDEOWIDGET[] videowidget;
	private SDK_ChannelNameConfigAll mChannelName;
	
	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		// Every later liveness check looks up this mark, so it is put before any task that checks
		// it is started.
		mMark = ((XMFamilyApplication)getApplication()).getMarkCount();
		mMarkMap.put(mMark, true);
		setContentView(R.layout.osdset);
		// Density and pixel size are handed to the overlay in initLayout, so they must be read
		// before it runs.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		initLayout();
		initData();
	}
	
	private void initLayout(){
		mSurfaceView = (MyGLSurfaceView) this.findViewById(R.id.surfaceview);
		mRenderer = new MyGLRenderer(mSurfaceView);
		mVideoView = new MyVideoView(this, 0, 0, mRenderer);
		mVideoView.setSurfaceView(mSurfaceView);
		// GLSurfaceView needs the ES 2 client version set before setRenderer is called.
		mSurfaceView.setEGLContextClientVersion(2);
		mSurfaceView.setRenderer(mRenderer);
		mOSDArea = (OSDAREA) this.findViewById(R.id.osdarea);
		mOSDArea.setWindowsSize(mScreenWidth,mScreenHeight);
		// The overlay gets this activity's handler, so it can post messages that MyHandleMessage
		// receives.
		mOSDArea.setHandler(GetHandler());
		mOSDArea.setDensity(mDensity);
		mOkBtn = (Button) this.findViewById(R.id.ok);
		mOkBtn.setText(R.string.save);
		mOkBtn.setOnClickListener(this);
		mCancelBtn = (Button) this.findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(this);
		mSaveLayout = (RelativeLayout) findViewById(R.id.save_layout);
		mSaveLayout.setVisibility(View.VISIBLE);
		initWaitDlg(false, true, 0);
		setWaitDlgInfo(getString(R.string.saving));
	}
	
	private void initData(){
		// Without a login nothing is fetched and mThreads stays null. onClick checks the same
		// condition before it touches the pool.
		if(GlobalData.mLoginId == 0){
			return;
		}
		getNetSdk().setOnDisConnectListener(this);
		mThreads = Executors.newCachedThreadPool();
		setWaitDlgInfo(getString(R.string.setting_info));
		onWaitDlgShow();
		// The preview is requested before the config fetch. Both run on the pool and may finish in
		// either order.
		onOpenChn();
		videowidget = new SDK_CONFIG_VIDEOWIDGET[1];
		mChannelName = new SDK_ChannelNameConfigAll();

		videowidget[0] = new SDK_CONFIG_VIDEOWIDGET();
		// The structures are freshly constructed here, so the overlay starts from their defaults.
		// The fetched values arrive later with message 6.
		synchronized(mMarkMap)
		{
			if(mMarkMap.containsKey(mMark) == true)
			{
				String str = G.ToGB2312(mChannelName.st_0_channelTitle[0], 0, mChannelName.st_0_channelTitle[0].length);
				mOSDArea.setChnName(str);
				mOSDArea.setChnNamePos(videowidget[0].ChannelTitle);
			}
		}
		// Only the channel-name fetch decides the outcome: failure posts 7 (toast and close),
		// success posts 6 (fill the overlay). The task keeps its own references, as onDestroy
		// nulls the fields.
		final SDK_CONFIG_VIDEOWIDGET[] widget = videowidget;
		final SDK_ChannelNameConfigAll name = mChannelName;
		mThreads.execute(new Runnable() {
			public void run() {
				// The return value of this call is ignored. It blocks the worker for up to 5000
				// ms.
				getNetSdk().H264DVRGetDevConfig(
						GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CONFIG_OUT_MODE,
						-1, widget, 5000);
				// The buffer has the structure's serialized size and is decoded into the structure
				// only when the call returns true.
				byte[] buf = new byte[G.Sizeof(name)];
				boolean b = getNetSdk().H264DVRGetDevConfig2(GlobalData.mLoginId, 
						MyConfig.SdkConfigType.E_SDK_CONFIG_CHANNEL_NAME, -1, buf, 5000, 0);
				if(b == false){
					GetHandler().sendEmptyMessage(7);
				}else{
					G.BytesToObj(name, buf);
					GetHandler().sendEmptyMessage(6);
				}
			}
		});
	}
	
	private void onOpenChn(){
		synchronized(mMarkMap){
			if(mMarkMap.containsKey(mMark) == false){
				return;
			}
		}
		mThreads.execute(new Runnable() {
			public void run() {
				try {
					ChnInfo lpChnInfo = new ChnInfo();
					// Requests stream 1 of channel 0. onRealPlay blocks this worker, not the UI
					// thread.
					lpChnInfo.nStream = 1;
					lpChnInfo.ChannelNo = 0;
					mPlayhandle = getNetSdk().onRealPlay(0, 
							GlobalData.mLoginId,
							lpChnInfo);
					OutputDebug.OutputDebugLogD(MYLOG, "ddd:"+mMarkMap.containsKey(mMark));
					// The lock keeps this check and its follow-up atomic against onDestroy's
					// removal. If the screen closed while the stream was opening, the stream is
					// stopped here and the handle is zeroed.
					synchronized(mMarkMap)
					{
						if(mMarkMap.containsKey(mMark))
						{
							if(mPlayhandle != 0)	{
								// The data callback is attached before message 3 asks the video
								// view to set itself up on the UI thread.
								getNetSdk().setDataCallback(mPlayhandle);
								GetHandler().sendEmptyMessage(3);
							}else{
								// Posted when the stream could not be opened. The handler takes no
								// action on 4.
								GetHandler().sendEmptyMessage(4);
							}
						}else
						{
							if(mPlayhandle != 0)	{
								getNetSdk().onStopRealPlay(mPlayhandle);
								mPlayhandle = 0;
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public void onClick(View view) {
		// With no login both buttons are ignored, cancel included.
		if(GlobalData.mLoginId == 0){
			return;
		}
		switch (view.getId()) {
		case R.id.ok:		///保存设置
			onWaitDlgShow();
			// onSave runs on a pool thread and queues its own device task on the same pool.
			mThreads.execute(new Runnable() {

				@Override
				public void run() {
					onSave();
				}
			});
			
			break;
		case R.id.cancel:		///退出设置
			this.finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		
		return super.onTouchEvent(event);
	}
	
	private void onShowSaveLayout(boolean bShow){
		if(bShow)
		{
			mSaveLayout.setVisibility(View.VISIBLE);
		}else
		{
			mSaveLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Position is written first. The name is written only if that succeeds, and the font upload
	 * only if the name write succeeds. Any failed step posts 5, and full success posts 2. The task
	 * keeps its own references, as onDestroy nulls the fields.
	 */
	private void onSave(){
		
		setWaitDlgInfo(getString(R.string.saving));
		onWaitDlgShow();
		final SDK_CONFIG_VIDEOWIDGET[] widget = videowidget;
		final OSDAREA area = mOSDArea;
		final SDK_ChannelNameConfigAll name = mChannelName;
		mThreads.execute(new Runnable() {
			@SuppressWarnings({ "static-access", "deprecation" })
			@Override
			public void run() {
				// The overlay's current position is copied into the widget config before the first
				// write, so the saved position is the one the user last set.
				widget[0].ChannelTitle = area.getChnNamePos();
				boolean bret = getNetSdk().H264DVRSetDevConfig(
						GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CONFIG_OUT_MODE, -1,
						widget, 2000);
				
				if(bret)
				{
					String str = area.getChnName();
					// A null or empty name is not written: the position is saved and 5 is posted.
					if(str == null){
						GetHandler().sendEmptyMessage(5);
					}else if(str.equals("")){
						GetHandler().sendEmptyMessage(5);
					}else{
						try {
							// The name is encoded as GBK into the first title buffer, pairing with
							// the GB2312 decode used when loading. If the encoding fails, the
							// buffer keeps its previous bytes.
							G.SetValue(name.st_0_channelTitle[0], str.getBytes("GBK"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						bret = getNetSdk().H264DVRSetDevConfig2(GlobalData.mLoginId, 
								MyConfig.SdkConfigType.E_SDK_CONFIG_CHANNEL_NAME, -1, G.ObjToBytes(name), 5000	, 0);
						OutputDebug.OutputDebugLogD(MYLOG, "error:"+getNetSdk().GetLastError());
						if(bret){
							// Passes the name together with font.bin from the app's font
							// directory, waiting up to 5000 ms.
							if( getNetSdk().setWndChannelName(GlobalData.mLoginId, -1, MyPath.getPATH_FONT()+"/font.bin", "", str, 5000)){
								GetHandler().sendEmptyMessage(2);
								return;
							}
						}
						GetHandler().sendEmptyMessage(5);
					}
				}else{
					GetHandler().sendEmptyMessage(5);
				}
			}
		});
	}

	@Override
	public void onDestroy(){
		// Removing the mark first makes any running worker or queued message that checks it skip
		// UI work from this point on.
		synchronized(mMarkMap)
		{
			if(mMarkMap.containsKey(mMark) == true)
			{
				mMarkMap.remove(mMark);
			}
		}
		getNetSdk().removeDisConnectLs(this);
		if(mThreads != null){
			// shutdownNow interrupts the workers, but a blocking SDK call may still return later.
			// That is why those tasks recheck the mark.
			mThreads.shutdownNow();
		}
		mVideoView.onStop();
		if(mPlayhandle != 0 ){
			getNetSdk().onStopRealPlay(mPlayhandle);
			
		}
		H264DecoderIF.CloseDecoder(0);
		// Fields are nulled last. Tasks still running use the local copies they captured.
		videowidget = null;
		mChannelName = null;
		mOSDArea = null;
		super.onDestroy();
	}
	
	@Override
	public void OnClicked(int id) {
		
	}

	@Override
	public void MyHandleMessage(Message msg) {
		// Messages delivered after onDestroy are dropped here, before any view is touched.
		synchronized(mMarkMap)
		{
			if(mMarkMap.containsKey(mMark) == false)
			{
				return;
			}
		}
		switch(msg.what){
		case 0:		///隐藏保存界面
			mSaveLayout.setVisibility(View.GONE);
			break;
		case 1:		///显示保存界面
			// Only a GONE layout is shown again, so repeated 1 messages change nothing.
			if(mSaveLayout.getVisibility() == View.GONE){
				onShowSaveLayout(true);
			}
			
			break;
		case 2:		///保存成功
			onWaitDlgDismiss();
			this.finish();
			break;
		case 3:
			mVideoView.initData();
			break;
		case 4:			///表示 获取预览视频失败
			break;
		case 5:		///保存失败
			Toast.makeText(this, R.string.save_f, Toast.LENGTH_SHORT).show();
			onWaitDlgDismiss();
			break;
		case 6:
			onWaitDlgDismiss();
			synchronized(mMarkMap)
			{
				if(mMarkMap.containsKey(mMark) == true)
				{
					// Same decode as in initData, now applied to the fetched bytes, together with
					// the fetched position.
					String str = G.ToGB2312(mChannelName.st_0_channelTitle[0], 0, mChannelName.st_0_channelTitle[0].length);
					mOSDArea.setChnName(str);
					mOSDArea.setChnNamePos(videowidget[0].ChannelTitle);
				}
			}
			break;
		case 7:
			Toast.makeText(this, R.string.get_infor_f, Toast.LENGTH_SHORT).show();
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * When run, it posts 0, which hides the save layout.
	 */
	class TimeRun implements Runnable{

		@Override
		public void run() {
			GetHandler().sendEmptyMessage(0);
		}
		
	}

	@Override
	public void onDisConnect(int errorid, long serial, byte[] devname, long userdata) {
		// A lost connection closes the screen. The usual onDestroy then stops the stream and the
		// pool.
		finish();
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}
}
