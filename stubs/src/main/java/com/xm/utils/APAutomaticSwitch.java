/*
 * Stand-in for the maker's SDK access-point switch (com.xm.utils.APAutomaticSwitch): moves the
 * phone between a device's own access point and the remembered router, through MyWifiManager.
 *
 * The router is remembered whenever the phone is seen on a network that is not a device access
 * point (on each connection change while initData's receiver is registered, and just before a
 * switch to a device AP); it is kept in the shared preferences file "ap_switch" (key
 * "router_ssid") so that it survives a restart. Going back to the router reconnects its saved
 * network configuration, or the one made from the credentials given.
 * Results: > 0 the switch was started (or nothing was needed), 0 it could not be done,
 * -1 initData has not been called.
 */
package com.xm.utils;

import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

@SuppressWarnings("deprecation")
public class APAutomaticSwitch {
	private static final String SP_NAME = "ap_switch";
	private static final String SP_ROUTER = "router_ssid";
	private static final int SCAN_TIMES = 3;

	private static APAutomaticSwitch mInstance;

	private Context mContext;
	private MyWifiManager mWifiManager;
	private String mRouterSSID;
	private boolean mbReceiver = false;

	private final BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info != null && info.isConnected()) {
				recordRouter();
			}
		}
	};

	private APAutomaticSwitch() {
	}

	public static synchronized APAutomaticSwitch getInstance() {
		if (mInstance == null) {
			mInstance = new APAutomaticSwitch();
		}
		return mInstance;
	}

	/** 设置上下文与 Wi-Fi 管理, 读出记住的路由器, 并开始记录连上的路由器 */
	public synchronized void initData(Context context, MyWifiManager wifiManager) {
		mContext = context.getApplicationContext();
		mWifiManager = wifiManager;
		mRouterSSID = mContext.getSharedPreferences(SP_NAME, 0).getString(SP_ROUTER, null);
		recordRouter();
		if (!mbReceiver) {
			mContext.registerReceiver(mNetReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			mbReceiver = true;
		}
	}

	/** 不再记录连上的路由器 (记住的路由器仍可用于切回) */
	public synchronized void onRelease() {
		if (mbReceiver && mContext != null) {
			try {
				mContext.unregisterReceiver(mNetReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		mbReceiver = false;
	}

	/** 手机当前在路由器 (非设备热点) 上时记住它 */
	private synchronized void recordRouter() {
		if (mWifiManager == null) {
			return;
		}
		String ssid = MyWifiManager.trimSSID(mWifiManager.getSSID());
		if (ssid == null || ssid.length() == 0 || MyWifiManager.isXMDeviceWifi(ssid)) {
			return;
		}
		setRecordRouter(ssid);
	}

	private void setRecordRouter(String ssid) {
		mRouterSSID = ssid;
		if (mContext != null) {
			SharedPreferences.Editor editor = mContext.getSharedPreferences(SP_NAME, 0).edit();
			editor.putString(SP_ROUTER, ssid);
			editor.commit();
		}
	}

	/**
	 * 连接附近信号最强的设备热点 (已在设备热点上时不切换)。
	 */
	public int RouterToDevAP() {
		MyWifiManager wm;
		synchronized (this) {
			wm = mWifiManager;
		}
		if (wm == null) {
			return -1;
		}
		if (MyWifiManager.isXMDeviceWifi(wm.getSSID())) {
			return 1;
		}
		wm.startScan(SCAN_TIMES);
		List<ScanResult> list = wm.getWifiList();
		for (ScanResult sr : list) {
			if (MyWifiManager.isXMDeviceWifi(sr.SSID)) {
				return RouterToDevAP(sr.SSID);
			}
		}
		return 0;
	}

	/**
	 * 连接名为 ssid 的设备热点 (设备热点没有密码), 先记住当前的路由器。
	 */
	public synchronized int RouterToDevAP(String ssid) {
		if (mWifiManager == null) {
			return -1;
		}
		if (ssid == null || ssid.length() == 0) {
			return 0;
		}
		if (!mWifiManager.openWifi()) {
			return 0;
		}
		String cur = mWifiManager.getSSID();
		if (cur != null && MyWifiManager.trimSSID(cur).equals(MyWifiManager.trimSSID(ssid))) {
			return 1;
		}
		recordRouter();
		WifiConfiguration cfg = mWifiManager.getConfiguredNetwork(ssid);
		boolean bret;
		if (cfg != null) {
			bret = mWifiManager.connectNetwork(cfg.networkId);
		} else {
			bret = mWifiManager.addNetwork(mWifiManager.CreateWifiInfo(ssid, "", MyWifiManager.TYPE_NOPASS));
		}
		return bret ? 1 : 0;
	}

	/**
	 * 手机在设备热点上时切回记住的路由器; 不在设备热点上时不切换。
	 */
	public synchronized int DevAPToRouter() {
		if (mWifiManager == null) {
			return -1;
		}
		if (!MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID())) {
			return 1;
		}
		return connectRecordRouter();
	}

	/**
	 * 用给定的密码连接路由器 ssid, 并记住它。
	 * @param type 0 / 1 无密码, 2 WEP, 3 WPA/WPA2
	 */
	public synchronized int DevAPToRouter(String ssid, String password, int type) {
		if (mWifiManager == null) {
			return -1;
		}
		String name = MyWifiManager.trimSSID(ssid);
		if (name == null || name.length() == 0 || MyWifiManager.isXMDeviceWifi(name)) {
			return 0;
		}
		setRecordRouter(name);
		if (!mWifiManager.openWifi()) {
			return 0;
		}
		return mWifiManager.addNetwork(mWifiManager.CreateWifiInfo(name, password, type)) ? 1 : 0;
	}

	/** 连接记住的路由器 (不论当前在哪个网络上) */
	public synchronized int ToRecordRouter() {
		if (mWifiManager == null) {
			return -1;
		}
		return connectRecordRouter();
	}

	private int connectRecordRouter() {
		if (mRouterSSID == null) {
			return 0;
		}
		String cur = MyWifiManager.trimSSID(mWifiManager.getSSID());
		if (mRouterSSID.equals(cur)) {
			return 1;
		}
		if (!mWifiManager.openWifi()) {
			return 0;
		}
		WifiConfiguration cfg = mWifiManager.getConfiguredNetwork(mRouterSSID);
		if (cfg == null) {
			return 0;
		}
		return mWifiManager.connectNetwork(cfg.networkId) ? 1 : 0;
	}
}
