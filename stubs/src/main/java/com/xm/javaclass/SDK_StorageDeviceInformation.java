// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_StorageDeviceInformation: one disk and its partitions.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_StorageDeviceInformation {
	public static final int MAX_PARTITIONS = 4;

	public int st_0_iPhysicalNo;
	public int st_1_iPartNumber;
	public SDK_DriverInformation[] st_2_diPartitions = new SDK_DriverInformation[MAX_PARTITIONS];

	public SDK_StorageDeviceInformation() {
		for (int i = 0; i < st_2_diPartitions.length; i++) {
			st_2_diPartitions[i] = new SDK_DriverInformation();
		}
	}
}
