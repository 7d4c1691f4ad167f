/*
 * Builds a DevInfo for a serial-number connection and hands it to the base onConnectDevice with
 * entrance 3. The serial number fills the serial, login address and host address, with the default
 * port, user admin and an empty password. Before connecting, the local device records are
 * consulted. A stored device lends its saved user name, password and name and gets its socket
 * style updated, while a new one is inserted as built.
 */
package com.mobile.xmfamily.connect;

import android.content.Context;

import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.utils.MyUtils;
import com.mobile.xmfamily.utils.OutputDebug;
import com.xm.DevInfo;
import com.xm.utils.MyWifiManager;

import java.io.UnsupportedEncodingException;

/**
 * 通过序列号(云)连接设备: 用序列号作为登录地址,保存到设备记录中,交给 ConnectService 登录
 */
public class SNNetworkConnect extends NetworkConnect {
	private static final String MYLOG = "SNNetworkConnect";
	private static final int DEFAULT_PORT = 34567;

	public SNNetworkConnect(Context context) {
		init(context, MyWifiManager.getInstance(context));
		// Socket style 2 goes into each DevInfo built here and into the stored record.
		setSocketStyle(2);
	}

	/**
	 * 连接序列号为 sn 的设备
	 * @param sn 16位序列号
	 * @param devType 设备类型: 0 摄像机/录像机, 1 插座
	 */
	public boolean onConnectDevice(String sn, int devType) {
		if (!MyUtils.isSn(sn)) {
			return false;
		}
		DevInfo devinfo = new DevInfo();
		devinfo.SerialNumber = sn;
		devinfo.Ip = sn;
		devinfo.HostIp = sn;
		devinfo.TCPPort = DEFAULT_PORT;
		devinfo.Socketstyle = mSocketStyle;
		devinfo.DeviceType = devType;
		devinfo.PassWord = "";
		try {
			devinfo.UserName = "admin".getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			devinfo.UserName = "admin".getBytes();
		}
		if (mWifiManager != null) {
			devinfo.wifi_ssid = mWifiManager.getSSID();
		}

		// 保存到设备记录, 已保存的设备用保存的用户名和密码, 并改为云连接
		DBHelper db = DBHelper.getInstance(mContext);
		if (db.isDevInfoSNExist(sn)) {
			for (DevInfo saved : db.getDevInfo()) {
				if (sn.equals(saved.SerialNumber)) {
					if (saved.UserName != null && saved.UserName.length > 0)
						devinfo.UserName = saved.UserName;
					devinfo.PassWord = saved.PassWord;
					devinfo.DevName = saved.DevName;
					break;
				}
			}
			db.ModifySocketstyle(sn, mSocketStyle);
		} else {
			db.AddDevInfo(devinfo);
		}
		OutputDebug.OutputDebugLogD(MYLOG, "connect sn:" + sn + " type:" + devType);
		return onConnectDevice(devinfo, 3);
	}
}
