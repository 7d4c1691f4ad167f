// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_SystemInfo (config E_SDK_CONFIG_SYSINFO):
// the device's system information.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_SystemInfo {
	/** Software version, e.g. "V4.02.R11.34500140.10010.131000"; the app takes the model id from it with DataUtils.getCenterStr(..., 3, 4). */
	public byte[] st_01_sSoftWareVersion = new byte[64];
	public byte[] st_02_sHardWareVersion = new byte[64];
	/** Firmware build time. */
	public SDK_SYSTEM_TIME st_04_tmBuildTime = new SDK_SYSTEM_TIME();
	public byte[] st_05_sSerialNumber = new byte[64];
	/** Minutes since the device started. */
	public int st_16_uiDeviceRunTime;
	/** Device model name. */
	public byte[] st_18_sHardWare = new byte[64];

	/** Firmware build time as "yyyy-MM-dd HH:mm:ss". */
	public String getBuildTime() {
		SDK_SYSTEM_TIME t = st_04_tmBuildTime;
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", t.st_0_year, t.st_1_month, t.st_2_day,
				t.st_4_hour, t.st_5_minute, t.st_6_second);
	}
}
