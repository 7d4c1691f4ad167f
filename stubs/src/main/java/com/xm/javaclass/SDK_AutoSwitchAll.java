// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_AutoSwitchAll: the timer tasks of a smart socket.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_AutoSwitchAll {
	public static final int MAX_TASKS = 10;

	public SDK_AutoSwitchParam[] st_0_AutoSwitchParam = new SDK_AutoSwitchParam[MAX_TASKS];

	public SDK_AutoSwitchAll() {
		for (int i = 0; i < st_0_AutoSwitchParam.length; i++) {
			st_0_AutoSwitchParam[i] = new SDK_AutoSwitchParam();
		}
	}
}
