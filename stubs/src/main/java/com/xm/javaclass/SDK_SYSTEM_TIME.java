// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_SYSTEM_TIME: a date and time of day.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_SYSTEM_TIME {
	public int st_0_year;
	public int st_1_month;
	public int st_2_day;
	public int st_3_wday;
	public int st_4_hour;
	public int st_5_minute;
	public int st_6_second;
	public int st_7_isdst;
}
