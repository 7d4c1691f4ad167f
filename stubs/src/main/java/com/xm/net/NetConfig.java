// Stand-in for the device maker's SDK type com.xm.net.NetConfig: the network-config helper that
// the deep-config screen creates. It holds nothing the app reads.
package com.xm.net;

public class NetConfig {
	public NetConfig() {
	}
}
