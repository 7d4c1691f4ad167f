// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_AutoSwitchParam: one timer task of a smart socket.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_AutoSwitchParam {
	/** Switch-on time as HHMM, e.g. 1830. */
	public int st_0_nStartTime;
	/** Switch-off time as HHMM. */
	public int st_1_nStopTime;
	/** Days the switch-on applies (bit per weekday, or a one-time marker). */
	public int st_2_nStartDay;
	/** Days the switch-off applies. */
	public int st_3_nStopDay;
	public boolean st_4_bEnable;
}
