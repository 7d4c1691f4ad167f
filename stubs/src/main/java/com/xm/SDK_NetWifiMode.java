// Stand-in for the device maker's SDK type com.xm.SDK_NetWifiMode (config E_SDK_CFG_WIFI_MODE):
// whether the device falls back to its own access point by itself.
package com.xm;

public class SDK_NetWifiMode {
	/** 1: switch to AP mode automatically, 0: do not. */
	public int autoSwitchAPMode;
}
