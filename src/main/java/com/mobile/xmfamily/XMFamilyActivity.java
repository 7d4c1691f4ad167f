/*
 * Runs the home screen of a device client. It lays out a grid of animated function buttons, binds
 * to ConnectService, and then either joins the device's own Wi-Fi hotspot or reconnects the last
 * saved device. Control runs from onCreate through initLayout and initNetWork, and
 * onServiceConnected then builds the LAN and SN connectors and calls initData. Login, logout,
 * Wi-Fi up/down and connect requests arrive as "xm.xmfamily.connect.msg" broadcasts, which update
 * the login id in GlobalData, mDevState and which buttons are enabled. Worker threads reach the UI
 * only through mHandler message codes, and onDestroy releases the service, receivers, login, wake
 * lock and SDK.
 */
package com.mobile.xmfamily;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.G;
import com.mobile.xmfamily.config.MyConfig2;
import com.mobile.xmfamily.config.MyConfig2.DevStatus;
import com.mobile.xmfamily.config.MyConfig2.MainBtn;
import com.mobile.xmfamily.connect.ConnectService;
import com.mobile.xmfamily.connect.LANetworkConnect;
import com.mobile.xmfamily.connect.SNNetworkConnect;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.dialog.NormalOperationDlg;
import com.mobile.xmfamily.dialog.WPBtnAnimation;
import com.mobile.xmfamily.dialog.WelcomeOperationDlg;
import com.mobile.xmfamily.dialog.XMLogDlg;
import com.mobile.xmfamily.fragment.DevConnectFragment;
import com.mobile.xmfamily.fragment.XMDeepConfigFragment;
import com.mobile.xmfamily.fragment.XMQuickConfigFragment;
import com.mobile.xmfamily.service.BackgroundServices;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.MyUtils;
import com.mobile.xmfamily.utils.OutputDebug;
import com.mobile.xmfamily.utils.SPUtil;
import com.mobile.xmfamily.view.MyProgressDlg;
import com.mobile.xmfamily.view.WPButton;
import com.mobile.xmfamily.xminterface.XMCloseListener;
import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.dialog.AppUpdateDlg;
import com.xm.javaclass.SDK_StorageDeviceInformationAll;
import com.xm.utils.APAutomaticSwitch;
import com.xm.utils.CheckNetWork;
import com.xm.utils.DataUtils;
import com.xm.utils.LogManager;
import com.xm.utils.MyWifiManager;
import com.xm.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own click and long-click listener, so the title bar and grid buttons share
 * onClick, while onLongClick is registered only on the connect button.
 */
@SuppressLint("HandlerLeak")
public class XMFamilyActivity extends FragmentActivity implements OnClickListener ,OnLongClickListener{

	private final static String MYLOG = "XMFamilyActivity";
	/**
	 * Set in onCreate to this class's fully qualified name, not the package name; being static it
	 * keeps the value from whichever instance ran onCreate last.
	 */
	public static String PACKAGE_NAME;
	private NetSdk mNetSdk;
	
	private ExecutorService mThreads;
	private ConnectService mConnectservice;
	/**
	 * Becomes true once, in onWindowFocusChanged, after the service has been bound.
	 */
	private boolean mbhandlerinit;
	/**
	 * Error code from the last login broadcast; -11609 triggers a toast but the login is still
	 * accepted.
	 */
	private long mError;
	private ServiceConnection mServiceConnection;
	/**
	 * 0 means the device is reached by IP (the default TCP style), 2 means its serial number is
	 * used as the address; set from saved prefs, fragment close types (2 gives 0, 3 gives 2) and
	 * login broadcasts, and passed on to MonitorActivity.
	 */
	private int mSocketStyle = 0;									// 网络设备通信方式
	/**
	 * Guards WifiConnected and WifiDisconnect so each does its work only once per up or down
	 * transition.
	 */
	private boolean misWifiOk = false;							// 是否已经接入wifi
	private ImageButton mSetting_ib, mWifiSignal_ib;
	/**
	 * wifistrength redraws the signal icon only while this is COMPLETED.
	 */
	private SupplicantState mState;
	private MyWifiManager mWifiManager;
	private APAutomaticSwitch mAPSwitch;
	private ViewHolder mViewHolder;	
	private WPBtnAnimation mWPBtnAnimation;								// 动画
	private SNNetworkConnect mSNNetworkConnect;
	private LANetworkConnect mLANetworkConnect;
	/**
	 * Keys are mark counts from the application; a key's presence means that activity instance is
	 * still alive, which the Wi-Fi worker thread checks before connecting; access is synchronized
	 * on the map itself.
	 */
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	/**
	 * Static, so a newer instance overwrites the mark of an older one.
	 */
	private static long mMark = 0;
	/**
	 * Static, so the welcome dialog is posted at most once while this class stays loaded, across
	 * activity instances.
	 */
	private static boolean mbPrompt = false;
	
	/**
	 * Used to size dialogs as fractions of the screen.
	 */
	public int mScreenWidth;
	public int mScreenHeight;
	private float mDensity;
	/**
	 * DevLogined or DevNotLogin; combined with GlobalData.mLoginId to choose between the
	 * not-supported and not-logged-in toasts.
	 */
	private int mDevState;
	/**
	 * Built lazily on the first -11301 login error and reused for later ones.
	 */
	private AlertDialog mModifyPwdDlg;
	/**
	 * Created once by onConnectDeviceAP; while it is non-null, later calls neither rebuild nor
	 * reshow it.
	 */
	private MyProgressDlg mWaitDlg;
	private PowerManager mPowerManager = null;
	/**
	 * Acquired in onCreate and onResume, released in onPause and onDestroy, so the screen stays on
	 * only while the activity is in the foreground.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Taps counted by onMoreClick inside a 3 second window.
	 */
	private int nClickCount = 0;                                  // 记录快速点击次数   
	/**
	 * True during the 3 second back-key exit window; also ends the IP polling loop in
	 * WifiConnected.
	 */
	private boolean mbExit = false;                                // 退出
	private DBHelper mDBHelper;
	/**
	 * Shown on the monitor button when message 8001 arrives and recycled in onDestroy.
	 */
	private Bitmap mCatchPic; 
	
	/**
	 * Created on the main thread during construction, so it runs there; worker threads and
	 * LANetworkConnect (given it via setHandler) post codes 3 dismiss wait dialog, 4 welcome
	 * dialog, 5 AP timeout fallback, 6 login animation and 8001 monitor image refresh.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				if (mWaitDlg != null)
					mWaitDlg.dismiss();
				break;
			case 4:
				WelcomeOperationDlg dlg = new WelcomeOperationDlg(XMFamilyActivity.this);
				// 90% width by 40% height of the screen, e.g. 1080x1920 gives 972x768.
				dlg.setLayout((int) (mScreenWidth * 0.9), (int) (0.4 * mScreenHeight));
				dlg.onShow();
				break;
			case 5:
				// Reached when the 20 second AP wait dialog times out: the network is switched
				// back to the recorded router and the user is told.
				mAPSwitch.ToRecordRouter();
				new AlertDialog.Builder(XMFamilyActivity.this)
				.setMessage("未连接上设备AP,网络切换到路由器模式")
				.setNegativeButton(R.string.ok, null)
				.show();
				break;
			case 6:
				startLoginAnimation();
				break;
			case 8001:
				if(mCatchPic != null)
					mViewHolder.monitorbtn.setImageSrc(mCatchPic);
				else
					mViewHolder.monitorbtn.setImageSrc(R.drawable.monitor);
				break;
			default:
				break;
			}
		}; 
	};

	/**
	 * Registered in onResume for RSSI changes so the title bar signal icon follows the current
	 * strength.
	 */
	private BroadcastReceiver mWifiSignalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			wifistrength();
		}
	};

	/**
	 * Opened at construction, before onCreate, on log.txt in the app's log directory.
	 */
	private LogManager mLogManager = LogManager.getInstance(new File(MyPath.getPATH_LOG() + "/log.txt"));
	/**
	 * Only logs the reported data connection state values 0, 1 and 2 under MYLOG and then defers
	 * to the base class.
	 */
	private PhoneStateListener onPhoneStateLs = new PhoneStateListener() {
		
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
		}

		public void onDataConnectionStateChanged(int state) {
			switch (state) {
			case 0:// 设备网络不可用
				OutputDebug.OutputDebugLogD(MYLOG, "0");
				break;
			case 1:
				OutputDebug.OutputDebugLogD(MYLOG, "1");
				break;
			case 2:
				OutputDebug.OutputDebugLogD(MYLOG, "2");
				break;
			default:
				break;
			}
			
			super.onDataConnectionStateChanged(state);
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PACKAGE_NAME = this.getClass().getName();
		// Registers this instance's mark so the background Wi-Fi task can tell whether it is still
		// alive; onDestroy removes it.
		mMark = ((XMFamilyApplication)getApplication()).getMarkCount();
		mMarkMap.put(mMark, true);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		
		// Density, width and height are read here, before initLayout hands the density to each
		// button.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		OutputDebug.OutputDebugLogE(MYLOG,"dip:" + dm.densityDpi);
		OutputDebug.OutputDebugLogE(MYLOG,"ds:" + dm.density);
		
		initLayout();
		initNetWork();

		// The LAN and SN connectors are built only when the binder arrives, because both need the
		// service; sendDLBroadcast and initData run last since initData uses mLANetworkConnect.
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mConnectservice = ((ConnectService.LocalBinder) service).getService();
				mNetSdk = NetSdk.getInstance();
				mLANetworkConnect = new LANetworkConnect(XMFamilyActivity.this,mNetSdk);
				mLANetworkConnect.setHandler(mHandler);
				mSNNetworkConnect = new SNNetworkConnect(XMFamilyActivity.this);
				
				mLANetworkConnect.setConnectService(mConnectservice);
				mSNNetworkConnect.setConnectService(mConnectservice);
				mViewHolder.devConFragment.setWifiManager(mWifiManager);
				mViewHolder.devConFragment.setNetWorkConnect(mLANetworkConnect, mSNNetworkConnect);
				sendDLBroadcast();
				initData();
			}
		};
		
		// Started as well as bound, so the service keeps running past unbinding; onDestroy both
		// unbinds and stops it.
		Intent it = new Intent(this, ConnectService.class);
		startService(it);
		bindService(it, mServiceConnection, BIND_AUTO_CREATE);
		
		// BackgroundServices is started only if it is not already running.
		if(!MyUtils.isServiceRunning(this, getPackageName(), BackgroundServices.class.getName())){		// 未启动后台服务,立即启动
			Intent it2 = new Intent(this,BackgroundServices.class);
			it2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(it2);
		}
		
		mPowerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		// Full wake lock keeps screen and CPU on; acquired here and re-acquired in onResume if
		// released.
		mWakeLock = this.mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");// 保持屏幕常亮
	    mWakeLock.acquire();
	}
	
	
	/**
	 * Asks before joining the device hotspot; confirming calls onConnectDeviceAP and closes the
	 * dialog, and the check-save key matches the "ap_auto_connect" setting that initNetWork reads
	 * to decide whether to ask.
	 */
	private void onOperatingPrompt(){
		NormalOperationDlg dailog = new NormalOperationDlg(this);
		dailog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onConnectDeviceAP();
				dailog.onDismiss();
			}
		});
		dailog.setLeftBtnValue(getString(R.string.ok));
		dailog.setRightBtnVisible(false);
		dailog.setCloseBtnVisible(true);
		dailog.setTitle(getString(R.string.Important_Hints));
		dailog.setPromptInfo(getString(R.string.AP_Auto_Connect_Prompt));
		dailog.setCheckSaveSP("ap_auto_connect");
		dailog.setLayout((int) (mScreenWidth * 0.9), (int) (0.5 * mScreenHeight));
		dailog.onShow();
	}
	
	/**
	 * Opens Wi-Fi and, on a worker thread, switches from router to device AP; a result of 0 or
	 * less posts message 3 to drop the wait dialog. If Wi-Fi cannot be opened, message 3 is queued
	 * before the dialog below exists, but the handler runs only after this method returns, so it
	 * still dismisses the dialog. The wait dialog times out after 20000 ms and posts message 5.
	 */
	private void onConnectDeviceAP(){
		// 连接设备AP热点
		if (mWifiManager.openWifi()) { // 启动wifi
			mThreads.execute(new Runnable() {
				@Override
				public void run() {
					if(mAPSwitch.RouterToDevAP() <= 0){
						mHandler.sendEmptyMessage(3);
					}
				}
			});
		} else {
			mHandler.sendEmptyMessage(3);
			Toast.makeText(this, R.string.wifi_alarm, Toast.LENGTH_LONG).show();
		}
		
		if (mWaitDlg == null) {
			mWaitDlg = MyProgressDlg.CreateDialog(this, true, false, 20000);
			mWaitDlg.setMessage(getString(R.string.ap_connecting));
			mWaitDlg.setOnOverTimeListener(new MyProgressDlg.OnOverTimeListener() {
				@Override
				public void onOverTime() {
					mHandler.sendEmptyMessage(5);
				}
			});
			mWaitDlg.show();
		}
	}
	
	/**
	 * The connect receiver is registered with a permission, so only senders holding
	 * "com.mobile.xmfamily.permission.MSG" reach it.
	 */
	private void initNetWork() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("xm.xmfamily.connect.msg");
		registerReceiver(mConnectMsgReceiver, myIntentFilter, "com.mobile.xmfamily.permission.MSG", null);
		
		mWifiManager = MyWifiManager.getInstance(getApplicationContext());
		mAPSwitch = APAutomaticSwitch.getInstance();
		mAPSwitch.initData(this, mWifiManager);
		
		// "automatic_ap" defaults to 1, so auto-joining the device AP is on unless turned off.
		int auto_con_ap = getSharedPreferences("my_pref", 0).getInt("automatic_ap", 1);
		if(auto_con_ap == 1){
			// Prompts only when not already on a device hotspot and the prompt setting is still
			// on; otherwise, including when already on the hotspot, it connects directly.
			if(!MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID()) && 
					SPUtil.getInstance(this).getSettingParam("ap_auto_connect", true)){
				onOperatingPrompt();
			}else{
				onConnectDeviceAP();
			}			
		}
	}

	/**
	 * Besides the views, creates the thread pool and database used later; every grid button is set
	 * up the same way, with connect and media enabled and the rest disabled until a login
	 * broadcast enables them.
	 */
	private void initLayout() {
		mThreads = Executors.newCachedThreadPool();
		mDBHelper = DBHelper.getInstance(this);
		mDBHelper.CreateDatabase();
		
		mWifiSignal_ib = (ImageButton) findViewById(R.id.title_btn3);
		mWifiSignal_ib.setVisibility(View.VISIBLE);
		mWifiSignal_ib.setOnClickListener(this);

		mSetting_ib = (ImageButton) findViewById(R.id.title_btn5);
		mSetting_ib.setBackgroundResource(R.drawable.setting_sel);
		mSetting_ib.setVisibility(View.VISIBLE);
		mSetting_ib.setOnClickListener(this);
		
		((ImageButton) findViewById(R.id.title_btn1)).setImageResource(R.drawable.logo);
		
		mWPBtnAnimation = new WPBtnAnimation(XMFamilyActivity.this);
		mWPBtnAnimation.setOnAnimationEndListener(openFunc);
		
		mViewHolder = new ViewHolder();
		mViewHolder.connectbtn = (WPButton) findViewById(R.id.btn1_1);
		mViewHolder.connectbtn.init();
		mViewHolder.connectbtn.setTextMsg(getString(R.string.no_device));
		mViewHolder.connectbtn.setImageSrc(R.drawable.main_connect);
		mViewHolder.connectbtn.setDensity(mDensity);
		mViewHolder.connectbtn.setTextStr(getString(R.string.connect));
		mViewHolder.connectbtn.setTextPosition(WPButton.TEXT_BOTTOM);
		mViewHolder.connectbtn.setTextColor(Color.WHITE);		
		// Grid colors all come from row 2 of mColor, one column per button.
		mViewHolder.connectbtn.setCanvasColor(mColor[2][0]);		
		mViewHolder.connectbtn.setEnable(true);
		mViewHolder.connectbtn.setOnClickListener(this);
		// Only the connect button gets a long-click handler; it opens the history list.
		mViewHolder.connectbtn.setOnLongClickListener(this);
		mViewHolder.connectbtn.setImageWaitSrc(R.drawable.wait);
		mWPBtnAnimation.addView(MainBtn.CONNECT, mViewHolder.connectbtn);

		mViewHolder.monitorbtn = (WPButton) findViewById(R.id.btn1_2);
		mViewHolder.monitorbtn.init();
		mViewHolder.monitorbtn.setImageSrc(R.drawable.main_monitor);
		mViewHolder.monitorbtn.setDensity(mDensity);
		mViewHolder.monitorbtn.setTextStr(getString(R.string.monitor));
		mViewHolder.monitorbtn.setTextPosition(WPButton.TEXT_BOTTOM);
		mViewHolder.monitorbtn.setTextColor(Color.WHITE);
		mViewHolder.monitorbtn.setCanvasColor(mColor[2][1]);
		mViewHolder.monitorbtn.setEnable(false);
		mViewHolder.monitorbtn.setOnClickListener(this);
		mWPBtnAnimation.addView(MainBtn.MONITOR, mViewHolder.monitorbtn);

		mViewHolder.downloadbtn = (WPButton) findViewById(R.id.btn2_1);
		mViewHolder.downloadbtn.init();
		mViewHolder.downloadbtn.setImageSrc(R.drawable.main_download);
		mViewHolder.downloadbtn.setDensity(mDensity);
		mViewHolder.downloadbtn.setTextStr(getString(R.string.down));
		mViewHolder.downloadbtn.setTextPosition(WPButton.TEXT_BOTTOM);
		mViewHolder.downloadbtn.setTextColor(Color.WHITE);
		mViewHolder.downloadbtn.setCanvasColor(mColor[2][2]);
		mViewHolder.downloadbtn.setEnable(false);
		mViewHolder.downloadbtn.setOnClickListener(this);
		mWPBtnAnimation.addView(MainBtn.DOWNLOAD, mViewHolder.downloadbtn);

		mViewHolder.settingbtn = (WPButton) findViewById(R.id.btn2_2);
		mViewHolder.settingbtn.init();
		mViewHolder.settingbtn.setImageSrc(R.drawable.main_setting);
		mViewHolder.settingbtn.setDensity(mDensity);
		mViewHolder.settingbtn.setTextStr(getString(R.string.setting));
		mViewHolder.settingbtn.setTextPosition(WPButton.TEXT_BOTTOM);
		mViewHolder.settingbtn.setTextColor(Color.WHITE);
		mViewHolder.settingbtn.setCanvasColor(mColor[2][3]);
		mViewHolder.settingbtn.setEnable(false);
		mViewHolder.settingbtn.setOnClickListener(this);
		mWPBtnAnimation.addView(MainBtn.SETTING, mViewHolder.settingbtn);

		mViewHolder.capturebtn = (WPButton) findViewById(R.id.btn3_1);
		mViewHolder.capturebtn.init();
		mViewHolder.capturebtn.setImageSrc(R.drawable.main_capture);
		mViewHolder.capturebtn.setDensity(mDensity);
		mViewHolder.capturebtn.setTextStr(getString(R.string.media));
		mViewHolder.capturebtn.setTextPosition(WPButton.TEXT_BOTTOM);
		mViewHolder.capturebtn.setTextColor(Color.WHITE);
		mViewHolder.capturebtn.setCanvasColor(mColor[2][4]);		
		mViewHolder.capturebtn.setEnable(true);
		mViewHolder.capturebtn.setOnClickListener(this);
		mWPBtnAnimation.addView(MainBtn.MEDIA, mViewHolder.capturebtn);

		mViewHolder.controlbtn = (WPButton) findViewById(R.id.btn3_2);
		mViewHolder.controlbtn.init();
		mViewHolder.controlbtn.setImageSrc(R.drawable.main_control);
		mViewHolder.controlbtn.setDensity(mDensity);
		mViewHolder.controlbtn.setTextStr(getString(R.string.control));
		mViewHolder.controlbtn.setTextPosition(WPButton.TEXT_BOTTOM);
		mViewHolder.controlbtn.setTextColor(Color.WHITE);
		mViewHolder.controlbtn.setCanvasColor(mColor[2][5]);
		mViewHolder.controlbtn.setEnable(false);
		mViewHolder.controlbtn.setOnClickListener(this);
		mWPBtnAnimation.addView(MainBtn.CONTROL, mViewHolder.controlbtn);

		mViewHolder.extensionbtn1 = (WPButton) findViewById(R.id.btn4_1);
		mViewHolder.extensionbtn1.init();
		mViewHolder.extensionbtn1.setImageSrc(R.drawable.extension);
		mViewHolder.extensionbtn1.setDensity(mDensity);
		mViewHolder.extensionbtn1.setTextStr("");
		mViewHolder.extensionbtn1.setTextPosition(WPButton.TEXT_BOTTOM);
		mViewHolder.extensionbtn1.setTextColor(Color.WHITE);
		mViewHolder.extensionbtn1.setCanvasColor(mColor[2][6]);
		mViewHolder.extensionbtn1.setEnable(false);
		mViewHolder.extensionbtn1.setOnClickListener(this);
		// The two extension buttons use the gray column 6 and animation positions 6 and 7, outside
		// the MainBtn cases handled in openFunc.
		mWPBtnAnimation.addView(6, mViewHolder.extensionbtn1);

		mViewHolder.extensionbtn2 = (WPButton) findViewById(R.id.btn4_2);
		mViewHolder.extensionbtn2.init();
		mViewHolder.extensionbtn2.setImageSrc(R.drawable.extension);
		mViewHolder.extensionbtn2.setDensity(mDensity);
		mViewHolder.extensionbtn2.setTextStr("");
		mViewHolder.extensionbtn2.setTextPosition(WPButton.TEXT_BOTTOM);
		mViewHolder.extensionbtn2.setTextColor(Color.WHITE);
		mViewHolder.extensionbtn2.setCanvasColor(mColor[2][6]);
		mViewHolder.extensionbtn2.setEnable(false);
		mViewHolder.extensionbtn2.setOnClickListener(this);
		mWPBtnAnimation.addView(7, mViewHolder.extensionbtn2);
		
		mViewHolder.log_manager = (ImageView) findViewById(R.id.log_manager);
		// Long-pressing the logo area opens the log viewer.
		mViewHolder.log_manager.setOnLongClickListener(onLogManagerLCLs);
		
		//设备已联接fragment
		mViewHolder.devConFragment = new DevConnectFragment();
		// Added and then hidden in a second transaction so the fragment is attached but invisible;
		// the connect flow and long click show it, the back key hides it again.
		getSupportFragmentManager().beginTransaction().add(R.id.dev_conn_fragment, mViewHolder.devConFragment).commit();
		getSupportFragmentManager().beginTransaction().hide(mViewHolder.devConFragment).commit();
		
		// 快速连接fragment
		mViewHolder.xmCfgFragment = new XMQuickConfigFragment();
		// Close type 2 selects socket style 0 and 3 selects 2; other types keep the current style,
		// and the login animation starts either way.
		mViewHolder.xmCfgFragment.setonXMCloseListener(new XMCloseListener() {
			
			@Override
			public void onXMClose(int type) {
				switch (type) {
				case 2:
					mSocketStyle = 0;
					break;
				case 3:
					mSocketStyle = 2;
					break;
				default:
					break;
				}
				startLoginAnimation();
			}
		});
	
		mViewHolder.xmDeepCfgFragment = new XMDeepConfigFragment();
		// Same mapping as the quick config listener: type 2 gives TCP style 0, type 3 gives style
		// 2, then the login animation starts.
		mViewHolder.devConFragment.setOnFragmentCloseListener(new DevConnectFragment.OnFragmentCloseListener() {

			@Override
			public void onClose(int type) {
				switch (type) {
				case 2:
					mSocketStyle = 0;					// 默认为tcp连接方式
					break;
				case 3:
					mSocketStyle = 2;
					break;
				default:
					break;
				}
				
				startLoginAnimation();
			}
		});
		
	}

	/**
	 * Runs once the service is bound. With a usable network it either logs into the hotspot's
	 * device (entrance 1) or, if "automatic_conn" (default 1) is set, reconnects the saved device,
	 * then offers the app update unless suppressed; the fragments get the service even with no
	 * network.
	 */
	private void initData() {
		
		int network_state = CheckNetWork.NetWorkUseful(XMFamilyActivity.this);
		if (network_state != 0) {
			SharedPreferences bell = getSharedPreferences("my_pref", 0);
			OutputDebug.OutputDebugLogD(MYLOG, "initData");
			// On a device hotspot the device info is derived from the SSID instead of saved
			// preferences.
			if (MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID())) {
				mLANetworkConnect.onConnectDevice(MyConfig2.getAP_DDEVINFO(mWifiManager.getSSID()),1);	
				startLoginAnimation();
			}else{
				int automaticConnect = bell.getInt("automatic_conn", 1);
				if(automaticConnect == 1)
					recordDeviceConnect();
			}
				
			if(!bell.getBoolean("not_prompt_app_update", false)){
				AppUpdateDlg  dlg = new AppUpdateDlg(XMFamilyActivity.this, MyPath.getPATH_UPDATE() + "/xmfamily.apk", 
						"http://update.example/android/app.apk", "203.0.113.10", 15010);
				dlg.setWidth(200);
				dlg.setHeight(400);
				dlg.setProgDlgTitle(R.string.version_update);
				dlg.setProDlgMsg(getString(R.string.download));
				dlg.setTitle(R.string.version_update);
				dlg.setCheckBoxTitle(R.string.not_prompt);
				dlg.setShowCheckBox(true);
				// Saves the dialog's checkbox state, so checking it stops future update prompts.
				dlg.setOnAppUpdateClickListener(new AppUpdateDlg.OnAppUpdateClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, int type, boolean bPrompt) {
						SharedPreferences.Editor edit = bell.edit();
						edit.putBoolean("not_prompt_app_update", bPrompt);
						edit.commit();
					}
				});
				dlg.onShow();
			}
		}
		
		// Done after the network branch so both fragments get the bound service whatever the
		// network state.
		mViewHolder.devConFragment.setConnectService(mConnectservice);
		mViewHolder.xmCfgFragment.setConnectService(mConnectservice);
	}

	/**
	 *  重新发送保存的下载信息
	 */
	private void sendDLBroadcast(){
		// Restores the saved download device id, serial number and date into GlobalData (empty
		// strings when absent) before broadcasting a "download" request.
		SharedPreferences bell = getSharedPreferences("my_pref", 0);
		Intent download_it = new Intent("xm.xmfamily.receiver");
		download_it.putExtra("type", "download");
		
		GlobalData.mDownLoadU.devid = bell.getString("download_devid", "");
		GlobalData.mDownLoadU.sn = bell.getString("download_sn", "");
		GlobalData.mDownLoadU.date = bell.getString("date", "");
		sendBroadcast(download_it);
	}
	
	/**
	 * Rebuilds the last connected device from "my_pref". A missing "socketstyle" gives -1 and
	 * nothing happens. Style 0 uses the saved "ip" as address and style 2 uses the saved serial
	 * number, e.g. style 2 with sn "ABC" and no "hostip" gives Ip "ABC" and HostIp "ABC". Other
	 * styles leave Ip at its DevInfo default.
	 */
	private void recordDeviceConnect() {
		SharedPreferences settings = getSharedPreferences("my_pref", 0);
		mSocketStyle = settings.getInt("socketstyle", -1);
		if (mSocketStyle >= 0) {
			DevInfo devInfo = new DevInfo();
			if (mSocketStyle == 0) {
				devInfo.Ip = settings.getString("ip", "192.168.10.1");
			}else if (mSocketStyle == 2) {
				devInfo.Ip = settings.getString("sn", "123456");
			}
			devInfo.SerialNumber = settings.getString("sn", "123456");
			devInfo.TCPPort = settings.getInt("port", 34567);
			devInfo.Socketstyle = mSocketStyle;
			try {
				// The user name is stored as GBK bytes; if that encoding is unsupported the field
				// is left unset.
				devInfo.UserName = settings.getString("username", "admin").getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			devInfo.PassWord = settings.getString("password", "");
			devInfo.HostIp = settings.getString("hostip", devInfo.Ip);
			devInfo.DeviceType = settings.getInt("devtype", 0);
			
			// Null until the service connects; the login animation below still starts.
			if(mLANetworkConnect != null){
				mLANetworkConnect.onConnectDevice(devInfo, 1);
			}
			
			startLoginAnimation();
		}
	}
	
	/**
	 * Handles broadcast 4. The icon is refreshed every time, but the SDK init, service start and
	 * device lookup run only on the first call after a disconnect. misWifiOk is set right after
	 * the task is submitted, not when it finishes, so a repeated broadcast does not start a second
	 * task.
	 */
	private void WifiConnected() {
		mState = SupplicantState.COMPLETED;
		wifistrength();
		OutputDebug.OutputDebugLogD(MYLOG,"----------------------------->已经连接");
		mLogManager.writeLog("connected wifi and to get ipAddress");
		
		if(!misWifiOk){
			NetSdk.DevInit();
			if (mConnectservice != null) {
				mConnectservice.StartConnect();
			}
			mThreads.execute(new Runnable() {
				@Override
				public void run() {
					// Polls every 500 ms until an IP is assigned or the exit window is open; an
					// interrupt, such as shutdownNow in onDestroy, ends the task.
					while (mWifiManager.getIPAddress() == null && !mbExit) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
					
					mWifiManager.getWifiInfo();
					String ssid = mWifiManager.getSSID();
					if (ssid != null && MyWifiManager.isXMDeviceWifi(ssid)) {
						// Holding the map lock means onDestroy's removal waits until this connect
						// attempt finishes, and a destroyed instance, whose mark is gone, skips
						// it.
						synchronized (mMarkMap) {
							if(mMarkMap.containsKey(mMark)){
								mHandler.sendEmptyMessage(3);
								mLogManager.writeLog("get ipAddress:" + mWifiManager.getIPAddress());
								if (mConnectservice != null && mLANetworkConnect != null) {
									mLANetworkConnect.onConnectDevice(MyConfig2.getAP_DDEVINFO(mWifiManager.getSSID()),1);	
									// UI work goes through mHandler because this runs on a pool
									// thread.
									mHandler.sendEmptyMessage(6);
								}
							}
							
						}
					}else {
						if (mConnectservice != null) {
							getSharedPreferences("my_pref", 0).getInt("automatic_conn", 1);
						}
					}
				}
			});
			
			misWifiOk = true;
		}
	}
	

	/**
	 * Runs only if Wi-Fi was marked up: stops service connecting, logs out any session (clearing
	 * the shared id to 0) and cleans up the SDK, so a later WifiConnected re-initialises it.
	 */
	private void WifiDisconnect() {
		if(misWifiOk){
			mState = SupplicantState.DISCONNECTED;
			wifistrength();
			if (mConnectservice != null) {
				mConnectservice.StopConnect();
			}
			misWifiOk = false;
			OutputDebug.OutputDebugLogD(MYLOG,	"----------------------------->已经断开");
			if(mNetSdk != null){
				if (GlobalData.mLoginId != 0) {
					mNetSdk.onDevLogout(GlobalData.mLoginId);
					GlobalData.mLoginId = 0;
				}
				mNetSdk.Cleanup();
			}
		}
	}

	/**
	 * Needs a BSSID and COMPLETED state; the RSSI is bucketed into levels 0 to 4, and level 0
	 * falls to the default, so e.g. level 0 on a non-device network shows wifi_ss_1. Device
	 * hotspots use the ap icon set, others the ss set.
	 */
	private void wifistrength() {
		if (mWifiManager != null) {
			WifiInfo wifiinfo = mWifiManager.getWifiInfo();
			int strength;

			System.out.println("state："+mState);
			if (wifiinfo.getBSSID() != null && mState == SupplicantState.COMPLETED) {
				strength = WifiManager.calculateSignalLevel(
						wifiinfo.getRssi(), 5);
				OutputDebug.OutputDebugLogD("WifiSSID:", wifiinfo.getSSID()+ "strength" + strength);
				System.out.println("WifiSSID: "
						+ (MyWifiManager.isXMDeviceWifi(wifiinfo.getBSSID()))
						+ " " + wifiinfo.getSSID());

				if (MyWifiManager.isXMDeviceWifi(wifiinfo.getSSID())) {
					switch (strength) {
					case 1:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ap_1);
						break;
					case 2:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ap_2);
						break;
					case 3:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ap_3);
						break;
					case 4:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ap_4);
						break;
					default:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ap_1);
						break;
					}

				} else {
					switch (strength) {
					case 1:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ss_1);
						break;
					case 2:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ss_2);
						break;
					case 3:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ss_3);
						break;
					case 4:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ss_4);
						break;
					default:
						mWifiSignal_ib.setImageResource(R.drawable.wifi_ss_1);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Posted rather than called so the icon refresh runs after resume completes.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				wifistrength();				
			}
		});		
		registerReceiver(mWifiSignalReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		
		if (mWPBtnAnimation != null) {
			mWPBtnAnimation.onShow();
		}
		super.onResume();		
		OutputDebug.OutputDebugLogD("Rssi", "Registered");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here lets the screen sleep while the activity is not in front.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Removing the mark first makes a still-running Wi-Fi task skip its connect step.
		synchronized (mMarkMap) {
			if(mMarkMap.containsKey(mMark)){
				mMarkMap.remove(mMark);
			}
		}
		
		OutputDebug.OutputDebugLogD(MYLOG, "onDestroy 1");
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
		Intent it = new Intent(XMFamilyActivity.this,ConnectService.class);
		stopService(it);
		OutputDebug.OutputDebugLogD(MYLOG, "onDestroy 2");
		
		mAPSwitch.onRelease();
		OutputDebug.OutputDebugLogD(MYLOG, "onDestroy 3");
		
		if(mCatchPic != null){
			 mCatchPic.recycle();
			 mCatchPic = null;
		 }
		OutputDebug.OutputDebugLogD(MYLOG, "onDestroy 4");
		
		mViewHolder.connectbtn.onStopLoginAnimation();
		if (mWifiSignalReceiver != null) {
			unregisterReceiver(mWifiSignalReceiver);
		}
		if (mConnectMsgReceiver != null) {
			unregisterReceiver(mConnectMsgReceiver);			
		}
		OutputDebug.OutputDebugLogD(MYLOG, "onDestroy 5");
		
		mLANetworkConnect.onDestroy();			
		if (GlobalData.mLoginId != 0) {
			mNetSdk.onDevLogout(GlobalData.mLoginId);
			GlobalData.mLoginId = 0;
		}
		OutputDebug.OutputDebugLogD(MYLOG, "onDestroy 6");
		
		if (mWakeLock.isHeld()){ 
			mWakeLock.release();
		}
		
		// Switches the phone back from the device AP to the router.
		mAPSwitch.DevAPToRouter();
		
		// shutdownNow interrupts running tasks such as the IP polling loop; the SDK is destroyed
		// only after that.
		mThreads.shutdownNow();
		mNetSdk.JniDestroy();
		
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Sets the flag once, the first time focus changes after the service is bound.
		if (mConnectservice != null && !mbhandlerinit) {
			mbhandlerinit = true;
		}
	}

	/**
	 * Runs when a grid button's animation ends, or directly for CONNECT. CONNECT toasts if the
	 * network is unusable (state 0), adds the quick config fragment when on a device hotspot, and
	 * otherwise shows the device list fragment.
	 */
	private WPBtnAnimation.OnAnimationEndListener openFunc = new WPBtnAnimation.OnAnimationEndListener() {
		@Override
		public void onAnimationEnd(Animation animation, int pos) {
			switch (pos) {
			case MainBtn.CONNECT:
				int network_state = CheckNetWork.NetWorkUseful(XMFamilyActivity.this);
				if (network_state == 0) {
					Toast.makeText(XMFamilyActivity.this,R.string.network_disabled, Toast.LENGTH_LONG).show();
				} else {
					String ssid = mWifiManager.getSSID();
					if(MyWifiManager.isXMDeviceWifi(ssid)){
						getSupportFragmentManager().beginTransaction().add(R.id.xm_quick_config_fragment, mViewHolder.xmCfgFragment).commit();
					}else{
						getSupportFragmentManager().beginTransaction().show(mViewHolder.devConFragment).commit();
					}
				}
				break;
			case MainBtn.MONITOR:
				Intent it = new Intent(XMFamilyActivity.this,
						MonitorActivity.class);
				// Passes the socket style, the serial number (empty without device info) and a
				// substring of the software version as "devtype".
				it.putExtra("socketstyle", mSocketStyle);
				it.putExtra("sn", GlobalData.mDevInfo != null ? G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber) : "");
				if(GlobalData.mDevInfo != null){
					it.putExtra("devtype", DataUtils.getCenterStr(G.ToString(GlobalData.mDevInfo.st_01_sSoftWareVersion),3,4));
				}
				// Request code 2 is what onActivityResult checks for the device state returned by
				// MonitorActivity.
				startActivityForResult(it, 2);
				break;
			case MainBtn.DOWNLOAD:
				Intent download_it = new Intent(XMFamilyActivity.this, RemotePlayBackActivity.class);													
				startActivity(download_it);
				break;
			case MainBtn.SETTING:
				Intent setting_it = new Intent(XMFamilyActivity.this, DevSettingActivity.class);
				startActivity(setting_it);
				break;
			case MainBtn.MEDIA:
				Intent media_it = new Intent(XMFamilyActivity.this, MediaActivity.class);
				startActivity(media_it);
				break;
			case MainBtn.CONTROL:
				Intent socket_it = new Intent(XMFamilyActivity.this, SocketDeviceActivity.class);
				startActivity(socket_it);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_btn3:
			Intent wifi_it = new Intent(XMFamilyActivity.this,WiFiSelectActivity.class);
			startActivity(wifi_it);
			break;
		case R.id.title_btn5:
			Intent local_setting_it = new Intent(XMFamilyActivity.this, LocalSettingActivity.class);
			startActivity(local_setting_it);
			break;
		// Until the guide has been dismissed once, tapping connect shows the overlay instead of
		// connecting.
		case R.id.btn1_1:
			if(!getSharedPreferences("my_pref",0).getBoolean("long_click_guide_hide", false)){
				OnShowGuide(findViewById(R.id.long_click_guide_rl));
				break;
			}
			openFunc.onAnimationEnd(null, MainBtn.CONNECT);
			break;
		case R.id.btn1_2:
			// Enabled buttons animate and open their screen when the animation ends; disabled ones
			// toast "not supported" if logged in, "not logged in" otherwise.
			if(mViewHolder.monitorbtn.isEnable()){
				mWPBtnAnimation.onClickView(MainBtn.MONITOR);
				return;
			}
			if (mDevState == DevStatus.DevLogined && GlobalData.mLoginId != 0) {
				Toast.makeText(XMFamilyActivity.this,R.string.no_surport, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(XMFamilyActivity.this, R.string.no_login,Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn2_1:
			if(mViewHolder.downloadbtn.isEnable()){
				mWPBtnAnimation.onClickView(MainBtn.DOWNLOAD);	
				return;
			}
			if (mDevState == DevStatus.DevLogined && GlobalData.mLoginId != 0) {
				Toast.makeText(XMFamilyActivity.this,R.string.no_surport, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(XMFamilyActivity.this, R.string.no_login,	Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn2_2:
			if(mViewHolder.settingbtn.isEnable()){
				mWPBtnAnimation.onClickView(MainBtn.SETTING);
				return;
			}
			if (mDevState == DevStatus.DevLogined && GlobalData.mLoginId != 0) {
				Toast.makeText(XMFamilyActivity.this,R.string.no_surport, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(XMFamilyActivity.this, R.string.no_login,Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn3_1:
			// Media needs no login, so it always animates.
			mWPBtnAnimation.onClickView(MainBtn.MEDIA);
			break;
		case R.id.btn3_2:
			if(mViewHolder.controlbtn.isEnable()){
				mWPBtnAnimation.onClickView(MainBtn.CONTROL);
				return;
			}
			if (mDevState == DevStatus.DevLogined && GlobalData.mLoginId != 0) {
				Toast.makeText(XMFamilyActivity.this,R.string.no_surport, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(XMFamilyActivity.this, R.string.no_login,	Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if(MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID())){
			Toast.makeText(XMFamilyActivity.this, R.string.ap_connect, Toast.LENGTH_LONG).show();
		}else{
			getSupportFragmentManager().beginTransaction().show(mViewHolder.devConFragment).commit();
			mViewHolder.devConFragment.onHistoryDevs();
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing "dev_state" extra counts as disconnected, since it defaults to true.
		if (data != null && requestCode == 2) {
			boolean bDevDisConnect = data.getBooleanExtra("dev_state", true);
			if(bDevDisConnect){
				mViewHolder.connectbtn.setTextMsg(getString(R.string.dev_disconnect));
				mDevState = DevStatus.DevNotLogin;
				GlobalData.mLoginId = 0;
				onChgDevDisCBtn();
			}
		}
	}
	
	/**
	 * Sets the enabled state of the grid button at a MainBtn position; unknown positions are
	 * ignored.
	 */
	private void onChangeBtnColor(int pos, boolean bPlay) {
		switch (pos) {
		case MainBtn.CONNECT:
			mViewHolder.connectbtn.setEnable(bPlay);
			break;
		case MainBtn.MONITOR:
			mViewHolder.monitorbtn.setEnable(bPlay);
			break;
		case MainBtn.DOWNLOAD:
			mViewHolder.downloadbtn.setEnable(bPlay);
			break;
		case MainBtn.SETTING:
			mViewHolder.settingbtn.setEnable(bPlay);
			break;
		case MainBtn.MEDIA:
			mViewHolder.capturebtn.setEnable(bPlay);
			break;
		case MainBtn.CONTROL:
			mViewHolder.controlbtn.setEnable(bPlay);
			break;
		default:
			break;
		}
	}

	private void startLoginAnimation() {
		mViewHolder.connectbtn.onPlayLoginAnimation(getString(R.string.logining));
	}

	/**
	 * Three palettes of seven colors; initLayout reads only row 2, and column 6 (gray) is shared
	 * by both extension buttons.
	 */
	private int[][] mColor = {
			{Color.rgb(217, 147, 55), Color.rgb(168, 140, 254),	Color.rgb(111, 187, 52), Color.rgb(220, 104, 48),Color.rgb(235, 205, 61), Color.rgb(96, 201, 231), Color.GRAY },
			{Color.rgb(241, 170, 2), Color.rgb(0, 158, 220),Color.rgb(55, 153, 71), Color.rgb(139, 3, 0),Color.rgb(146, 84, 154), Color.rgb(125, 194, 18), Color.GRAY },
			{Color.rgb(254, 175, 54), Color.rgb(249, 113, 97),Color.rgb(221, 128, 157), Color.rgb(123, 167, 214),Color.rgb(190, 215, 87), Color.rgb(102, 191, 171),	Color.GRAY } };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mViewHolder.devConFragment != null && !mViewHolder.devConFragment.isHidden()) {
				getSupportFragmentManager().beginTransaction().hide(mViewHolder.devConFragment).commit();
			}else if(mViewHolder.xmCfgFragment != null && mViewHolder.xmCfgFragment.isVisible()){
				getSupportFragmentManager().beginTransaction().remove(mViewHolder.xmCfgFragment).commit();
			}else if(!mbExit){
				mbExit = true;
				Toast.makeText(this, R.string.keyback_msg, Toast.LENGTH_SHORT).show();
				Timer timer = new Timer();
				// Runs on the Timer's own thread and only clears the flag.
				timer.schedule(new TimerTask() {
					public void run() {
						mbExit = false;
						OutputDebug.OutputDebugLogD(MYLOG, "Exit");
					}
				}, 3000);
			}else{
				finish();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Holds the grid buttons and fragments so handlers reach them without repeated lookups.
	 */
	class ViewHolder {
		WPButton connectbtn, monitorbtn, downloadbtn,  settingbtn,capturebtn, controlbtn,  extensionbtn1, extensionbtn2;	
		DevConnectFragment devConFragment;
		XMQuickConfigFragment xmCfgFragment;
		XMDeepConfigFragment xmDeepCfgFragment;
		ImageView log_manager;
	}
	
	/**
	 * Dispatches on the "what" extra (default 0): 0 accepts a login, 1 handles a failed one, 2
	 * marks the device offline, 3 drops the wait dialog, 4 and 5 report Wi-Fi up and down, and 6
	 * forwards a connect request to the service.
	 */
	private BroadcastReceiver mConnectMsgReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (StringUtils.contrast(intent.getAction(), "xm.xmfamily.connect.msg")) {
				switch (intent.getIntExtra("what", 0)) {
				case 0:
					// Any earlier session is logged out before the new id is stored, so one login
					// id is held at a time.
					if (GlobalData.mLoginId != 0) {
						mNetSdk.onDevLogout(GlobalData.mLoginId);
						GlobalData.mLoginId = 0;
					}
					mDevState = DevStatus.DevLogined;
					mSocketStyle = intent.getIntExtra("socketstyle", 0);
					GlobalData.mLoginId = intent.getLongExtra("loginid", 0);
					mError = intent.getLongExtra("error", 0);					
					if (mError == -11609) {
						Toast.makeText(XMFamilyActivity.this, R.string.p2p_error, Toast.LENGTH_SHORT).show();
					}
					GlobalData.mCurDevType = intent.getIntExtra("device_type", 0);
					GlobalData.mCurDevIP = intent.getStringExtra("device_ip");
					mLogManager.writeLog("handler login ok id:" + GlobalData.mLoginId);
					
					mViewHolder.connectbtn.onStopLoginAnimation();
					mViewHolder.connectbtn.setTextMsg(getString(R.string.dev_connected));
					mViewHolder.connectbtn.setTextMsg(getString(R.string.online));

					// Type 0 enables monitor, download and setting; type 1 enables setting and
					// control; other types leave the buttons unchanged.
					if(GlobalData.mCurDevType == 0){
						onChangeBtnColor(MainBtn.MONITOR, true);
						onChangeBtnColor(MainBtn.DOWNLOAD, true);
						onChangeBtnColor(MainBtn.SETTING, true);
						onChangeBtnColor(MainBtn.CONTROL, false);
					}else if(GlobalData.mCurDevType == 1){
						onChangeBtnColor(MainBtn.SETTING, true);
						onChangeBtnColor(MainBtn.CONTROL, true);
						onChangeBtnColor(MainBtn.MONITOR, false);
						onChangeBtnColor(MainBtn.DOWNLOAD, false);
					}
											
					SharedPreferences settings = getSharedPreferences("my_pref", 0);
					boolean bEnable = settings.getBoolean("prompt_enable", true);
					// The welcome dialog is posted after 1 second only if the pref allows it, it
					// hasn't been shown yet and the device list is hidden.
					if(bEnable && !mbPrompt && mViewHolder.devConFragment.isHidden()){						
						mHandler.sendEmptyMessageDelayed(4, 1000);						
						mbPrompt = true;
					}
					break;
				case 1:
					if (GlobalData.mLoginId != 0) {
						mNetSdk.onDevLogout(GlobalData.mLoginId);
						GlobalData.mLoginId = 0;
					}
					mViewHolder.connectbtn.onStopLoginAnimation();
					if (!mViewHolder.connectbtn.isLogining()) {
						mViewHolder.connectbtn.setTextMsg(getString(R.string.dev_offline));
					}
					onChgDevDisCBtn();
					mDevState = DevStatus.DevNotLogin;

					long error = intent.getLongExtra("error", 0);
					mSocketStyle = intent.getIntExtra("socketstyle", 0);
					// Error -11301 asks for a new password; OK sends the entered text, or an empty
					// string, to the service and clears the field.
					if (error == -11301) {
						if (mModifyPwdDlg == null) {
							final EditText et = new EditText(XMFamilyActivity.this);
							mModifyPwdDlg = new AlertDialog.Builder(XMFamilyActivity.this)
							.setTitle(R.string.password_error3)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(et)
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									String input = et.getText().toString();
									if (input == null) {
										input = "";
									}
									mConnectservice.onSetDevPwd(input);
									et.setText("");
								}
							}).setNegativeButton(R.string.cancel, null).create();
						}
						if (!mModifyPwdDlg.isShowing()) {
							mModifyPwdDlg.show();
						}
					}
					break;
				case 2:
					// Same cleanup as a failed login, without logging out through the SDK.
					onChgDevDisCBtn();
					mViewHolder.connectbtn.setTextMsg(getString(R.string.dev_offline));
					mDevState = DevStatus.DevNotLogin;
					GlobalData.mLoginId = 0;
					break;
				case 3:
					if (mWaitDlg != null && mWaitDlg.isShowing()) {
						mWaitDlg.dismiss();
					}
					break;
				case 4:
					WifiConnected();
					break;
				case 5:
					if (GlobalData.mLoginId != 0) {
						mNetSdk.onDevLogout(GlobalData.mLoginId);
						GlobalData.mLoginId = 0;
					}					
					if (!mViewHolder.connectbtn.isLogining()) {
						mViewHolder.connectbtn.setTextMsg(getString(R.string.dev_offline));
					}
					onChgDevDisCBtn();
					WifiDisconnect();
					break;
				case 6:
					// Builds a DevInfo from the extras with defaults port 34567, socket style 0
					// and login entrance 2, then lets the service connect.
					Bundle data = intent.getExtras();
					
					String sn = data.getString("sn");
					String ip = data.getString("ip");
					String hostIp = data.getString("hostip");
					int port = data.getInt("port",34567);
					int devicetype = data.getInt("devicetype", 0);
					int socketstyle = data.getInt("socket", 0);
					int loginentrance = data.getInt("loginentrance",2);
					
					DevInfo devInfo = new DevInfo();
					devInfo.SerialNumber = sn;
					devInfo.HostIp = hostIp;
					devInfo.Ip = ip;
					devInfo.TCPPort = port;
					devInfo.DeviceType = devicetype;
					devInfo.Socketstyle = socketstyle;
					mConnectservice.onConnectDev(devInfo, loginentrance);
					break;
				}
			}
		}
	};
	
	/**
	 * Shows the log file plus the app uid's received and sent byte counts; the left button closes
	 * the dialog, the right one clears the file and the view. Returns false, so the long press is
	 * not consumed.
	 */
	private View.OnLongClickListener onLogManagerLCLs = 
			new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View view) {
			
			long wifirx = TrafficStats.getUidRxBytes(MyUtils.getAppUID(XMFamilyActivity.this));
			long wifitx = TrafficStats.getUidTxBytes(MyUtils.getAppUID(XMFamilyActivity.this));			
			StringBuilder sb=mLogManager.readLog();
			if (sb != null) {
				final TextView tv = new TextView(XMFamilyActivity.this);
				tv.setText(sb.toString());
				tv.append("WiFi:" + "接收"+wifirx+"b"+"发送:"+wifitx);
				//长按
				final XMLogDlg logDlg=new XMLogDlg(XMFamilyActivity.this);
				logDlg.setTitle(R.string.log);
				logDlg.setContentView(tv);				
				logDlg.onShow();
				logDlg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.left_btn:
							logDlg.onDismiss();
							break;
						case R.id.right_btn:
							try {
								mLogManager.onClear();
							} catch (IOException e) {
								e.printStackTrace();
							}
							tv.setText("");
							break;
						default:
							break;
						}
					}
				});
				
			}
			return false;
		}		
	};
	
	/**
	 * Shows the long-click guide overlay passed in.
	 */
	private void OnShowGuide(View view){
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏操作引导界面,显示后续动作
	 */
	public void onHideGuide(View view){
		view.setVisibility(View.GONE);
		openFunc.onAnimationEnd(null, MainBtn.CONNECT);
		
		SharedPreferences bell = getSharedPreferences("my_pref", 0);
		bell.edit().putBoolean("long_click_guide_hide", true).commit();
	}
	
	/**
	 * Null until onServiceConnected has run.
	 */
	public ConnectService getService() {
		return mConnectservice;
	}
	
	/**
	 * The first tap starts a 3 second timer that resets the count; the fifth tap before the reset
	 * toggles log writing. Turning it on also logs the NAT library version, and the count goes
	 * back to 0.
	 */
	public void onMoreClick(View v){
		if(nClickCount == 0){
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					nClickCount = 0;					
				}
			}, 3000);
		}
		nClickCount++;
		if(nClickCount >= 5){
			if(mLogManager != null){
				if(mLogManager.isShowLog()){
					Toast.makeText(this, R.string.stop_write_logs, Toast.LENGTH_SHORT).show();
					mLogManager.setShowLog(false);
				}else{
					Toast.makeText(this, R.string.start_write_logs, Toast.LENGTH_SHORT).show();
					mLogManager.setShowLog(true);	
					mLogManager.writeLog("穿透库版本号:" + mNetSdk.GetNatVersion());
				}
			}
			nClickCount = 0;
		}
	}
	
	/**
	 * Appends the current millisecond count to type, e.g. "img" and 12345 give "img12345"; a null
	 * type gives the count alone.
	 */
	private String buildTransaction(final String type) {
		return ((type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis());
	}

	/**
	 * Passes the network type to ConnectivityManager as the preferred network.
	 */
	private void setPreferredNetwork(int networkType) {
		ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		connMgr.setNetworkPreference(networkType);
	}
	
	/**
	 * 工厂检测,将硬件的状态写入日志
	 */
	private void onFactoryTest(){
		SDK_StorageDeviceInformationAll storageDevInfo = new SDK_StorageDeviceInformationAll();
		byte[] buf = new byte[G.Sizeof(storageDevInfo)];
		
		boolean bret = mNetSdk.H264DVRGetDevConfig2(GlobalData.mLoginId,MyConfig.SdkConfigType.E_SDK_CONFIG_DISK_INFO, 
				-1, buf, 5000, GlobalData.mCurDevType);
		if(bret){
			G.BytesToObj(storageDevInfo, buf);
			for (int i = 0; i < storageDevInfo.st_0_iDiskNumber; i++) {
				for (int j = 0; j < storageDevInfo.st_1_vStorageDeviceInfoAll[i].st_1_iPartNumber; j++) {
					if( storageDevInfo.st_1_vStorageDeviceInfoAll[i].st_2_diPartitions[j].st_05_iStatus  == 0)
						mLogManager.writeLog("------硬盘"+ i + "分区"+ j+ "状态正常");
					else
						mLogManager.writeLog("------硬盘"+ i + "分区"+ j+ "状态不正常");
				}
			}
		}
		
		if(GlobalData.mDevInfo != null){
			mLogManager.writeLog("------序列号:" + G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber));
			mLogManager.writeLog("------硬件版本号:" + G.ToString(GlobalData.mDevInfo.st_02_sHardWareVersion));
			mLogManager.writeLog("------软件版本号:" + G.ToString(GlobalData.mDevInfo.st_01_sSoftWareVersion));
			mLogManager.writeLog("------程序更新日期:" + GlobalData.mDevInfo.getBuildTime());
		}
	}
	
	/**
	 * Disables the four buttons that need a logged-in device; connect and media keep their state.
	 */
	private void onChgDevDisCBtn(){
		mViewHolder.monitorbtn.setEnable(false);
		mViewHolder.downloadbtn.setEnable(false);
		mViewHolder.settingbtn.setEnable(false);
		mViewHolder.controlbtn.setEnable(false);
	}
}
