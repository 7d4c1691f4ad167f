// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_Authority (config E_SDK_CFG_ATHORITY):
// what a smart socket is able to do.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_Authority {
	public int st_0_nType;
	/** Ability bits: 0x01 remote snapshot. */
	public int st_1_Ability;
}
