// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_EventHandler: what an alarm triggers.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_EventHandler {
	/** Channels recorded on alarm (bit per channel). */
	public int st_00_dwRecord;
	/** Channels snapped on alarm (bit per channel). */
	public int st_03_dwSnapShot;
	public boolean st_10_bRecordEn;
	public boolean st_12_bSnapEn;
}
