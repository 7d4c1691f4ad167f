// Stand-in for the device maker's SDK type com.xm.GlobalData: the SDK's process-wide state for
// the device the app is logged in to.
package com.xm;

import com.xm.javaclass.SDK_NatStatusInfo;
import com.xm.javaclass.SDK_SystemInfo;

public class GlobalData {
	/** Login handle of the current device; 0 when not logged in. */
	public static long mLoginId = 0;
	/** Type of the current device: 0 camera/recorder, 1 smart socket. */
	public static int mCurDevType = 0;
	/** IP address of the current device. */
	public static String mCurDevIP = "";
	/** System info of the current device (serial number, versions, build time, run time). */
	public static SDK_SystemInfo mDevInfo = new SDK_SystemInfo();
	/** Cloud (NAT) connection state of the current device. */
	public static SDK_NatStatusInfo mNatStatusInfo = new SDK_NatStatusInfo();
	/** Firmware pre-download target (the last device). */
	public static DownLoadU mDownLoadU = new DownLoadU();

	/** Which firmware the background pre-download looks for. */
	public static class DownLoadU {
		/** Device model id (part of its software version). */
		public String devid = "";
		/** Serial number of the device. */
		public String sn = "";
		/** Build date of the firmware the device runs, "yyyy-MM-dd...". */
		public String date = "";
	}
}
