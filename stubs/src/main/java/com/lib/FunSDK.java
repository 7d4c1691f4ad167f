// Stand-in for the device maker's SDK class com.lib.FunSDK: registers the receivers
// (IFunSDKResult) that the push service's results and pushed alarms go to, and delivers them on
// the UI thread (a main-Looper Handler), in-process.
package com.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunSDK {
	private static final Map<Integer, IFunSDKResult> sUsers = new HashMap<Integer, IFunSDKResult>();
	private static int sNextId = 0;

	/** Registers a receiver; returns its user id (> 0). */
	public static synchronized int RegUser(IFunSDKResult user) {
		if (user == null) {
			return -1;
		}
		for (Map.Entry<Integer, IFunSDKResult> e : sUsers.entrySet()) {
			if (e.getValue() == user) {
				return e.getKey();
			}
		}
		int id = ++sNextId;
		sUsers.put(id, user);
		return id;
	}

	/** Removes a receiver; its later results are dropped. */
	public static synchronized void UnRegUser(int userId) {
		sUsers.remove(userId);
	}

	/** All registered user ids. */
	public static synchronized List<Integer> Users() {
		return new ArrayList<Integer>(sUsers.keySet());
	}

	/** Delivers a result message to a user on the UI thread (dropped if it is no longer registered). */
	public static void SendResult(final int userId, final int what, final int arg1, final MsgContent content) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				IFunSDKResult user;
				synchronized (FunSDK.class) {
					user = sUsers.get(userId);
				}
				if (user != null) {
					Message msg = Message.obtain();
					msg.what = what;
					msg.arg1 = arg1;
					user.OnFunSDKResult(msg, content);
				}
			}
		});
	}
}
