// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_NatStatusInfo (config E_SDK_CONFIG_NAT_STATUS_INFO):
// the device's cloud (NAT) connection state.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_NatStatusInfo {
	/** Connection state, an index into the app's NAT state texts. */
	public int st_0_iNatStatus;
}
