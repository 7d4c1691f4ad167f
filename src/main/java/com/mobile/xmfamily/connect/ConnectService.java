/*
 * Runs every login on one background thread and reports the outcome by broadcast, using a sequence
 * number to discard results overtaken by a newer request or by StopConnect. onConnectDev stores
 * the request and, unless stopped, queues onLogin. onLogin logs in through NetSdk and reads the
 * device's system info. It then either hands the login to quick-add or makes it the current login
 * and saves it to preferences. mLock guards the request, the sequence, the mode flags and both
 * login ids, which caller threads, the worker and the NetSdk disconnect callback all touch.
 */
package com.mobile.xmfamily.connect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.basic.G;
import com.mobile.xmfamily.config.MyConfig2;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.utils.MyUtils;
import com.mobile.xmfamily.utils.OutputDebug;
import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_SystemInfo;
import com.xm.utils.MyWifiManager;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备连接服务(绑定使用): 通过 NetSdk 登录设备, 结果以广播 "xm.xmfamily.connect.msg" 通知界面:
 * <ul>
 * <li>what 0 登录成功: loginid(long)、socketstyle(int)、error(long, 0)、device_type(int)、device_ip(String)</li>
 * <li>what 1 登录失败: error(long, SDK错误码, -11301 为密码错误)、socketstyle(int)</li>
 * <li>what 2 已登录的设备断线</li>
 * <li>what 3 一次登录结束(成功或失败, 在 0/1 之前发送)</li>
 * <li>what 4 WiFi已连接, what 5 WiFi已断开</li>
 * </ul>
 * 成功登录的设备记在 "my_pref" 中(socketstyle、ip、sn、port、username、password、hostip、devtype),
 * 供下次启动自动连接。密码错误时界面通过 onSetDevPwd 给出新密码, 保存后重新登录。
 * 快速添加模式(setQAddDev(true))下, 登录设备热点上的设备成功时只发广播 "xm.xmfamily.deepconfig.msg"
 * (loginId(long)、sn(String)), 供设备配置使用, 不作为当前设备; 退出该模式时注销这次登录。
 */
public class ConnectService extends Service implements NetSdk.OnDisConnectListener {
	private static final String MYLOG = "ConnectService";
	public static final String ACTION_CONNECT_MSG = "xm.xmfamily.connect.msg";
	public static final String ACTION_DEEP_CONFIG_MSG = "xm.xmfamily.deepconfig.msg";
	private static final String PREF = "my_pref";

	public static final int MSG_LOGIN_OK = 0;
	public static final int MSG_LOGIN_FAILED = 1;
	public static final int MSG_DEV_DISCONNECT = 2;
	public static final int MSG_LOGIN_END = 3;
	public static final int MSG_WIFI_CONNECTED = 4;
	public static final int MSG_WIFI_DISCONNECTED = 5;

	private final IBinder mBinder = new LocalBinder();
	private NetSdk mNetSdk;
	private ExecutorService mThreads;
	private DBHelper mDBHelper;
	private MyWifiManager mWifiManager;

	private final Object mLock = new Object();
	private DevInfo mDevInfo;					// 最后一次要连接的设备
	private int mLoginEntrance;
	private int mConnectSeq;					// 每次连接请求加一, 旧的结果作废
	private boolean mbStart = true;				// StartConnect/StopConnect
	private boolean mbPending;					// 停止期间的连接请求, StartConnect 时重新连接
	private boolean mbQAddDev;					// 快速添加模式
	private long mQAddLoginId;					// 快速添加模式下的登录
	private long mCurLoginId;					// 当前设备的登录
	/**
	 * Null until the first connectivity broadcast, so the first state seen is always reported.
	 */
	private Boolean mbWifiConnected;

	public class LocalBinder extends Binder {
		public ConnectService getService() {
			return ConnectService.this;
		}
	}

	private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				onNetworkChanged();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mNetSdk = NetSdk.getInstance();
		// A single thread runs logins one at a time in request order, so an older login finishes
		// before a newer one starts.
		mThreads = Executors.newSingleThreadExecutor();
		mDBHelper = DBHelper.getInstance(this);
		mWifiManager = MyWifiManager.getInstance(getApplicationContext());
		mNetSdk.setOnDisConnectListener(this);
		registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mNetReceiver);
		mNetSdk.removeDisConnectLs(this);
		synchronized (mLock) {
			// Bumping the sequence makes a login still running on the worker log itself out and
			// return instead of broadcasting.
			mConnectSeq++;
			if (mQAddLoginId != 0) {
				mNetSdk.onDevLogout(mQAddLoginId);
				mQAddLoginId = 0;
			}
		}
		mThreads.shutdownNow();
		super.onDestroy();
	}

	/**
	 * 开始连接: 允许登录, 停止期间有连接请求时重新连接
	 */
	public void StartConnect() {
		boolean bPending;
		synchronized (mLock) {
			mbStart = true;
			// Retries only when a request came in while stopped and a device is known.
			bPending = mbPending && mDevInfo != null;
			mbPending = false;
		}
		if (bPending) {
			// Replays the stored device and entrance; onConnectDev gives it a new sequence.
			onConnectDev(mDevInfo, mLoginEntrance);
		}
	}

	/**
	 * 停止连接(网络断开): 正在进行的登录结果作废
	 */
	public void StopConnect() {
		synchronized (mLock) {
			mbStart = false;
			// Makes any login in progress stale, and forgetting the current id means a later
			// disconnect callback for it is ignored.
			mConnectSeq++;
			mCurLoginId = 0;
		}
	}

	/**
	 * 快速添加模式
	 */
	public void setQAddDev(boolean bQAddDev) {
		final long loginId;
		synchronized (mLock) {
			mbQAddDev = bQAddDev;
			// Turning the mode on keeps any earlier quick-add id; turning it off takes the id
			// under the lock and logs it out on the worker, after any login already queued.
			loginId = bQAddDev ? 0 : mQAddLoginId;
			if (!bQAddDev) {
				mQAddLoginId = 0;
			}
		}
		if (loginId != 0) {
			mThreads.execute(new Runnable() {
				@Override
				public void run() {
					mNetSdk.onDevLogout(loginId);
				}
			});
		}
	}

	/**
	 * 用新密码重新登录最后一次连接的设备, 并保存新密码
	 */
	public void onSetDevPwd(String password) {
		DevInfo info;
		int entrance;
		synchronized (mLock) {
			info = mDevInfo;
			entrance = mLoginEntrance;
		}
		if (info == null) {
			return;
		}
		// The stored DevInfo is changed in place, so the retry and later reads of mDevInfo see the
		// new password; null becomes empty.
		info.PassWord = password != null ? password : "";
		if (info.SerialNumber != null && info.SerialNumber.length() > 0) {
			mDBHelper.ModifyPassword(info.SerialNumber, info.PassWord);
		}
		SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
		// Preferences change only when this device is the one remembered as last logged in.
		if (info.SerialNumber != null && info.SerialNumber.equals(sp.getString("sn", null))) {
			sp.edit().putString("password", info.PassWord).commit();
		}
		onConnectDev(info, entrance);
	}

	/**
	 * 登录设备
	 * @param devinfo 设备信息(Socketstyle 0 用 Ip 登录, 2 用序列号登录)
	 * @param loginEntrance 登录入口: 1 自动连接/连接记录, 2 局域网(搜索、快速配置), 3 序列号(云)
	 */
	public void onConnectDev(DevInfo devinfo, int loginEntrance) {
		if (devinfo == null) {
			return;
		}
		final int seq;
		synchronized (mLock) {
			mDevInfo = devinfo;
			mLoginEntrance = loginEntrance;
			// Each request gets a new sequence even while stopped, so a login already running
			// becomes stale either way.
			seq = ++mConnectSeq;
			if (!mbStart) {
				mbPending = true;
				// While stopped, only the latest request is remembered; StartConnect replays it.
				OutputDebug.OutputDebugLogD(MYLOG, "stopped, connect later");
				return;
			}
		}
		final DevInfo info = devinfo;
		final int entrance = loginEntrance;
		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				onLogin(info, entrance, seq);
			}
		});
	}

	private void onLogin(DevInfo info, int entrance, int seq) {
		// Entrance 3 with a valid serial forces a cloud login, and cloud logins use the serial as
		// the address; both edits change the caller's DevInfo in place.
		if (entrance == 3 && MyUtils.isSn(info.SerialNumber)) {
			info.Socketstyle = 2;
		}
		if (info.Socketstyle == 2 && MyUtils.isSn(info.SerialNumber)) {
			info.Ip = info.SerialNumber;
		}
		OutputDebug.OutputDebugLogD(MYLOG, "login ip:" + info.Ip + " sn:" + info.SerialNumber
				+ " style:" + info.Socketstyle + " entrance:" + entrance);

		long loginId = mNetSdk.LoginDev(info);
		long error = 0;
		if (loginId <= 0) {
			// A negative id is itself the error code; zero asks NetSdk for its last error, and a
			// zero error becomes -1 so a failure is never reported as 0. Example: a return of
			// -11301 gives error -11301.
			error = loginId < 0 ? loginId : mNetSdk.GetLastError();
			if (error == 0) {
				error = -1;
			}
		}

		boolean bQAdd;
		synchronized (mLock) {
			// A stale login that did succeed is logged out so it does not stay open unused.
			if (seq != mConnectSeq) {
				// 已有新的连接请求或已停止
				if (loginId > 0) {
					mNetSdk.onDevLogout(loginId);
				}
				return;
			}
			// 快速添加模式只针对设备热点上的登录(配置设备), 其他登录照常
			bQAdd = mbQAddDev && isDevAPLogin(info);
		}

		// Sent for successes and failures alike, before the result broadcast.
		sendConnectMsg(MSG_LOGIN_END);
		if (loginId <= 0) {
			OutputDebug.OutputDebugLogD(MYLOG, "login failed:" + error);
			Intent it = new Intent(ACTION_CONNECT_MSG);
			it.putExtra("what", MSG_LOGIN_FAILED);
			it.putExtra("error", error);
			it.putExtra("socketstyle", info.Socketstyle);
			sendBroadcast(it);
			return;
		}

		SDK_SystemInfo sysInfo = new SDK_SystemInfo();
		byte[] buf = new byte[G.Sizeof(sysInfo)];
		// If the read fails, sysInfo keeps its defaults, and the serial falls back to the
		// requested one when the device reports none.
		if (mNetSdk.H264DVRGetDevConfig2(loginId, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSINFO, -1, buf,
				5000, info.DeviceType)) {
			G.BytesToObj(sysInfo, buf);
		}
		String sn = G.ToString(sysInfo.st_05_sSerialNumber);
		if (sn == null || sn.length() == 0) {
			sn = info.SerialNumber;
		}

		if (bQAdd) {
			synchronized (mLock) {
				// A previous quick-add login with a different id is logged out, so only one stays
				// open.
				if (mQAddLoginId != 0 && mQAddLoginId != loginId) {
					mNetSdk.onDevLogout(mQAddLoginId);
				}
				mQAddLoginId = loginId;
			}
			Intent it = new Intent(ACTION_DEEP_CONFIG_MSG);
			it.putExtra("loginId", loginId);
			it.putExtra("sn", sn);
			sendBroadcast(it);
			// Quick-add logins are neither made current nor saved, and no result is sent on the
			// connect action.
			return;
		}

		synchronized (mLock) {
			mCurLoginId = loginId;
		}
		// Fills the serial only when the request had none, so an IP login learns the device's
		// serial here.
		if (sn != null && sn.length() > 0 && (info.SerialNumber == null || info.SerialNumber.length() == 0)) {
			info.SerialNumber = sn;
		}
		// Must come before onSaveLastDevice, which reads the software version and build time from
		// GlobalData.mDevInfo.
		G.BytesToObj(GlobalData.mDevInfo, buf);
		onSaveLastDevice(info);

		Intent it = new Intent(ACTION_CONNECT_MSG);
		it.putExtra("what", MSG_LOGIN_OK);
		it.putExtra("loginid", loginId);
		it.putExtra("error", 0L);
		it.putExtra("socketstyle", info.Socketstyle);
		it.putExtra("device_type", info.DeviceType);
		// HostIp is preferred because for cloud logins Ip holds the serial number.
		it.putExtra("device_ip", (info.HostIp != null && info.HostIp.length() > 0) ? info.HostIp : info.Ip);
		sendBroadcast(it);
	}

	/**
	 * 是否是连接设备热点的登录: 手机在设备热点上, 或登录地址是设备热点的地址
	 */
	private boolean isDevAPLogin(DevInfo info) {
		// True when the phone is on a device hotspot SSID, or the address equals either of the two
		// hotspot addresses from MyConfig2.
		if (MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID())) {
			return true;
		}
		return info.Ip != null && (info.Ip.equals(MyConfig2.getAP_DDEVINFO("").Ip)
				|| info.Ip.equals(MyConfig2.getAP_DDEVINFO("socket_").Ip));
	}

	/**
	 * 记住最后登录的设备; 手机在设备热点上时(热点地址下次不能用)不记
	 */
	private void onSaveLastDevice(DevInfo info) {
		if (MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID())) {
			return;
		}
		String username = "admin";
		// UserName holds GBK bytes, as DeviceAdapter.getDevice builds them; null or empty falls
		// back to "admin".
		if (info.UserName != null && info.UserName.length > 0) {
			try {
				username = new String(info.UserName, "GBK").trim();
			} catch (UnsupportedEncodingException e) {
				username = new String(info.UserName).trim();
			}
		}
		SharedPreferences.Editor edit = getSharedPreferences(PREF, MODE_PRIVATE).edit();
		edit.putInt("socketstyle", info.Socketstyle);
		edit.putString("ip", info.Ip);
		edit.putString("sn", info.SerialNumber != null ? info.SerialNumber : "");
		edit.putInt("port", info.TCPPort);
		edit.putString("username", username);
		edit.putString("password", info.PassWord != null ? info.PassWord : "");
		edit.putString("hostip", (info.HostIp != null && info.HostIp.length() > 0) ? info.HostIp : info.Ip);
		edit.putInt("devtype", info.DeviceType);
		// What the firmware pre-download (XMFamilyActivity.sendDLBroadcast -> BackgroundServices)
		// looks for: the model id (between the 3rd and 4th '.' of the software version), the serial
		// and the build date of the firmware the device runs. With auto download off in the local
		// settings no model id is kept, so nothing is downloaded.
		boolean bAutoDownload = getSharedPreferences(PREF, MODE_PRIVATE).getInt("automatic_download", 1) == 1;
		edit.putString("download_devid", bAutoDownload ? com.xm.utils.DataUtils.getCenterStr(
				G.ToString(GlobalData.mDevInfo.st_01_sSoftWareVersion), 3, 4) : "");
		edit.putString("download_sn", info.SerialNumber != null ? info.SerialNumber : "");
		edit.putString("date", GlobalData.mDevInfo.getBuildTime());
		// commit writes synchronously; this runs on the login worker thread.
		edit.commit();
	}

	private void sendConnectMsg(int what) {
		Intent it = new Intent(ACTION_CONNECT_MSG);
		it.putExtra("what", what);
		sendBroadcast(it);
	}

	/**
	 * WiFi连接状态变化时通知界面(4 已连接, 5 已断开)
	 */
	private void onNetworkChanged() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		boolean bConnected = wifi != null && wifi.isConnected();
		// Repeated broadcasts with the same WiFi state send nothing; for example, connected then
		// connected again is dropped, while connected then disconnected sends 5.
		if (mbWifiConnected != null && mbWifiConnected == bConnected) {
			return;
		}
		mbWifiConnected = bConnected;
		OutputDebug.OutputDebugLogD(MYLOG, "wifi connected:" + bConnected);
		sendConnectMsg(bConnected ? MSG_WIFI_CONNECTED : MSG_WIFI_DISCONNECTED);
	}

	/**
	 * 设备断线: 当前设备断线时通知界面(what 2)
	 */
	@Override
	public void onDisConnect(int id, long loginId, byte[] ip, long port) {
		synchronized (mLock) {
			// Only the current login raises message 2; quick-add logins, and logins replaced or
			// cleared by StopConnect, are ignored.
			if (loginId == 0 || loginId != mCurLoginId) {
				return;
			}
			// Cleared so a second callback for the same login is not reported again.
			mCurLoginId = 0;
		}
		OutputDebug.OutputDebugLogD(MYLOG, loginId + " disconnect");
		sendConnectMsg(MSG_DEV_DISCONNECT);
	}
}
