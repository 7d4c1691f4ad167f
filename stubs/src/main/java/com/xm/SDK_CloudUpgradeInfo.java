// Stand-in for the device maker's SDK type for one entry of the cloud firmware list
// (com.xm.SDK_CloudUpgradeList.versions).
package com.xm;

public class SDK_CloudUpgradeInfo {
	/** Firmware file name; null when the entry is empty. */
	public String name;
	/** Firmware date, "yyyy-MM-dd"; null when the entry is empty. */
	public String date;
	/** File length in bytes. */
	public int length;
}
