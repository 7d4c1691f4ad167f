/*
 * Stand-in for the maker's SDK Wi-Fi wrapper (com.xm.utils.MyWifiManager), over Android's
 * WifiManager: Wi-Fi on, connection info (SSID, IP, MAC, DHCP), scan list, adding and connecting a
 * network, and telling the devices' own access points apart by their SSID prefix.
 *
 * Device access points: an SSID (with or without the platform's double quotes) that starts with
 * one of XM_DEV_AP_PREFIX. The prefix's index is the device AP type, in the order of
 * MyConfig2.DEV_AP_LOGO (monitor, car, seye, beye, bob, socket); "socket_" is the smart socket
 * (MyConfig2.getAP_DDEVINFO).
 */
package com.xm.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

@SuppressWarnings("deprecation")
public class MyWifiManager {
	/** 设备热点 SSID 前缀, 下标即 getXMDeviceAPType 的返回值 */
	public static final String[] XM_DEV_AP_PREFIX = new String[] {
		"monitor_", "car_", "seye_", "beye_", "bob_", "socket_"
	};

	/** CreateWifiInfo 的加密类型 */
	public static final int TYPE_OPEN = 0;
	public static final int TYPE_NOPASS = 1;
	public static final int TYPE_WEP = 2;
	public static final int TYPE_WPA = 3;

	private static final String UNKNOWN_SSID = "<unknown ssid>";
	private static final int SCAN_WAIT = 500;

	private static MyWifiManager mInstance;

	private final Context mAppContext;
	private final WifiManager mWifiManager;
	private WifiInfo mWifiInfo;

	private MyWifiManager(Context app) {
		mAppContext = app;
		mWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized MyWifiManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// 应用重新创建时(例如测试中)换用新应用的 WifiManager
		if (mInstance == null || mInstance.mAppContext != app) {
			mInstance = new MyWifiManager(app);
		}
		return mInstance;
	}

	/** 去掉平台加在 SSID 两边的双引号 */
	public static String trimSSID(String ssid) {
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/** 设备热点类型 (XM_DEV_AP_PREFIX 的下标), 不是设备热点为 -1 */
	public static int getXMDeviceAPType(String ssid) {
		String name = trimSSID(ssid);
		if (name == null) {
			return -1;
		}
		for (int i = 0; i < XM_DEV_AP_PREFIX.length; i++) {
			if (name.startsWith(XM_DEV_AP_PREFIX[i]) && name.length() > XM_DEV_AP_PREFIX[i].length()) {
				return i;
			}
		}
		return -1;
	}

	/** 是否为设备热点 */
	public static boolean isXMDeviceWifi(String ssid) {
		return getXMDeviceAPType(ssid) >= 0;
	}

	/** 打开 Wi-Fi; 返回 Wi-Fi 是否已打开 */
	public boolean openWifi() {
		if (mWifiManager == null) {
			return false;
		}
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		return mWifiManager.isWifiEnabled();
	}

	/** 重新读取当前连接信息 */
	public WifiInfo getWifiInfo() {
		if (mWifiManager != null) {
			mWifiInfo = mWifiManager.getConnectionInfo();
		}
		return mWifiInfo;
	}

	/** 当前连接的 SSID (平台给出的形式, 通常带双引号); 未连接时为 null */
	public String getSSID() {
		WifiInfo info = getWifiInfo();
		if (info == null || mWifiManager == null || !mWifiManager.isWifiEnabled()) {
			return null;
		}
		String ssid = info.getSSID();
		if (ssid == null || ssid.length() == 0 || UNKNOWN_SSID.equals(ssid) || "\"\"".equals(ssid)) {
			return null;
		}
		return ssid;
	}

	/** 手机在 Wi-Fi 上的 IP 地址 (点分), 还没有地址时为 null */
	public String getIPAddress() {
		WifiInfo info = getWifiInfo();
		if (info == null) {
			return null;
		}
		int ip = info.getIpAddress();
		if (ip == 0) {
			return null;
		}
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	public DhcpInfo getDhcpInfo() {
		return mWifiManager == null ? null : mWifiManager.getDhcpInfo();
	}

	public String getMacAddress() {
		WifiInfo info = getWifiInfo();
		return info == null ? null : info.getMacAddress();
	}

	/**
	 * 扫描 Wi-Fi, 最多 nTimes 次, 直到有扫描结果 (在 UI 线程上不等待)。
	 * @return 是否有扫描结果
	 */
	public boolean startScan(int nTimes) {
		if (mWifiManager == null) {
			return false;
		}
		boolean bUiThread = Looper.myLooper() == Looper.getMainLooper();
		for (int i = 0; i < Math.max(1, nTimes); i++) {
			mWifiManager.startScan();
			List<ScanResult> list = mWifiManager.getScanResults();
			if (list != null && !list.isEmpty()) {
				return true;
			}
			if (bUiThread) {
				break;
			}
			try {
				Thread.sleep(SCAN_WAIT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return false;
	}

	/** 扫描到的网络: 去掉无名网络, 同名只留信号最强的, 按信号由强到弱 */
	public List<ScanResult> getWifiList() {
		ArrayList<ScanResult> out = new ArrayList<ScanResult>();
		if (mWifiManager == null) {
			return out;
		}
		List<ScanResult> list = mWifiManager.getScanResults();
		if (list == null) {
			return out;
		}
		HashMap<String, ScanResult> best = new HashMap<String, ScanResult>();
		for (ScanResult sr : list) {
			if (sr == null || sr.SSID == null || sr.SSID.length() == 0) {
				continue;
			}
			ScanResult old = best.get(sr.SSID);
			if (old == null) {
				best.put(sr.SSID, sr);
				out.add(sr);
			} else if (sr.level > old.level) {
				best.put(sr.SSID, sr);
				out.set(out.indexOf(old), sr);
			}
		}
		Collections.sort(out, new Comparator<ScanResult>() {
			@Override
			public int compare(ScanResult a, ScanResult b) {
				return b.level - a.level;
			}
		});
		return out;
	}

	/** 扫描结果中名为 ssid (可带双引号) 的网络, 没有为 null */
	public ScanResult getCurScanResult(String ssid) {
		String name = trimSSID(ssid);
		if (name == null || name.length() == 0) {
			return null;
		}
		for (ScanResult sr : getWifiList()) {
			if (name.equals(sr.SSID)) {
				return sr;
			}
		}
		return null;
	}

	/** 已保存的网络中名为 ssid (可带双引号) 的配置, 没有为 null */
	public WifiConfiguration getConfiguredNetwork(String ssid) {
		String name = trimSSID(ssid);
		if (mWifiManager == null || name == null) {
			return null;
		}
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		if (list == null) {
			return null;
		}
		for (WifiConfiguration cfg : list) {
			if (cfg != null && name.equals(trimSSID(cfg.SSID))) {
				return cfg;
			}
		}
		return null;
	}

	/**
	 * 生成网络配置。
	 * @param type 0 / 1 无密码, 2 WEP, 3 WPA/WPA2
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + trimSSID(SSID) + "\"";
		if (password == null) {
			password = "";
		}
		switch (type) {
		case TYPE_WEP:
			config.wepKeys[0] = isHexWepKey(password) ? password : "\"" + password + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
			break;
		case TYPE_WPA:
			config.preSharedKey = "\"" + password + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			break;
		default:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		}
		return config;
	}

	private static boolean isHexWepKey(String key) {
		int len = key.length();
		return (len == 10 || len == 26 || len == 58) && VerificationUtils.isNumerOrLetter2(key);
	}

	/**
	 * 保存网络 (替换同名的旧配置) 并连接它。
	 * @return 成功为 true
	 */
	public boolean addNetwork(WifiConfiguration config) {
		if (mWifiManager == null || config == null) {
			return false;
		}
		WifiConfiguration old = getConfiguredNetwork(config.SSID);
		if (old != null) {
			mWifiManager.removeNetwork(old.networkId);
		}
		int netId = mWifiManager.addNetwork(config);
		if (netId < 0) {
			return false;
		}
		return connectNetwork(netId);
	}

	/** 连接已保存的网络 */
	public boolean connectNetwork(int netId) {
		if (mWifiManager == null || netId < 0) {
			return false;
		}
		boolean bret = mWifiManager.enableNetwork(netId, true);
		mWifiManager.reconnect();
		return bret;
	}
}
