// Stand-in for the device maker's SDK type com.xm.SDK_CloudUpgradeList (config
// E_SDK_CFG_UPGRADE_VERSION_LIST): the firmware versions the cloud offers for a device.
package com.xm;

public class SDK_CloudUpgradeList {
	public static final int MAX_VERSIONS = 32;

	/** Number of filled entries. */
	public int count;
	/** Entries, newest first; empty entries have null name and date. */
	public SDK_CloudUpgradeInfo[] versions = new SDK_CloudUpgradeInfo[MAX_VERSIONS];

	public SDK_CloudUpgradeList() {
		for (int i = 0; i < versions.length; i++) {
			versions[i] = new SDK_CloudUpgradeInfo();
		}
	}
}
