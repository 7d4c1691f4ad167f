// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_StorageDeviceInformationAll (config E_SDK_CONFIG_DISK_INFO):
// the device's disks.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_StorageDeviceInformationAll {
	public static final int MAX_DISKS = 8;

	public int st_0_iDiskNumber;
	public SDK_StorageDeviceInformation[] st_1_vStorageDeviceInfoAll = new SDK_StorageDeviceInformation[MAX_DISKS];

	public SDK_StorageDeviceInformationAll() {
		for (int i = 0; i < st_1_vStorageDeviceInfoAll.length; i++) {
			st_1_vStorageDeviceInfoAll[i] = new SDK_StorageDeviceInformation();
		}
	}
}
