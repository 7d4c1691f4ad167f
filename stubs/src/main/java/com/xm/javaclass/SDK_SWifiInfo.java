// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_SWifiInfo: the router settings sent to devices by
// quick (smart) Wi-Fi config. Strings are C strings.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_SWifiInfo {
	public byte[] st_0_wifiSsid = new byte[36];
	public byte[] st_1_wifiPassword = new byte[68];
	public byte[] st_2_wifiMac = new byte[20];
	public byte[] st_3_wifiGateWay = new byte[16];
	public byte[] st_4_wifiSubmark = new byte[16];
	public byte[] st_5_wifiDNS1 = new byte[16];
	public byte[] st_6_wifiDNS2 = new byte[16];
	/** Encryption type of the router. */
	public int st_7_wifiEncMode;
}
