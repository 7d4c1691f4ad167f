/*
 * Holds app-wide constants for a client of networked devices: fixed network defaults, integer
 * codes grouped in nested interfaces and classes, and arrays of Android string and drawable
 * resource ids. Most of those arrays are meant to be indexed by the codes. The only logic is in
 * two static helpers. One builds a default DevInfo for reaching a device's own access point,
 * choosing between two preset profiles by SSID prefix. The other folds a device type into a login
 * type whose values match the DeviceType values that helper sets.
 */
package com.mobile.xmfamily.config;

import com.mobile.xmfamily.R;
import com.xm.DevInfo;
import com.xm.utils.StringUtils;

public class MyConfig2 {
    
	public static final int LOG_MAX_COUNT = 100;
	public static final int LOG_SHOW_COUNT = 50;

	public static final boolean IsXMFamily = true;
	
	/**
	 * Address placed in both Ip and HostIp by getAP_DDEVINFO when the SSID does not carry the
	 * socket_ prefix.
	 */
	public static final String AP_IP = "192.168.10.1"; 	// AP 模块IP地址	
	public static final String SERVER_IP = "203.0.113.10"; // 云服务器IP
	public static final int SERVER_PORT = 15010; 		// 云服务数据端口

	public static final int DIAL = 0;
	public static final int CONTACTS = 1;
	public static final int SETTING = 2;

	/**
	 * String ids indexed by the ConnectMode codes: position 0 is monitorconn and position 1 is
	 * talkbackconn, so reordering either side breaks the lookup.
	 */
	public final static int[] iConnectMode = new int[]
    {
    	R.string.monitorconn, R.string.talkbackconn
    };
	
	/**
	 * play state
	 */
	public interface PlayState{
		public static final int	MPS_UNINIT	= 0;
		public static final int	MPS_PREPARE	= 1;
		public static final int	MPS_PLAYING	= 2;
		public static final int	MPS_PAUSE	= 3;	
	}
	
	/**
	 * 主界面按钮
	 */
	public interface MainBtn {
		public static final int CONNECT = 0;
		public static final int MONITOR = 1;
		public static final int DOWNLOAD = 2;
		public static final int SETTING = 3;
		public static final int MEDIA = 4;				//下载多媒体
		public static final int CONTROL = 5;			//类似遥控器
		/**
		 * At 6, ALL is one past the highest single button code, so it cannot be mistaken for any
		 * one button.
		 */
		public static final int ALL=6;					//所有页面
	}
	
	/**
	 * 下载状态
	 */
	public interface DownLoadState{
		public static final int NOLOADING = 0;		//未下载
		public static final int LOADING=1;			//正在下载
		public static final int PAUSE=2;			//停止下载
		public static final int END=3;				//下载完成
	}
	
	/**
	 * 多媒体类型
	 */
	public interface MediaType{
		public static final int PIC_SEL = 0;
		public static final int VI_SEL = 1;
		public static final int CAP_SEL = 2;
		public static final int UP_SEL = 3;
	}
	
	/**
	 * PTZ动作类型
	 */
	public interface PTZ_ControlType
	{
		/**
		 * Codes run from 0 to 13 without gaps: four single-axis moves, four diagonals, then pairs
		 * for zoom, focus and iris.
		 */
		public static final int TILT_UP			= 0;
		public static final int TILT_DOWN		= 1;
		public static final int PAN_LEFT		= 2;
		public static final int PAN_RIGHT		= 3;
		public static final int PAN_LEFTTOP		= 4;
		public static final int PAN_LEFTDOWN	= 5;
		public static final int PAN_RIGTHTOP	= 6;
		public static final int PAN_RIGTHDOWN	= 7;
		public static final int ZOOM_OUT		= 8;
		public static final int ZOOM_IN			= 9;
		public static final int FOCUS_FAR		= 10;
		public static final int FOCUS_NEAR		= 11;
		public static final int IRIS_OPEN		= 12;
		public static final int IRIS_CLOSE		= 13;
	}
	
	/**
	 * Its two values are the indices into iConnectMode.
	 */
	public class ConnectMode{
		public static final int monitorconn = 0;
    	public static final int talkbackconn = 1;
	}
	
	/**
	 * String ids for connection progress messages; unlike most arrays here the field is not final,
	 * so the reference can be replaced at run time.
	 */
	public static int[] VideoStatus = new int[]
	{
		R.string.logining, R.string.login_s, R.string.login_f, R.string.login_timeout,
		R.string.open_video_s, R.string.open_video_f,
	};
	
	/**
	 * The 21 entries follow the order of EventCodeTypes, but that interface also has
	 * STORAGE_FAILURE, which has no entry here, and VideoAnalyze and NR there are 0x19 and 0x1A.
	 * Position equals code only up to VIDEO_TOUR (index 9 for code 9). For example, LOW_SPACE
	 * (0x0C) sits at index 11, and NR sits at index 20.
	 */
	public static final int[] AlarmEvent = new int[]
	{
		R.string.init, R.string.local_alarm, R.string.net_alarm, R.string.manual_alarm, R.string.video_motion, R.string.video_loss,
		R.string.video_blind, R.string.video_title, R.string.video_split, R.string.video_tour, R.string.storage_not_exist,
		R.string.low_space, R.string.net_abort, R.string.comm, R.string.storage_read_error, R.string.storage_write_error,
		R.string.net_ipconflict, R.string.alarm_emergency, R.string.dec_connect, R.string.videoanalyze, R.string.nr
	};
	
	/**
	 * Two entries: index 0 is the start string and index 1 the end string.
	 */
	public static final int[] AlarmStatus = new int[]
	{
		R.string.start, R.string.end
	};
	
	/**
	 * Index 0 is the catch-all entry, followed by the four record types; like VideoStatus, the
	 * field is not final.
	 */
	public static int[] videotype_id =new int[]
	{
		R.string.all, R.string.record_alarm, R.string.record_detect, R.string.record_regular, R.string.record_manual
	};
	
	/**
	 * Six quality labels ordered from worst at index 0 to best at index 5, so a larger index
	 * always means a better rating.
	 */
	public static final int[] QUALITY = new int[] 
	{
		R.string.very_poor, R.string.poor, R.string.commonly, R.string.good, R.string.very_good, R.string.best 
	};
	
	/**
	 * Ten prompt strings; the resource names run from 1 to 10 while the indices run from 0 to 9,
	 * so prompt_n sits at index n - 1.
	 */
	public static final int[] Prompt = new int[] 
	{
		R.string.prompt_1, R.string.prompt_2, R.string.prompt_3, R.string.prompt_4, R.string.prompt_5,
		R.string.prompt_6, R.string.prompt_7, R.string.prompt_8, R.string.prompt_9, R.string.prompt_10
	};
	
	/**
	 * Six drawable ids in a fixed order; a caller selecting by index must stay within 0 to 5.
	 */
	public static final int[] DEV_AP_LOGO = new int[]
	{
    	R.drawable.dev_monitor, R.drawable.dev_car, R.drawable.dev_seye,
    	R.drawable.dev_beye, R.drawable.dev_bob, R.drawable.dev_socket
    };
	
	/**
	 * 设备状态
	 */
	public class DevStatus{
		/**
		 *  设备登录成功
		 */
		public static final int DevLoginSuc = 0;
		
		/**
		 *  设备登录失败
		 */
		public static final int DevLoginFai = 1;
		
		/**
		 *  通道打开成功
		 */
		public static final int ChnOpenSuc = 2;

		/**
		 *  通道打开失败
		 */
		public static final int ChnOpenFai = 3;
		
		/**
		 *  正在重连
		 */
		public static final int RECONNECTION = 4;
		
		/**
		 *  正在登陆
		 */
		public static final int DevLogining = 5;
		
		/**
		 *  已登录
		 */
		public static final int DevLogined = 6;
		
		/**
		 *  未登录
		 */
		public static final int DevNotLogin = 7;
		
		/**
		 *  通道正在打开
		 */
		public static final int ChnOpening = 8;
		
		/**
		 *  通道已打开
		 */
		public static final int ChnOpened = 9;
		
		/**
		 *  通道未打开
		 */
		public static final int ChnNotOpen = 10;
	}
	/**
	 * 用户类型
	 */
	public class UserType{
		/**
		 *  注册用户
		 */
		public static final int RegisteredUsers = 0;
		
		/**
		 *  匿名用户
		 */
		public static final int Anonymous = 1;
	}
	
	/**
	 * Sixteen generic message ids, each equal to the number in its name, from 0 to 15.
	 */
	public interface ACTIVITY_MSG_ID{
		public static final int MSG_00 = 0;
		public static final int MSG_01 = 1;
		public static final int MSG_02 = 2;
		public static final int MSG_03 = 3;
		public static final int MSG_04 = 4;
		public static final int MSG_05 = 5;
		public static final int MSG_06 = 6;
		public static final int MSG_07 = 7;
		public static final int MSG_08 = 8;
		public static final int MSG_09 = 9;
		public static final int MSG_10 = 10;
		public static final int MSG_11 = 11;
		public static final int MSG_12 = 12;
		public static final int MSG_13 = 13;
		public static final int MSG_14 = 14;
		public static final int MSG_15 = 15;
	}
	
	/**
	 * 事件类型
	 */
	public interface EventCodeTypes
	{
		/**
		 * Codes are consecutive from 0x0000 to 0x0013, then jump to 0x0019 and 0x001A; nothing is
		 * defined for 0x0014 to 0x0018.
		 */
		public static final int SDK_EVENT_CODE_INIT					= 0x0000;	/**<  初始化	*/
		public static final int SDK_EVENT_CODE_LOCAL_ALARM			= 0x0001;	/**<  本地报警 */
		public static final int SDK_EVENT_CODE_NET_ALARM			= 0x0002;	/**<  网络报警 */
		public static final int SDK_EVENT_CODE_MANUAL_ALARM		= 0x0003;	/**<  手动报警	*/
		public static final int SDK_EVENT_CODE_VIDEO_MOTION		= 0x0004;	/**<  视频动态报警 */
		public static final int SDK_EVENT_CODE_VIDEO_LOSS			= 0x0005;	/**<  视频丢失报警	*/
		public static final int SDK_EVENT_CODE_VIDEO_BLIND			= 0x0006;	/**<  视频遮挡报警 */		
		public static final int SDK_EVENT_CODE_VIDEO_TITLE			= 0x0007;
		public static final int SDK_EVENT_CODE_VIDEO_SPLIT			= 0x0008;
		public static final int SDK_EVENT_CODE_VIDEO_TOUR			= 0x0009;
		public static final int SDK_EVENT_CODE_STORAGE_NOT_EXIST	= 0x000A;
		public static final int SDK_EVENT_CODE_STORAGE_FAILURE		= 0x000B;
		public static final int SDK_EVENT_CODE_LOW_SPACE			= 0x000C;
		public static final int SDK_EVENT_CODE_NET_ABORT			= 0x000D;
		public static final int SDK_EVENT_CODE_COMM				= 0x000E;
		public static final int SDK_EVENT_CODE_STORAGE_READ_ERROR	= 0x000F;
		public static final int SDK_EVENT_CODE_STORAGE_WRITE_ERROR	= 0x0010;
		public static final int SDK_EVENT_CODE_NET_IPCONFLICT		= 0x0011;		                                                         //IP 冲突
		public static final int SDK_EVENT_CODE_ALARM_EMERGENCY		= 0x0012;				                                                 //应急报警
		public static final int SDK_EVENT_CODE_DEC_CONNECT			= 0x0013;										                         //解码连接事件
		public static final int SDK_EVENT_CODE_VideoAnalyze		= 0x0019;										                         //视频分析事件
		public static final int SDK_EVENT_CODE_NR					= 0x001A;
	}
	
	/**
	 * 登录方式
	 */
	public interface    LoginEntrance{
	    public static final int REPEAT_LOGIN = 0;    //重复设备
	    public static final int FIRST_LOGIN	= 1;     //第一次登录
	    public static final int SEARCH_DEV_LOGIN = 2; //搜索设备登录
	    public static final int INPUT_SN_DEV_LOGIN = 3; //输入sn登录
	    public static final int RECORD_DEV_LOGIN = 4; //历史记录登录
	}
	
	/**
	 * 语音对讲状态
	 */
	public interface	VoiceIntercomState{	
		public static final int UNINIT         = 0;        //未初始化
		public static final int INIT_S	       = 1;		    //初始化成功
		public static final int INIT_F         = 2;		    //初始化失败
		public static final int PREPARE_S	   = 3;		    //设置通道参数成功   
		public static final int PREPARE_F	   = 4;		    //设置通道参数失败                                                      
		public static final int RECORDING	   = 5;		    //正根在对讲     
		public static final int PAUSE	       = 6;
	}
	
	/**
	 * NAT连接状态
	 */
	public enum SDK_NatStatusType{
		/**
		 * Declaration order gives ordinals 0 to 3, which line up with the four ids in
		 * Nat_Status_Type_Str, so ordinal() can index that array; adding or reordering constants
		 * shifts the match.
		 */
		SDK_NAT_STATUS_DISENABLE,  //禁用nat功能
		SDK_NAT_STATUS_PROBING,    //探测nat类型
		SDK_NAT_STATUS_CONNECTING, //经过nat连接
		SDK_NAT_STATUS_CONNECTED,  //已连接
	}
	
	/**
     * 连接状态
     */
    public static final int[] Nat_Status_Type_Str = new int[] 
    {
             	R.string.Nat_Status_Disenable, R.string.Nat_Status_Probing, R.string.Nat_Status_Connecting, R.string.Nat_Status_Connected  
    };
    
    /**
     * 音乐播放动作常量
     */
    public class MusicPlayAction{
    	public static final int SDK_MUSIC_ACTION_PLAY = 0;		//播放
    	public static final int SDK_MUSIC_ACTION_STOP = 1;		//停止	
    	public static final int SDK_MUSIC_ACTION_PAUSE = 2;		//暂停	
    	public static final int SDK_MUSIC_ACTION_CONTINUE = 3;	//继续
    }
    
    public class AutoTask{
    	public static final int Swtich = 0;		 	//开关
    	public static final int Light = 1;			//灯
    	public static final int Usb = 2;				//Usb摄像头
    }
    
	/**
	 * Returns a new DevInfo filled with one of two fixed profiles. Both profiles use user admin as
	 * bytes and an empty password. An SSID with the socket_ prefix gets the alternate address,
	 * DeviceType 1 and TCPPort 9001. Anything else, including a null or empty SSID, gets AP_IP,
	 * DeviceType 0 and TCPPort 34567.
	 */
	public static DevInfo getAP_DDEVINFO(String strSSID) {
		DevInfo info = new DevInfo();
		// The emptiness check runs before startsWith. The offset-1 test also accepts a name with
		// one leading character, so a quoted "socket_01" matches. A string shorter than the prefix
		// simply fails both tests.
		if (!StringUtils.isStringNULL(strSSID) && (strSSID.startsWith("socket_") || strSSID.startsWith("socket_", 1))) {
			info.Ip = "172.16.10.1";
			info.HostIp = "172.16.10.1";
			info.PassWord = "";
			info.UserName = "admin".getBytes();
			info.DeviceType = 1;
			info.TCPPort = 9001;
			info.Socketstyle = 0;
		}
		else{		
			info.Ip = AP_IP;
			info.HostIp = AP_IP;
			info.PassWord = "";
			info.UserName = "admin".getBytes();
			info.DeviceType = 0;
			info.TCPPort = 34567;
			info.Socketstyle = 0;
		}
		return info;
	}
    
	/**
	 * Passes type 1 through and maps every other value to 0: for example, 1 gives 1, while 0, 2 or
	 * -1 give 0.
	 */
	public static int getDevLoginType(int iDeviceType) {
		return (iDeviceType == 1) ? iDeviceType : 0;
    }
    
    /**
     * sdk启动台
     */
    public class SERVICE_MSG{
    	public static final int START_SERVER = 0;	//启动服务
    	public static final int SET_CALLBACK = 1;
		
    	/**
    	 * Equals the standard Android boot-completed broadcast action string.
    	 */
    	public static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";	//开机启动广播标志
		
    	public static final String XM_BACKGROUND = "android.intent.action.xm.background";
    }
}
