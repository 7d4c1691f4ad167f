/*
 * Stand-in for the maker's SDK Wi-Fi helpers (com.xm.utils.WifiUtils).
 */
package com.xm.utils;

public class WifiUtils {
	public static final int ENC_NONE = 0;
	public static final int ENC_WPA = 1;
	public static final int ENC_WPA2 = 2;
	public static final int ENC_WEP = 3;

	/**
	 * 由 ScanResult.capabilities 得到加密方式: 0 无密码, 1 WPA, 2 WPA2 (含 WPA/WPA2 混合), 3 WEP。
	 */
	public static int getEncrypType(String capabilities) {
		if (capabilities == null) {
			return ENC_NONE;
		}
		if (capabilities.contains("WPA2") || capabilities.contains("RSN")) {
			return ENC_WPA2;
		}
		if (capabilities.contains("WPA")) {
			return ENC_WPA;
		}
		if (capabilities.contains("WEP")) {
			return ENC_WEP;
		}
		return ENC_NONE;
	}
}
