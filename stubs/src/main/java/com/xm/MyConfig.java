// Stand-in for the device maker's SDK type com.xm.MyConfig: the SDK's constant tables, here the
// config types that the NetSdk config calls take.
package com.xm;

public class MyConfig {

	/** Config types for H264DVRGetDevConfig/SetDevConfig (struct) and H264DVRGetConfig/SetConfig (JSON). */
	public interface SdkConfigType {
		public static final int E_SDK_CONFIG_SYSINFO = 1;				// 系统信息 (SDK_SystemInfo)
		public static final int E_SDK_CONFIG_SYSNORMAL = 2;			// 普通配置 (SDK_CONFIG_NORMAL)
		public static final int E_SDK_CONFIG_SYSENCODE_SIMPLIIFY = 3;	// 编码配置
		public static final int E_SDK_CONFIG_RECORD = 4;				// 录像配置 (SDK_RECORDCONFIG)
		public static final int E_SDK_CONFIG_MOTION = 5;				// 动态检测 (SDK_MOTIONCONFIG)
		public static final int E_SDK_CONFIG_SHELTER = 6;				// 视频遮挡 (SDK_BLINDDETECTCONFIG)
		public static final int E_SDK_CONFIG_VIDEO_LOSS = 7;			// 视频丢失 (SDK_VIDEOLOSSCONFIG)
		public static final int E_SDK_CONFIG_CHANNEL_NAME = 8;		// 通道名称 (SDK_ChannelNameConfigAll)
		public static final int E_SDK_CONFIG_OUT_MODE = 9;			// 视频叠加位置 (SDK_CONFIG_VIDEOWIDGET[])
		public static final int E_SDK_CONFIG_DISK_INFO = 10;			// 硬盘信息 (SDK_StorageDeviceInformationAll)
		public static final int E_SDK_CONFIG_DISK_MANAGER = 11;		// 硬盘管理 (SDK_StorageDeviceControl)
		public static final int E_SDK_CONFIG_NET_WIFI = 12;			// 无线网络 (SDK_NetWifiConfig)
		public static final int E_SDK_CONFIG_NET_DHCP = 13;			// DHCP (SDK_NetDHCPConfig)
		public static final int E_SDK_CONFIG_NAT_STATUS_INFO = 14;	// 云连接状态 (SDK_NatStatusInfo)
		public static final int E_SDK_CFG_WIFI_MODE = 15;				// 自动切换AP (SDK_NetWifiMode)
		public static final int E_SDK_CFG_FbExtraStateCtrl = 16;		// 指示灯 (SDK_FbExtraStateCtrl)
		public static final int E_SDK_CFG_ATHORITY = 17;				// 能力 (SDK_Authority)
		public static final int E_SDK_CFG_UPGRADE_VERSION_LIST = 18;	// 云升级版本列表 (SDK_CloudUpgradeList)
		public static final int E_SDK_CFG_POWER_SOCKET_SET = 19;		// 插座开关 (JSON)
		public static final int E_SDK_CFG_AUTOLIGHT = 20;				// 定时灯 (JSON)
		public static final int E_SDK_CFG_LIGHT = 21;					// 灯 (JSON)
		public static final int E_SDK_CFG_USB = 22;					// USB (JSON)
		public static final int E_SDK_CFG_WORKRECORD = 23;			// 工作记录 (JSON)
		public static final int E_SDK_CFG_WECHATACCOUNT = 24;			// 微信账号 (JSON)
		public static final int E_SDK_CFG_WECHATRENEW = 25;			// 微信二维码更新 (JSON)
	}
}
