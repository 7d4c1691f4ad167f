// Stand-in for the device maker's SDK class com.lib.Mps.MpsClient, the alarm push service client:
// in-process, no push server. It keeps which devices this phone is linked to (a link needs the
// device's user and password, checked against the simulated device of com.xm.NetSdk), answers
// through com.lib.FunSDK to the requesting user (6000 link, 6001 unlink; arg1 0 for success, the
// error code otherwise; MsgContent.seq the caller's seq, str the serial), and hands an alarm that
// a linked device raises to every registered user as message 6007 (MsgContent.str the serial,
// pData the alarm JSON).
package com.lib.Mps;

import com.basic.G;
import com.lib.FunSDK;
import com.lib.MsgContent;
import com.xm.NetSdk;

import java.util.HashSet;
import java.util.Set;

public class MpsClient {
	private static final Set<String> sLinked = new HashSet<String>();
	private static String sAccount;

	/** Signs the client in with an SMCInitInfo's bytes; returns 0, or -1 with no account. */
	public static int Init(int userId, byte[] initInfo, int seq) {
		if (initInfo == null) {
			return -1;
		}
		SMCInitInfo info = new SMCInitInfo();
		G.BytesToObj(info, initInfo);
		String user = G.ToString(info.st_0_user);
		if (user.length() == 0) {
			return -1;
		}
		synchronized (MpsClient.class) {
			sAccount = user;
		}
		return 0;
	}

	/**
	 * Links the phone to a device's alarms. Returns 100 when linked, else the error code, which
	 * also comes as message 6000 (arg1 0 linked; -201106 wrong password; -10005 no such device).
	 */
	public static int LinkDev(int userId, String sn, String user, String pwd, int seq) {
		int ret = NetSdk.getInstance().CheckDevAccount(sn, user, pwd);
		if (ret == 0) {
			synchronized (MpsClient.class) {
				if (sAccount == null) {
					ret = -1;
				} else {
					sLinked.add(sn.trim().toLowerCase());
				}
			}
		}
		FunSDK.SendResult(userId, 6000, ret, new MsgContent(seq, sn, null));
		return ret == 0 ? 100 : ret;
	}

	/** Unlinks; returns 100, or -1 when the device was not linked; message 6001 carries the result. */
	public static int UnlinkDev(int userId, String sn, int seq) {
		int ret;
		synchronized (MpsClient.class) {
			ret = sn != null && sLinked.remove(sn.trim().toLowerCase()) ? 0 : -1;
		}
		FunSDK.SendResult(userId, 6001, ret, new MsgContent(seq, sn, null));
		return ret == 0 ? 100 : ret;
	}

	/** Whether alarms of the device are linked to this phone. */
	public static synchronized boolean IsLinked(String sn) {
		return sn != null && sLinked.contains(sn.trim().toLowerCase());
	}

	/** From the simulated device (NetSdk.raiseAlarm): pushes the alarm JSON when it is linked. */
	public static void onDeviceAlarm(String sn, String json) {
		if (!IsLinked(sn)) {
			return;
		}
		byte[] raw = json.getBytes();
		byte[] data = new byte[raw.length + 1];
		System.arraycopy(raw, 0, data, 0, raw.length);
		for (int userId : FunSDK.Users()) {
			FunSDK.SendResult(userId, 6007, 0, new MsgContent(0, sn, data));
		}
	}
}
