// Stand-in for the device maker's SDK struct com.lib.Mps.SMCInitInfo: the account the alarm push
// client (MpsClient.Init) signs in with. Fields st_<n>_name are laid out by com.basic.G in the
// order of <n>; strings are C strings.
package com.lib.Mps;

public class SMCInitInfo {
	public byte[] st_0_user = new byte[32];
	public byte[] st_1_password = new byte[32];
}
