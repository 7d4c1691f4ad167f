// Stand-in for the device maker's SDK type com.xm.SDK_StorageDeviceControl (config
// E_SDK_CONFIG_DISK_MANAGER): a disk action.
package com.xm;

public class SDK_StorageDeviceControl {
	/** 3: format the disk. */
	public int iAction;
}
