// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_NetWifiConfig (config E_SDK_CONFIG_NET_WIFI,
// struct form): the router the device joins. Strings are C strings.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_NetWifiConfig {
	public boolean st_00_bEnable;
	public byte[] st_01_sSSID = new byte[36];
	/** "AES", "TKIP", "WEP" or "NONE". */
	public byte[] st_05_sEncrypType = new byte[32];
	/** "WPA2", "WPA", "SHARED" or "OPEN". */
	public byte[] st_06_sAuth = new byte[32];
	/** 0 hex key, 1 ASCII key. */
	public int st_07_nKeyType;
	public byte[] st_08_sKeys = new byte[128];
}
