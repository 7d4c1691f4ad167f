// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_CloudUpgradeVersion: one firmware file on the
// upgrade server (NetSdk.GetUpgradeFileList). Strings are C strings.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_CloudUpgradeVersion {
	/** File name. */
	public byte[] st_0_name = new byte[128];
	/** Date, "yyyy-MM-dd". */
	public byte[] st_1_date = new byte[16];
	/** File length in bytes. */
	public int st_2_length;
}
