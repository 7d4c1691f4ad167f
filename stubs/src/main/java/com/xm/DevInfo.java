// Stand-in for the device maker's SDK type com.xm.DevInfo: a device as the app saves and logs in
// to it (address or serial, port, user, password, type).
package com.xm;

public class DevInfo {
	/** Device name, GBK bytes. */
	public byte[] DevName = new byte[0];
	/** Login user name, GBK bytes. */
	public byte[] UserName = new byte[0];
	public String PassWord = "";
	/** Address to log in to: an IP address, or the serial number for a login through the cloud. */
	public String Ip = "";
	/** The device's IP address on the network. */
	public String HostIp = "";
	public String SerialNumber = "";
	public int TCPPort;
	/** 0 login by IP, 2 login by serial number (cloud). */
	public int Socketstyle;
	/** 0 camera/recorder, 1 smart socket. */
	public int DeviceType;
	/** Wi-Fi network the device was added on. */
	public String wifi_ssid = "";
	public String Mac = "";
	/** Alarm push: 0 off, 1 on, 2 failed. */
	public int bPushMsg;
}
