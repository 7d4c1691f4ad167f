// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_NatConfig: the device's cloud (NAT) settings.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_NatConfig {
	public boolean st_0_bEnable;
	public int st_1_nMTU;
}
