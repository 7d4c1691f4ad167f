/*
 * Background service that raises alarm notifications and downloads firmware upgrade files. On
 * creation it registers a permission-protected receiver, registers with FunSDK and initialises
 * MpsClient, then links every push-enabled device from the database on the thread pool. SDK
 * results arrive in OnFunSDKResult: alarm JSON is parsed, stored through DBHelper and shown as a
 * notification. Tapping that notification broadcasts back to the receiver, and PushMsg then opens
 * an activity. A "download" broadcast runs DownLoad, which authenticates, queries the update
 * server, compares dates and starts the file transfer, with progress reported to onDownLoad.
 * GlobalData.mDownLoadU must be filled before that broadcast, and push and download share
 * mNotification.
 */
package com.mobile.xmfamily.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.basic.G;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.Mps.MpsClient;
import com.lib.Mps.SMCInitInfo;
import com.lib.MsgContent;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.data.LogInfo;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.utils.Define;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.MyUtils;
import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_CloudUpgradeVersion;
import com.xm.utils.LogManager;
import com.xm.utils.OutputDebug;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台服务，负责推送以及固件下载功能
 */
public class BackgroundServices extends Service implements IFunSDKResult, NetSdk.OnDownUpgradeFileLisenter {
	private static final String MYLOG 			= "BackgroundServices";
	/**
	 * Passed as the trailing argument of MpsClient.Init and MpsClient.LinkDev below.
	 */
	private static final int MPS_INIT 			= 0;
	private static final int MPS_LINK			= 1;
	private static final int MPS_UNLINK			= 2;
	
	private NetSdk mNetSdk = NetSdk.getInstance();
	private int mUserId;
	private DBHelper mDBHelper;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Runs device linking, notification-tap handling and download work off the main thread.
	 * onDestroy shuts it down.
	 */
	private ExecutorService mThreads = Executors.newCachedThreadPool();
	/**
	 * Snapshot from the database taken in initMsgPush. onLinkDev updates its bPushMsg values in
	 * memory only.
	 */
	private List <DevInfo> mDevList;
	/**
	 * Set after the first successful AuthDeviceInit, so later downloads skip init and register.
	 */
	private boolean mbDevInit;
	/**
	 * Written by onMatchVersion and read straight after it in DownLoad.
	 */
	private boolean mbDownload;
	private LogManager mLogManager;

	// 接收器
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("xm.xmfamily.receiver")) {

				Bundle bundle = intent.getExtras();

				if (bundle != null) {
					if (bundle.getString("type").equals("pushmsg")) {

						// "pushmsg" is the type that the notification built in onPushMsg sends
						// when tapped.
						PushMsg(context, bundle);

					} else if (bundle.getString("type").equals("download")) {
						DownLoad();
					}
				}
			}
		}
	};
	
	/**
	 * Lets clients in the same process get this service object directly, for example to call
	 * initDownLoad.
	 */
	public class LocalBinder extends Binder {
		public BackgroundServices getService() {
			return BackgroundServices.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mNetSdk = NetSdk.getInstance();
		mThreads = Executors.newCachedThreadPool();

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("xm.xmfamily.receiver");
		// Only senders holding this permission reach the receiver. onDestroy unregisters it.
		registerReceiver(mBroadcastReceiver, myIntentFilter, "com.mobile.xmfamily.permission.MSG", null);

		String strFile = MyPath.getPATH_LOG() + "/log.txt";
		mLogManager = LogManager.getInstance(new File(strFile));
		mLogManager.writeLog("start service");
		
		initMsgPush();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * 初始化推送部分
	 */
	public void initMsgPush() {

		mDBHelper = DBHelper.getInstance(this);
		// Devices added to the database later are not linked until initMsgPush runs again.
		mDevList = mDBHelper.getDevInfo();

		// 获取系统服务来初始化对象
		mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);

		// 消息推送
		mNotification = new Notification();
		// 定义Notification的各种属性
		mNotification.icon = R.drawable.ic_launcher; // 设置通知消息显示的图标
		mNotification.tickerText = getString(R.string.fuc_alarm); // 设置状通知显示的消息提示
		mNotification.defaults |= Notification.DEFAULT_SOUND; // 设置使用系统声音
		mNotification.defaults |= Notification.DEFAULT_VIBRATE; // 设置使用默认震动
		mNotification.defaults |= Notification.DEFAULT_LIGHTS;// 设置LED闪光
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // 设置点击后自动关闭通知
		mNotification.when = System.currentTimeMillis();// 设置显示时间
		
		// Registers this service, which implements IFunSDKResult, with FunSDK. The returned id is
		// used by Init, LinkDev and UnRegUser.
		mUserId = FunSDK.RegUser(this);
		OutputDebug.OutputDebugLogD(MYLOG, "mUserId:" + mUserId);
		SMCInitInfo pSMCInitInfo = new SMCInitInfo();
		G.SetValue(pSMCInitInfo.st_0_user, "xmfamily");
		G.SetValue(pSMCInitInfo.st_1_password, "xmfamily");
		// The init struct is serialised to bytes before being handed to MpsClient.
		MpsClient.Init(mUserId, G.ObjToBytes(pSMCInitInfo), MPS_INIT);
		
		onLinkDev();
	}
	
	/**
	 * 转发连接设备命令
	 */
	private void onLinkDev() {
		mThreads.execute(new Runnable() {
			@Override
			public void run() {

				if (mDevList != null) {
					for (DevInfo devinfo : mDevList) {
						// Devices with push turned off (bPushMsg 0) or without a serial number are
						// skipped.
						if (devinfo.bPushMsg == 0
								|| devinfo.SerialNumber == null
								|| devinfo.SerialNumber.equals("")) {
							continue;
						}
						
						int iret = MpsClient.LinkDev(mUserId, devinfo.SerialNumber, G.ToString(devinfo.UserName), 
								devinfo.PassWord, MPS_LINK);
						
						// A result of 100 is treated as success. The entry is marked 1 on success
						// and 2 on failure, so a failed device is tried again on the next run.
						if (iret == 100) {
							mLogManager.writeLog("PushLayerLinkDev ok");
							devinfo.bPushMsg = 1;
						} else {
							mLogManager.writeLog("PushLayerLinkDev failed，error no:" + iret);
							devinfo.bPushMsg = 2;
						}
					}
				}
			}
		});
	}

	/**
	 * 固件下载初始化函数
	 */
	public void initDownLoad(Activity activity) {

		// 获取系统服务来初始化对象
		mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);

		// 消息推送
		mNotification = new Notification();
		// 定义Notification的各种属性
		mNotification.icon = R.drawable.download; // 设置通知消息显示的图标
		// Replaces the shared notification, so later alarm notifications built in onPushMsg start
		// from this icon, ticker and defaults.
		mNotification.tickerText = getString(R.string.download); // 设置状通知显示的消息提示
		mNotification.defaults |= Notification.DEFAULT_VIBRATE; // 设置使用默认震动
		mNotification.defaults |= Notification.DEFAULT_LIGHTS;// 设置LED闪光

		mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // 设置点击后自动关闭通知

		// Makes this service the receiver of onDownLoad progress. DownLoad registers it again
		// anyway.
		mNetSdk.setOnDownUpgradeFileLisenter(this);
	}

	/**
	 * 状态栏推送函数
	 */
	public void onPushMsg(String uuid, String contentTitle, String contentText)
			throws ClassNotFoundException {

		OutputDebug.OutputDebugLogD(MYLOG, "uuid:" + uuid);
		Intent it = new Intent("xm.xmfamily.receiver");
		it.putExtra("type", "pushmsg");
		it.putExtra("sn", uuid);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every alarm reuse one PendingIntent. The
		// newest "sn" extra replaces the earlier one.
		PendingIntent intent2 = PendingIntent.getBroadcast(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

		// 下拉状态栏通知的详细显示
		mNotification = Notification.Builder.recoverBuilder(this, mNotification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(intent2).build();
		// recoverBuilder keeps the icon and defaults already set on mNotification. The fixed id
		// 110 makes each alarm replace the previous notification rather than add another.
		mNotification.when = System.currentTimeMillis();
		// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
		mNotificationManager.notify(110, mNotification);
	}

	/**
	 * 推送接收函数
	 */
	private void PushMsg(final Context _context, final Bundle bundle) {

		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String sn = (String) bundle.getCharSequence("sn");

					// A null or empty name falls back to PushResultActivity below.
					String className = MyUtils
							.getBackClassName(BackgroundServices.this);

					// 启动目标界面
					Intent it = new Intent();
					it.setAction(Intent.ACTION_MAIN);
					it.addCategory(Intent.CATEGORY_LAUNCHER);
					it.putExtra("sn", sn);

					if (className == null || className.equals("")) {
						it.setComponent(new ComponentName(_context, Class
								.forName("com.mobile.xmfamily.PushResultActivity")));
					} else {
						it.setComponent(new ComponentName(_context, Class
								.forName(className)));
					}

					// NEW_TASK is required because a service context starts the activity.
					// REORDER_TO_FRONT brings an existing instance forward instead of stacking a
					// new one.
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_NEW_TASK);

					_context.startActivity(it);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 固件下载函数
	 */
	private void DownLoad() {
		mNetSdk.setOnDownUpgradeFileLisenter(this);

		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				// Every step below reads GlobalData.mDownLoadU, so it must be set before the
				// "download" broadcast is sent.
				mLogManager.writeLog("devid:" + GlobalData.mDownLoadU.devid);
				mLogManager.writeLog("sn:" + GlobalData.mDownLoadU.sn);
				mLogManager.writeLog("date:" + GlobalData.mDownLoadU.date);

				int iret = 0;
				boolean bret;
				initAuthDevice(GlobalData.mDownLoadU.sn);
				
				// 获取下载服务器
				byte[] ip = new byte[20];
				// iret is taken as the length of the address text written into ip.
				iret = mNetSdk.AuthDeviceGetUpdateServer(ip, 20);
				OutputDebug.OutputDebugLogE(MYLOG, "iret:" + iret);
				
				// Only a length from 1 to 19 is accepted. For example, iret 13 turns the first 13
				// bytes into the address string.
				if (iret > 0 && ip != null && iret < ip.length) {
					String ipstr = new String(ip, 0, iret);
					OutputDebug.OutputDebugLogE(MYLOG, "ipstr:" + ipstr);
					// The upgrade file server is always contacted on port 9003.
					bret = mNetSdk.SetUpgradeFileServerAddr(ipstr, 9003);
					OutputDebug.OutputDebugLogE(MYLOG, "SetUpgradeFileServerAddr:" + bret);
					
					if (bret) {
						// 获取文件列表
						SDK_CloudUpgradeVersion lpVersion = new SDK_CloudUpgradeVersion();
						// The buffer is sized to the struct so that BytesToObj can fill lpVersion
						// from it.
						byte[] _buf = new byte[G.Sizeof(lpVersion)];
						bret = mNetSdk.GetUpgradeFileList(
								GlobalData.mDownLoadU.devid, _buf);
						
						OutputDebug.OutputDebugLogE(MYLOG, "GetUpgradeFileList:" + bret);
						
						if (bret) {
							G.BytesToObj(lpVersion, _buf);
							// onMatchVersion decides mbDownload, so it must run before the check
							// below. If the server date is not newer, nothing is downloaded.
							onMatchVersion(lpVersion);

							// 下载文件
							if (mbDownload) {
								onStartDownLoad(lpVersion);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * 认证设备函数
	 */
	private int initAuthDevice(String sn) {

		int iret = 0;
		// Init and register run only once per service. Calls after that go straight to the pause
		// below with iret 0.
		if (!mbDevInit) {
			if (sn == null || sn.equals("")) {
				iret = mNetSdk.AuthDeviceInit("123");
			} else {
				iret = mNetSdk.AuthDeviceInit(sn);
			}

			// A non-positive init result returns at once and leaves mbDevInit false, so the next
			// download tries init again.
			if (iret <= 0) {
				return iret;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mbDevInit = true;
			iret = mNetSdk.AuthDeviceRegister();
		}

		// Any non-negative result, including the 0 of later calls, waits 5 seconds. This runs on a
		// pool thread, so the main thread is not blocked.
		if (iret >= 0) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return iret;

	}

	/**
	 * 开始下载函数
	 */
	private int onStartDownLoad(SDK_CloudUpgradeVersion lpVersion) {
		// Builds update dir/devid/date/name, the same date directory that onMatchVersion creates
		// and cleans.
		String path = MyPath.getPATH_UPDATE() + "/"
				+ GlobalData.mDownLoadU.devid;
		path += "/"
				+ G.BytesToStr(lpVersion.st_1_date, 0,
						lpVersion.st_1_date.length);
		path += "/"
				+ G.BytesToStr(lpVersion.st_0_name, 0,
						lpVersion.st_0_name.length);

		int iret;

		OutputDebug.OutputDebugLogD(MYLOG, "downdown_file:" + path);
		mLogManager.writeLog("downdown_file:" + path);

		// 开启更新信息
		iret = mNetSdk.StartDownloadUF(path, GlobalData.mDownLoadU.devid,
				G.BytesToStr(lpVersion.st_1_date, 0, lpVersion.st_1_date.length),
				G.BytesToStr(lpVersion.st_0_name, 0, lpVersion.st_0_name.length),
				lpVersion.st_2_length);

		return iret;
	}

	/**
	 * 匹配升级设备版本
	 */
	private void onMatchVersion(SDK_CloudUpgradeVersion lpVersion) {
		String new_date = G.BytesToStr(lpVersion.st_1_date, 0,
				lpVersion.st_1_date.length);
		// The stored date must have at least 10 characters. Date.valueOf needs yyyy-[m]m-[d]d text
		// and throws IllegalArgumentException on anything else.
		String cur_date = GlobalData.mDownLoadU.date.substring(0, 10);
		mLogManager.writeLog("new_date:" + new_date + " cur_date:" + cur_date);
		// Reset first, so a server date that is not newer leaves nothing to download.
		mbDownload = false;

		if (Date.valueOf(new_date).after(Date.valueOf(cur_date))) {
			File file = new File(MyPath.getPATH_UPDATE() + "/"
					+ GlobalData.mDownLoadU.devid
					+ "/"
					+ G.BytesToStr(lpVersion.st_1_date, 0,
							lpVersion.st_1_date.length));
			if (!file.exists()) {
				file.mkdirs();
			}

			File[] files = file.listFiles();
			// If the directory could not be created or read, nothing is downloaded.
			if (files == null) {
				return;
			}

			for (File f : files) {
				// A .bin whose name equals the server file name stops the loop with no download.
				// Any other .bin is deleted and marks a download.
				if (f.getAbsolutePath().endsWith(".bin")) {
					if (G.BytesToStr(lpVersion.st_0_name, 0,
							lpVersion.st_0_name.length).equals(f.getName())) {
						mbDownload = false;
						break;
					} else {
						mbDownload = true;
						f.delete();
					}
				}
			}
			
			// An empty directory, such as one just created above, always triggers the download.
			if(files.length == 0){
				mbDownload = true;
			}
		}
	}

	@Override
	public void onDestroy() {
		mNetSdk.AuthDeviceUnRegister();
		FunSDK.UnRegUser(mUserId);
		// The pool is shut down before the log is closed, because pool tasks write to mLogManager.
		MyUtils.shutdownAndAwaitTermination(mThreads);
		try {
			if(mLogManager != null) {
				mLogManager.onClose();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		unregisterReceiver(mBroadcastReceiver);
		stopForeground(true);
		Intent localIntent = new Intent("android.intent.action.xm.background");
		sendBroadcast(localIntent);
		super.onDestroy();
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		OutputDebug.OutputDebugLogD(MYLOG, "what:" + msg.what);
		// What 6007 carries is parsed as alarm JSON. 6005 resets push state for the device named
		// in ex.str through ModifyPushMsg.
		switch (msg.what) {
		
		case 6007: {
			onParseAlarmInfo(ex);
			break;
		}
		
		case 6005:{
			// Relies on initMsgPush having set mDBHelper during onCreate.
			mDBHelper.ModifyPushMsg(ex.str, 0);
			break;
		}
			
		default:
			break;	
		
		}
		return 0;
	}

	/**
	 * 固件下载回调接口
	 */
	@Override
	public void onDownLoad(int progress) {
		mLogManager.writeLog("progress:" + progress);
		OutputDebug.OutputDebugLogD(MYLOG, "progress:" + progress);

		// Only progress at 100 or above marks the device in GlobalData.mDownLoadU.sn as upgraded.
		if (progress >= 100) {
			mDBHelper.ModifyisUpgrade(GlobalData.mDownLoadU.sn, true);
		}
	}
	
	/**
	 * 解析报警信息
	 */
	private void onParseAlarmInfo(MsgContent ex){
		JSONObject obj = null;
		try {
			// Invalid JSON leaves obj null, and nothing is stored or shown.
			obj = new JSONObject(G.ToString(ex.pData));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(obj != null){
			try{
				// optString returns an empty string for a missing key, so an unknown or absent
				// Name simply matches neither branch.
				String name_obj = obj.optString("Name");
				if(name_obj != null){
					// The Name value is also the key of the nested object that the chosen parser
					// reads.
					if(name_obj.equals("Poswersocket.PushInfo")){
						onParsePoswersocket(obj, ex.str);
					}else if(name_obj.equals("AlarmInfo")){
						onParseMonitor(obj, ex.str);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 解析插座信息
	 */
	private void onParsePoswersocket(JSONObject obj, String str) throws JSONException, ClassNotFoundException{
		LogInfo logInfo = new LogInfo();
		// getJSONObject throws JSONException when the key is missing or is not an object.
		JSONObject alarm_obj = obj.getJSONObject("Poswersocket.PushInfo");
		if(alarm_obj != null){
			// 报警信息
			int eventId = 0;
			if(alarm_obj.has("Event")){
				eventId = Define.getPushEventStrId(alarm_obj.optString("Event"));
				// An event text with no mapping (result 0) is stored as no_alarm_type.
				if (eventId == 0) {
					eventId = R.string.no_alarm_type;
				}
				logInfo.setLogType(eventId);
			}
			
			// 通道号
			if (alarm_obj.has("Channel")) {
				String channel = alarm_obj.optString("Channel");
				OutputDebug.OutputDebugLogD(MYLOG, "channel:" + channel);
				// A non-numeric channel is written as 0.
				if (!MyUtils.isNumber(channel)) {
					logInfo.setChannelId(0);
				} else {
					logInfo.setChannelId(Integer.parseInt(channel));
				}
			}
			
			// 时间
			if (alarm_obj.has("StartTime")) {
				logInfo.setLogDate(alarm_obj.optString("StartTime"));
			}
			
			// 处理状态
			if (alarm_obj.has("Status")) {
				int statusId = Define.getPushEventStrId(alarm_obj.optString("Status"));
				if (statusId == 0) {
					// An unmapped status is stored as R.string.start.
					statusId = R.string.start;
				}
				logInfo.setLogState(statusId);
			}
			
			// 保存
			if(eventId == 0){
				eventId = R.string.no_alarm_type;
			}
			mDBHelper.setLogInfo(logInfo, str);
			// The device string becomes the notification's "sn" extra. For an unmapped event from
			// device "ABC", the text reads "[ABC]" followed by the no_alarm_type string.
			onPushMsg(str, getString(R.string.have_alarm_info), "[" + str + "]" + getString(eventId));
		}
	}
	
	/**
	 * 解析报警信息
	 */
	private void onParseMonitor(JSONObject obj, String str) throws JSONException, ClassNotFoundException{
		LogInfo logInfo = new LogInfo();
		// Same steps as onParsePoswersocket, but reads the nested "AlarmInfo" object instead.
		JSONObject alarm_obj = obj.getJSONObject("AlarmInfo");
		if(alarm_obj != null){
			// 报警信息
			int eventId = 0;
			if(alarm_obj.has("Event")){
				eventId = Define.getPushEventStrId(alarm_obj.optString("Event"));
				if (eventId == 0) {
					eventId = R.string.no_alarm_type;
				}
				logInfo.setLogType(eventId);
			}
			
			// 通道号
			if (alarm_obj.has("Channel")) {
				String channel = alarm_obj.optString("Channel");
				OutputDebug.OutputDebugLogD(MYLOG, "channel:" + channel);
				// A non-numeric channel is written as 0.
				if (!MyUtils.isNumber(channel)) {
					logInfo.setChannelId(0);
				} else {
					logInfo.setChannelId(Integer.parseInt(channel));
				}
			}
			
			// 时间
			if (alarm_obj.has("StartTime")) {
				logInfo.setLogDate(alarm_obj.optString("StartTime"));
			}
			
			// 处理状态
			if (alarm_obj.has("Status")) {
				int statusId = Define.getPushEventStrId(alarm_obj.optString("Status"));
				if (statusId == 0) {
					statusId = R.string.start;
				}
				logInfo.setLogState(statusId);
			}
			
			// 保存
			if(eventId == 0){
				eventId = R.string.no_alarm_type;
			}
			// Stores the record first, then raises the notification through onPushMsg.
			mDBHelper.setLogInfo(logInfo, str);
			onPushMsg(str, getString(R.string.have_alarm_info), "[" + str + "]" + getString(eventId));
		}
	}
}
