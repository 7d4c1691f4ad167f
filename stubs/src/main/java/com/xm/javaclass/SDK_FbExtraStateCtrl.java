// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_FbExtraStateCtrl (config E_SDK_CFG_FbExtraStateCtrl):
// the camera's pilot light.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_FbExtraStateCtrl {
	/** 1 on, 0 off. */
	public int st_0_ison;
}
