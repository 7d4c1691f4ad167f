// Stand-in for the device maker's SDK struct com.lib.sdk.struct.SDK_CONFIG_NET_COMMON_V2: a
// device's network settings as it reports them when quick (smart) Wi-Fi config finds it.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>; strings are C strings.
package com.lib.sdk.struct;

import com.basic.G;
import com.xm.DevInfo;

public class SDK_CONFIG_NET_COMMON_V2 {
	/** Device (host) name, GBK. */
	public byte[] st_00_HostName = new byte[64];
	public SDK_IPAddress st_01_HostIP = new SDK_IPAddress();
	public SDK_IPAddress st_02_Submask = new SDK_IPAddress();
	public SDK_IPAddress st_03_GateWay = new SDK_IPAddress();
	public int st_05_TCPPort;
	public byte[] st_13_sMac = new byte[32];
	public byte[] st_14_sSn = new byte[64];
	/** 0 camera/recorder, 1 smart socket. */
	public int st_15_DeviceType;

	/** The device as the app saves and logs in to it: by its IP address on the LAN. */
	public DevInfo ToDevInfo() {
		DevInfo info = new DevInfo();
		int len = 0;
		while (len < st_00_HostName.length && st_00_HostName[len] != 0) {
			len++;
		}
		info.DevName = new byte[len];
		System.arraycopy(st_00_HostName, 0, info.DevName, 0, len);
		info.Ip = st_01_HostIP.toString();
		info.HostIp = info.Ip;
		info.TCPPort = st_05_TCPPort;
		info.Mac = G.ToString(st_13_sMac);
		info.SerialNumber = G.ToString(st_14_sSn);
		info.DeviceType = st_15_DeviceType;
		info.Socketstyle = 0;
		return info;
	}
}
