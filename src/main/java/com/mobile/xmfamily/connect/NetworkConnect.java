package com.mobile.xmfamily.connect;

import android.content.Context;

import com.xm.DevInfo;
import com.xm.utils.MyWifiManager;

/**
 * 设备连接的基类: 保存上下文、WiFi管理、通信方式(0 IP直连, 2 序列号云连接),
 * 并把连接请求交给 ConnectService 登录
 */
public class NetworkConnect {
	protected Context mContext;
	protected MyWifiManager mWifiManager;
	protected ConnectService mConnectService;
	protected int mSocketStyle;

	protected void init(Context context, MyWifiManager wifiManager) {
		mContext = context;
		mWifiManager = wifiManager;
	}

	public void setSocketStyle(int socketStyle) {
		mSocketStyle = socketStyle;
	}

	public void setConnectService(ConnectService connectService) {
		mConnectService = connectService;
	}

	/**
	 * 连接设备
	 * @param devinfo 设备信息
	 * @param loginEntrance 登录入口: 1 自动连接/连接记录, 2 局域网(搜索、快速配置), 3 序列号(云)
	 * @return 是否交给了连接服务
	 */
	public boolean onConnectDevice(DevInfo devinfo, int loginEntrance) {
		if (devinfo == null || mConnectService == null) {
			return false;
		}
		mConnectService.onConnectDev(devinfo, loginEntrance);
		return true;
	}
}
