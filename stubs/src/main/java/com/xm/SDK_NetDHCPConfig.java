// Stand-in for the device maker's SDK type com.xm.SDK_NetDHCPConfig (config E_SDK_CONFIG_NET_DHCP).
package com.xm;

public class SDK_NetDHCPConfig {
	/** DHCP on the device's Wi-Fi interface (interface 3). */
	public boolean bEnable_3;
}
