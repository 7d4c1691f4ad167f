// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_DriverInformation: one disk partition.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_DriverInformation {
	/** Size in MB. */
	public int st_03_uiTotalSpace;
	/** Free space in MB. */
	public int st_04_uiRemainSpace;
	/** 0 normal, other values faulty. */
	public int st_05_iStatus;
}
