// Stand-in for the device maker's SDK type com.xm.SearchDeviceInfo: a device found by a LAN
// search (NetSdk.SearchDevice), also used by the app for its lists of saved devices.
package com.xm;

public class SearchDeviceInfo {
	public String DevName = "";
	public String HostName = "";
	public String HostIP = "";
	public int TCPPort;
	public String sSn = "";
	public String sMac = "";
	public int Socketstyle;
	public String UserName = "";
	public String PassWord = "";
	/** 0 camera/recorder, 1 smart socket. */
	public int DeviceType;
	public String wifi_ssid = "";
	public int bPushMsg;

	/** Login type from the device type: 1 for a smart socket, 0 for everything else. */
	public int getDevLoginType() {
		return DeviceType == 1 ? 1 : 0;
	}
}
