// Stand-in for the device maker's SDK type com.xm.SDK_NetWifiConfig (config E_SDK_CONFIG_NET_WIFI,
// object form): the router the device joins.
package com.xm;

public class SDK_NetWifiConfig {
	public boolean bEnable;
	public String sSSID = "";
	/** Password. */
	public String sKeys = "";
	/** "AES", "TKIP", "WEP" or "NONE". */
	public String sEncrypType = "";
	/** "WPA2", "WPA", "SHARED" or "OPEN". */
	public String sAuth = "";
	/** 0 hex key, 1 ASCII key. */
	public int nKeyType;
}
