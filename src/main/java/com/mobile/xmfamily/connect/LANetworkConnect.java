/*
 * Joins the phone, and a logged-in device, to Wi-Fi networks taken from scan results, and finds a
 * device on the LAN by MAC address to connect to it. Each join adds the network through
 * MyWifiManager. A pooled background thread then polls the current SSID once a second and, once
 * the phone is on that network, posts a message id to the Handler given to setHandler. A static
 * map registers live instances; onDestroy removes the instance from it, sets the stop flag and
 * shuts the pool down, so running polls end and post nothing more. A password typed or passed in
 * is kept in mPassword and reused by later calls.
 */
package com.mobile.xmfamily.connect;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.utils.OutputDebug;
import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.SDK_NetDHCPConfig;
import com.xm.SDK_NetWifiConfig;
import com.xm.SearchDeviceInfo;
import com.xm.utils.MyWifiManager;
import com.xm.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LANetworkConnect extends NetworkConnect {
	private final static String MYLOG = "LANetwordConnect";

	private Context	  mContext;
	private NetSdk            mNetSdk;
	private ExecutorService	  mThreads;
	private Handler           mHandler;
	private boolean  mbDestroy;
	private AlertDialog	mPwdDlg;
	private String mPassword = "";
	private MyWifiManager	mWifiManager;
	/**
	 * Static and shared by every instance. An entry exists from construction until onDestroy. Poll
	 * threads check the map under its lock before posting.
	 */
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	
	/**
	 * Registers the instance in mMarkMap before anything else, then creates the Wi-Fi manager and
	 * cached thread pool and hands them to the base class.
	 */
	public LANetworkConnect(Context context, NetSdk netSdk) {
		mMarkMap.put(this, true);
		mContext = context;
		mNetSdk = netSdk;
		init();
		super.setSocketStyle(0);
	}

	private void init() {
		mWifiManager = MyWifiManager.getInstance(mContext);
		mThreads = Executors.newCachedThreadPool();
		super.init(mContext, mWifiManager);
	}
	
	@Override
	public void setConnectService(ConnectService connectService) {
		super.setConnectService(connectService);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Does nothing for a null scan result. Otherwise it enables DHCP on the device, then sends a
	 * Wi-Fi config that names the scanned network and uses mPassword as the key; both calls use
	 * GlobalData.mLoginId. Only when the Wi-Fi call returns true does it show a toast and make the
	 * phone join the same network with message 2002, going through the prompt path when the stored
	 * password is empty.
	 */
	public void onSetDevWifiConfig(long loginID, ScanResult result) {
		if (result != null) {		
			// 设置设备的DHCP
			SDK_NetDHCPConfig dhcpInfo = new SDK_NetDHCPConfig();
			dhcpInfo.bEnable_3 = true;
			mNetSdk.H264DVRSetDevConfig(GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CONFIG_NET_DHCP, -1, dhcpInfo, 5000);
			
			// 设置设备的WIFI
			SDK_NetWifiConfig wifi_config = new SDK_NetWifiConfig();
			wifi_config.bEnable = true;
			wifi_config.sSSID = result.SSID;
			wifi_config.sKeys = mPassword;
			// WPA2 tests come first because any string containing WPA2 also contains WPA. For
			// example, [WPA2-PSK-TKIP] gives TKIP/WPA2 rather than TKIP/WPA, and a mixed
			// [WPA-PSK-CCMP][WPA2-PSK-CCMP] ends as AES/WPA2. A string without WPA gives
			// NONE/OPEN.
			if (result.capabilities.contains("WPA2") && result.capabilities.contains("CCMP")) {
				wifi_config.sEncrypType = "AES";
				wifi_config.sAuth = "WPA2";
			}
			else if (result.capabilities.contains("WPA2") && result.capabilities.contains("TKIP")){
				wifi_config.sEncrypType = "TKIP";
				wifi_config.sAuth = "WPA2";
			}
			else if (result.capabilities.contains("WPA") && result.capabilities.contains("TKIP")){
				wifi_config.sEncrypType = "TKIP";
				wifi_config.sAuth = "WPA";
			}
			else if (result.capabilities.contains("WPA") && result.capabilities.contains("CCMP")){
				wifi_config.sEncrypType = "AES";
				wifi_config.sAuth = "WPA";
			}
			else {
				wifi_config.sEncrypType = "NONE";
				wifi_config.sAuth = "OPEN";
			}
			wifi_config.nKeyType = 1;
			
			// 设备WIFI
			boolean bret = mNetSdk.H264DVRSetDevConfig(GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CONFIG_NET_WIFI, -1, wifi_config, 5000);
			if (bret) {
				OutputDebug.OutputDebugLogD(MYLOG, "设置成功");
				bret = true;
				if (bret) {
					Toast.makeText(mContext, mContext.getString(R.string.connect_router), Toast.LENGTH_SHORT).show();
					if (StringUtils.contrast(mPassword, "")) {
						onSetWifi(result, 2002, true, "");
					}
					else{
						onSetWifi(result, 2002, false, mPassword);
					}
					OutputDebug.OutputDebugLogD(MYLOG, "重启成功");
				}
			}
			else {
				OutputDebug.OutputDebugLogD(MYLOG, "设置失败");
			}
		}
	}
	
	/**
	 * Rejoins with message 2005 using the stored password. An empty stored password goes through
	 * the prompt path, so a secured network asks again; a null one does nothing.
	 */
	public void OnReConnWifi(ScanResult result) {
		if (mPassword != null) {
			// 需要密码
			if (StringUtils.contrast(mPassword, "")) {
				onSetWifi(result, 2005, true, "");
			}
			else {
				onSetWifi(result, 2005, false, mPassword);
			}
		}
	}

	/**
	 * With bsetpassword false, it adds the network with the given password and polls. With true,
	 * it reads the scan capabilities and either uses the given password, asks for one in a dialog,
	 * or adds the network as open. After the phone reports the target SSID, msgid is posted with a
	 * 10 ms delay; a negative msgid polls without posting.
	 */
	public void onSetWifi(final ScanResult result, final int msgid, boolean bsetpassword, final String password) {
		// A rejoin cancels any pending 2000, 2001 and 2002 messages before starting, so results
		// queued by earlier attempts are not delivered.
		if (msgid == 2005) {
			for (int i = 2000;i < 2003;i++) {
				mHandler.removeMessages(i);
			}
		}

		if (!bsetpassword) {
			// 使用给定密码连接
			mWifiManager.addNetwork(mWifiManager.CreateWifiInfo(result.SSID, password, 3));
			
			mThreads.execute(new Runnable() {						
				@Override
				public void run() {
					String ssid;
					while (true) 
					{
						ssid = mWifiManager.getWifiInfo().getSSID();
						// The SSID may be reported with surrounding double quotes, so both the
						// bare and the quoted form count as a match.
						if (!StringUtils.contrast(ssid, result.SSID) && !StringUtils.contrast(ssid, '"' + result.SSID + '"')) 
						{
							try {
								Thread.sleep(1000);
								OutputDebug.OutputDebugLogD(MYLOG, "msgid:" + msgid + " ssid:" + ssid + " result.SSID:" + result.SSID);
							} 
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						else{
							break;
						}
						
						// The stop flag is checked after each sleep, so onDestroy ends the loop
						// within about a second, or at once when shutdownNow interrupts the sleep.
						if (mbDestroy) {
							break;
						}				
					}

					// The message is posted when msgid is non-negative and a handler is set,
					// unless onDestroy has taken the instance out of the map.
					synchronized (mMarkMap) {
						if (mMarkMap.containsKey(LANetworkConnect.this)) {
							if ((msgid >= 0) && mHandler != null) {
								mHandler.sendEmptyMessageDelayed(msgid, 10);
							}
						}
					}
				}
			});		
		}else{	
			// Any capabilities string containing WPA, including WPA2 ones, is treated as secured.
			if (result.capabilities.contains("WPA")) {
				// 需要密码
				if (!StringUtils.contrast(password, "")) {
					mPassword = password;
					onSetWifi(result, msgid, false, mPassword);
				}
				else{
					// 获取密码
					View pwdview = LayoutInflater.from(mContext).inflate(R.layout.wifi_pwd_edit, null);
					final EditText passwordet = (EditText)pwdview.findViewById(R.id.f_pwd_et);
					final EditText passwordet2 = (EditText)pwdview.findViewById(R.id.s_pwd_et);
					final TextView errortv = (TextView)pwdview.findViewById(R.id.error_tv);

					pwdview.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Both fields must match. On a mismatch the dialog stays open and
							// shows an error; on a match 2003 is posted before the network is
							// added and polled for as with a given password.
							if (!passwordet.getText().toString().equals(passwordet2.getText().toString())) {
								errortv.setText(R.string.wifi_pwd_error);
							}
							else {
								mHandler.sendEmptyMessage(2003);
								mPassword = passwordet.getText().toString();
								onSetWifi(result, msgid, false, mPassword);
								mPwdDlg.dismiss();
							}
						}
					});
					
					pwdview.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPwdDlg.dismiss();
						}
					});
					
					// The dialog is built on first use only; its title and view are fixed then,
					// and later calls just show it again.
					if (null == mPwdDlg) {
						mPwdDlg = new AlertDialog.Builder(mContext).create();
						mPwdDlg.setTitle(mContext.getString(R.string.input) + "[" + result.SSID + "]" + mContext.getString(R.string.wifi_pwd)) ;
						mPwdDlg.setView(pwdview);
					}
					mPwdDlg.show();
				}
			}
			else {
				// 不需要密码
				mWifiManager.addNetwork(mWifiManager.CreateWifiInfo(result.SSID, "", 1));

				mThreads.execute(new Runnable() {						
					@Override
					public void run() {
						String ssid;
						while (true)
						{
							ssid = mWifiManager.getWifiInfo().getSSID();
							// A null SSID is checked explicitly before equals and counts as not
							// yet connected.
							if (ssid==null || 
								(!ssid.equals(result.SSID) && !ssid.equals('"' + result.SSID + '"'))) 
							{
								try {
									Thread.sleep(1000);
									OutputDebug.OutputDebugLogD(MYLOG, "msgid:" + msgid + " ssid:" + ssid + " result.SSID:" + result.SSID);
								} 
								catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							else {
								break;
							}

							if (mbDestroy) {
								break;
							}				
						}

						synchronized (mMarkMap) {
							if (mMarkMap.containsKey(LANetworkConnect.this)) {
								if ((msgid >= 0) && mHandler != null) {
									mHandler.sendEmptyMessageDelayed(msgid, 10);
								}
							}

							// After an open network is joined under message 2000, the stored
							// password is cleared, so a later OnReConnWifi takes the prompt path.
							if (msgid == 2000) {
								mPassword = "";
							}
						}
					}
				});					
			}
		}
	}
	
	/**
	 * Searches the LAN with room for 100 results and connects to the first device whose MAC equals
	 * sMac, using its host IP and TCP port, user admin and an empty password. If the search finds
	 * nothing or no MAC matches, message 7002 is sent. For example, count 3 with a match at index
	 * 1 connects and leaves i at 1, while no match leaves i at 3, equal to count.
	 */
	public void onSCDevice(String sMac, String sSN) {
		SearchDeviceInfo[] deviceInfos = new SearchDeviceInfo[100];		
		int count = mNetSdk.SearchDevice(deviceInfos, 100, 8000, false);
		OutputDebug.OutputDebugLogD(MYLOG, "count："+ count);
		if (count > 0) {
			int i = 0;
			for (i=0; i<count; i++){
				OutputDebug.OutputDebugLogD(MYLOG, "deviceInfos[i].sMac："+ deviceInfos[i].sMac);
				OutputDebug.OutputDebugLogD(MYLOG, "macstr："+ sMac);
				if (!deviceInfos[i].sMac.equals(sMac)) {
					continue;
				}
				else{
					DevInfo devinfo = new DevInfo();
					devinfo.Ip = deviceInfos[i].HostIP;
					devinfo.TCPPort = deviceInfos[i].TCPPort;
					devinfo.Socketstyle = 0;
					
					// The user name is encoded in GBK; if that encoding is unsupported, the
					// exception is only printed and this code leaves UserName unset.
					try {
						devinfo.UserName = "admin".getBytes("GBK");
					} 
					catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					devinfo.PassWord = "";
					
					onConnectDevice(devinfo, 2);
				}
				
				// Reached only after a match, since a mismatch continues past it; this leaves i
				// below count, so 7002 is not sent.
				break;
			}
			
			if (i == count) {
				mHandler.sendEmptyMessage(7002);
			}
		}
		else{
			mHandler.sendEmptyMessage(7002);
		}
	}
	
	/**
	 * Removes the instance from mMarkMap under its lock first, so no poll thread can post after
	 * this. Then it sets mbDestroy before shutdownNow, so a sleep cut short by the interrupt finds
	 * the flag set and the loop exits.
	 */
	public void onDestroy() {
		synchronized (mMarkMap) {
			mMarkMap.remove(this);
		}
		mbDestroy = true;
		
		if (mThreads != null) {
			mThreads.shutdownNow();
		}
	}	
}
