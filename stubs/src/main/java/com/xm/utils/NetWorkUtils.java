/*
 * Stand-in for the maker's SDK network helpers (com.xm.utils.NetWorkUtils).
 */
package com.xm.utils;

import java.io.IOException;
import java.net.InetAddress;

public class NetWorkUtils {
	private static final int PING_TIMEOUT = 1000;

	/**
	 * 像 ping 命令一样探测 ip, 最多 count 次 (间隔约 1 秒): 有一次可达就返回 0, 否则返回 1。
	 */
	public static int pingIP(String ip, int count) throws IOException, InterruptedException {
		InetAddress address = InetAddress.getByName(ip);
		for (int i = 0; i < Math.max(1, count); i++) {
			if (i > 0) {
				Thread.sleep(PING_TIMEOUT);
			}
			if (address.isReachable(PING_TIMEOUT)) {
				return 0;
			}
		}
		return 1;
	}
}
