// Stand-in for the device maker's SDK struct for an IPv4 address (4 bytes, in the order written).
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.lib.sdk.struct;

public class SDK_IPAddress {
	public byte[] st_0_ip = new byte[4];

	/** Sets the address from dotted text, e.g. "192.168.1.10"; other text leaves 0.0.0.0. */
	public void setIp(String dotted) {
		java.util.Arrays.fill(st_0_ip, (byte) 0);
		if (dotted == null) {
			return;
		}
		String[] parts = dotted.trim().split("\\.");
		if (parts.length != 4) {
			return;
		}
		byte[] ip = new byte[4];
		try {
			for (int i = 0; i < 4; i++) {
				int v = Integer.parseInt(parts[i]);
				if (v < 0 || v > 255) {
					return;
				}
				ip[i] = (byte) v;
			}
		} catch (NumberFormatException e) {
			return;
		}
		System.arraycopy(ip, 0, st_0_ip, 0, 4);
	}

	/** Dotted text, e.g. "192.168.1.10". */
	@Override
	public String toString() {
		return (st_0_ip[0] & 0xff) + "." + (st_0_ip[1] & 0xff) + "." + (st_0_ip[2] & 0xff) + "." + (st_0_ip[3] & 0xff);
	}
}
