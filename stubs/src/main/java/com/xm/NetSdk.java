/*
 * Stand-in for the device maker's network SDK class com.xm.NetSdk (LAN search, device login,
 * configs, live video, playback, download, talk, Wi-Fi config, firmware upgrade, the cloud
 * account and the upgrade file server). The maker's SDK and the devices cannot be had: this
 * stand-in answers from plain simulated devices kept in memory (SimDevice, one object each, their
 * identity from devices.properties beside this class) and in-process servers, with no network
 * traffic. What the app sets, a device keeps and gives back; results compute from the inputs and
 * that state. Callbacks arrive on background threads, as the callers expect.
 *
 * Error codes (GetLastError and negative results) of this stand-in:
 *   -11301 wrong password, -11302 unknown user, -11303 account already exists,
 *   -10002 bad parameter, -10004 not logged in / no such handle, -10005 no device or server at
 *   that address or serial, -10006 not supported by the device, -10007 file error.
 */
package com.xm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.basic.G;
import com.lib.sdk.struct.SDK_CONFIG_NET_COMMON_V2;
import com.xm.javaclass.SDK_SWifiInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NetSdk {

	public static final int ERR_PASSWORD = -11301;
	public static final int ERR_USER = -11302;
	public static final int ERR_USER_EXISTS = -11303;
	public static final int ERR_PARAM = -10002;
	public static final int ERR_NOT_LOGIN = -10004;
	public static final int ERR_NOT_FOUND = -10005;
	public static final int ERR_NOT_SUPPORT = -10006;
	public static final int ERR_FILE = -10007;

	// ------------------------------------------------------------------ listeners

	/** A device connection was lost (id, login id, device address, port). */
	public interface OnDisConnectListener {
		void onDisConnect(int id, long loginId, byte[] ip, long port);
	}

	/** A sub-connection (a stream) of a login was lost. */
	public interface OnSubDisConnectListener {
		void onSubDisConnect(long lLoginID, int type, long nChannel);
	}

	/** A device alarm while alarm messages are on (onStopAlarmMsg(false)). iStatus 0 start, 1 end. */
	public interface OnAlarmListener {
		void onAlarm(long loginID, int channel, int iEvent, int iStatus, int[] buff);
	}

	/**
	 * Data of a playback or download handle: total and received bytes; a received size of 0
	 * marks the end of the data.
	 */
	public interface OnRPlayBackCompletedListener {
		void onRPlayBackCompleted(long lPlayHandle, long lTotalSize, long lDownLoadSize, long dwUser);
	}

	/** A device that took the quick Wi-Fi config answers with its SDK_CONFIG_NET_COMMON_V2 bytes. */
	public interface OnFunOnWifiConfigListener {
		void onResult(int nDevTotal, byte[] deviceInfo);
	}

	/**
	 * Firmware upgrade progress. Local file: (size, bytes sent), then (-1, upgrade percent), then
	 * nSendSize -1 done / -2 failed. Cloud: (-2, download percent), (-1, upgrade percent), then
	 * (0, -1) done / (0, -2) failed.
	 */
	public interface OnUpgradeListener {
		void onUpgrade(long lLoginID, long lUpgradechannel, int nTotalSize, int nSendSize);
	}

	/** Upgrade file download from the upgrade file server, progress 0..100. */
	public interface OnDownUpgradeFileLisenter {
		void onDownLoad(int progress);
	}

	// ------------------------------------------------------------------ state

	private static NetSdk sInstance;

	/** The simulated devices (they outlive SDK sessions: Cleanup/JniDestroy keep them). */
	private final List<SimDevice> mDevices;
	private final Map<Long, Session> mSessions = new HashMap<Long, Session>();
	private final Map<Long, Stream> mStreams = new HashMap<Long, Stream>();
	/** Window -> stream handle whose data goes to that window. */
	private final Map<Integer, Long> mWindows = new HashMap<Integer, Long>();
	private final AtomicLong mNextId = new AtomicLong(1000);
	private volatile int mLastError;

	private final List<OnDisConnectListener> mDisConnectLs = new CopyOnWriteArrayList<OnDisConnectListener>();
	private volatile OnSubDisConnectListener mSubDisConnectLs;
	private volatile OnAlarmListener mAlarmLs;
	private volatile boolean mbStopAlarmMsg = true;
	private volatile OnRPlayBackCompletedListener mRPlayBackLs;
	private volatile OnFunOnWifiConfigListener mWifiConfigLs;
	private volatile OnUpgradeListener mUpgradeLs;
	private volatile OnDownUpgradeFileLisenter mDownUFLs;
	private volatile int mVBufferCount = 100;
	private volatile int mWifiConfigRun;

	/** Cloud accounts: user -> {password, serials (comma separated)}. */
	private final Map<String, String[]> mAccounts = new HashMap<String, String[]>();
	private volatile boolean mbCloudInit;

	/** Upgrade file server session. */
	private volatile String mAuthSn;
	private volatile boolean mbAuthRegistered;
	private volatile boolean mbUFServerSet;

	private final ExecutorService mWorkers = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "NetSdk-worker");
			t.setDaemon(true);
			return t;
		}
	});

	private static final class Session {
		long id;
		SimDevice dev;
		String ip;
		int port;
	}

	private static final int S_LIVE = 0, S_PLAYBACK = 1, S_DOWNLOAD = 2, S_TALK = 3, S_UPGRADE = 4;

	private static final class Stream {
		long handle;
		int kind;
		long loginId;
		int channel;
		int streamType;
		int window = -1;
		SimDevice.Record record;
		/** Playback: ms of the file played before the last resume, and when it resumed (0 paused). */
		long playedMs;
		long resumedAt;
		volatile boolean paused;
		volatile boolean closed;
		long talkBytes;
	}

	private NetSdk() {
		mDevices = SimDevice.loadAll();
		int n = SimSettings.getInt("account.count", 0);
		for (int i = 1; i <= n; i++) {
			String[] f = SimSettings.get("account." + i, "").split("\\|", -1);
			if (f.length == 3 && f[0].length() > 0) {
				mAccounts.put(f[0], new String[] { f[1], f[2] });
			}
		}
	}

	public static synchronized NetSdk getInstance() {
		if (sInstance == null) {
			sInstance = new NetSdk();
		}
		return sInstance;
	}

	/** Starts the SDK's network part (the simulated devices need nothing started). */
	public static void DevInit() {
		getInstance();
	}

	private int fail(int error) {
		mLastError = error;
		return error;
	}

	/** Error code of the last call that failed. */
	public int GetLastError() {
		return mLastError;
	}

	private SimDevice device(long loginId) {
		synchronized (mSessions) {
			Session s = mSessions.get(loginId);
			return s == null ? null : s.dev;
		}
	}

	/** The device a login id is logged in to; null, with the last error set, when it is not. */
	private SimDevice loggedIn(long loginId) {
		SimDevice dev = device(loginId);
		if (dev == null) {
			fail(ERR_NOT_LOGIN);
		}
		return dev;
	}

	private SimDevice deviceBySn(String sn) {
		if (sn == null) {
			return null;
		}
		for (SimDevice d : mDevices) {
			if (d.sn.equalsIgnoreCase(sn.trim())) {
				return d;
			}
		}
		return null;
	}

	private void runLater(Runnable r) {
		mWorkers.execute(r);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------ search, login, logout

	/**
	 * LAN search: fills infos with the devices that answer (new objects) within the timeout and
	 * returns how many. bSync is the real SDK's search mode; every mode finds the same devices here.
	 */
	public int SearchDevice(SearchDeviceInfo[] infos, int maxCount, int timeout, boolean bSync) {
		if (infos == null || maxCount <= 0) {
			return fail(ERR_PARAM);
		}
		sleep(Math.max(0, Math.min(timeout, SimSettings.getInt("search.ms", 400))));
		int count = 0;
		for (SimDevice d : mDevices) {
			if (count >= maxCount || count >= infos.length) {
				break;
			}
			SearchDeviceInfo info = new SearchDeviceInfo();
			info.DevName = d.name;
			info.HostName = d.name;
			info.HostIP = d.ip;
			info.TCPPort = d.port;
			info.sSn = d.sn;
			info.sMac = d.mac;
			info.DeviceType = d.type;
			infos[count++] = info;
		}
		return count;
	}

	/**
	 * Logs in to a device by info.Ip/info.TCPPort (its LAN address or its access point address)
	 * or, when no device has that address, by info.SerialNumber (or info.Ip holding a serial),
	 * with info.UserName (GBK bytes) and info.PassWord. Returns a login id > 0, or ERR_PASSWORD
	 * (-11301), ERR_USER, ERR_NOT_FOUND (no device at that address or serial).
	 */
	public long LoginDev(DevInfo info) {
		if (info == null) {
			return fail(ERR_PARAM);
		}
		SimDevice dev = null;
		for (SimDevice d : mDevices) {
			if ((d.ip.equals(info.Ip) && d.port == info.TCPPort)
					|| (d.apIp.equals(info.Ip) && d.apPort == info.TCPPort)) {
				dev = d;
				break;
			}
		}
		if (dev == null) {
			dev = deviceBySn(info.SerialNumber);
		}
		if (dev == null) {
			dev = deviceBySn(info.Ip);
		}
		if (dev == null) {
			return fail(ERR_NOT_FOUND);
		}
		String user = info.UserName == null ? "" : G.ToString(info.UserName);
		String pwd = info.PassWord == null ? "" : info.PassWord;
		synchronized (dev) {
			if (!dev.user.equals(user)) {
				return fail(ERR_USER);
			}
			if (!dev.password.equals(pwd)) {
				return fail(ERR_PASSWORD);
			}
		}
		Session s = new Session();
		s.id = mNextId.incrementAndGet();
		s.dev = dev;
		s.ip = info.Ip;
		s.port = info.TCPPort;
		synchronized (mSessions) {
			mSessions.put(s.id, s);
		}
		return s.id;
	}

	/** Logs out; its streams close. Returns 1, or ERR_NOT_LOGIN. */
	public int onDevLogout(long loginId) {
		Session s;
		synchronized (mSessions) {
			s = mSessions.remove(loginId);
		}
		if (s == null) {
			return fail(ERR_NOT_LOGIN);
		}
		closeStreamsOf(loginId);
		return 1;
	}

	private void closeStreamsOf(long loginId) {
		List<Stream> list = new ArrayList<Stream>();
		synchronized (mStreams) {
			for (Stream st : mStreams.values()) {
				if (st.loginId == loginId) {
					list.add(st);
				}
			}
		}
		for (Stream st : list) {
			closeStream(st.handle);
		}
	}

	/** Drops every login and stream (network gone); the devices keep their state. */
	public void Cleanup() {
		List<Long> ids;
		synchronized (mSessions) {
			ids = new ArrayList<Long>(mSessions.keySet());
			mSessions.clear();
		}
		for (long id : ids) {
			closeStreamsOf(id);
		}
		mWifiConfigRun++;
	}

	/** Releases the SDK at app exit: as Cleanup, and the cloud and upgrade server sessions end. */
	public void JniDestroy() {
		Cleanup();
		mbCloudInit = false;
		mbAuthRegistered = false;
		mbUFServerSet = false;
		mAuthSn = null;
	}

	/** A device lost its connections (it restarted): its logins end and the listeners hear it. */
	private void dropDevice(SimDevice dev) {
		List<Session> dropped = new ArrayList<Session>();
		synchronized (mSessions) {
			for (Session s : new ArrayList<Session>(mSessions.values())) {
				if (s.dev == dev) {
					mSessions.remove(s.id);
					dropped.add(s);
				}
			}
		}
		for (Session s : dropped) {
			OnSubDisConnectListener sub = mSubDisConnectLs;
			if (sub != null) {
				List<Stream> open = new ArrayList<Stream>();
				synchronized (mStreams) {
					for (Stream st : mStreams.values()) {
						if (st.loginId == s.id && (st.kind == S_LIVE || st.kind == S_PLAYBACK)) {
							open.add(st);
						}
					}
				}
				for (Stream st : open) {
					sub.onSubDisConnect(s.id, st.kind, st.channel);
				}
			}
			closeStreamsOf(s.id);
			for (OnDisConnectListener ls : mDisConnectLs) {
				ls.onDisConnect(0, s.id, s.ip == null ? new byte[0] : s.ip.getBytes(), s.port);
			}
		}
	}

	public void setOnDisConnectListener(OnDisConnectListener ls) {
		if (ls != null && !mDisConnectLs.contains(ls)) {
			mDisConnectLs.add(ls);
		}
	}

	public void removeDisConnectLs(OnDisConnectListener ls) {
		mDisConnectLs.remove(ls);
	}

	public void setOnSubDisConnectListener(OnSubDisConnectListener ls) {
		mSubDisConnectLs = ls;
	}

	public void setOnAlarmListener(OnAlarmListener ls) {
		mAlarmLs = ls;
	}

	/** true stops, false starts delivering device alarms to the OnAlarmListener. */
	public void onStopAlarmMsg(boolean bStop) {
		mbStopAlarmMsg = bStop;
	}

	public void setOnRPlayBackCompletedListener(OnRPlayBackCompletedListener ls) {
		mRPlayBackLs = ls;
	}

	public void setOnFunOnWifiConfigListener(OnFunOnWifiConfigListener ls) {
		mWifiConfigLs = ls;
	}

	public void setOnUpgradeListener(OnUpgradeListener ls) {
		mUpgradeLs = ls;
	}

	public void setOnDownUpgradeFileLisenter(OnDownUpgradeFileLisenter ls) {
		mDownUFLs = ls;
	}

	/**
	 * Changes the password of a logged-in device's user. Returns true, or false with
	 * GetLastError ERR_PASSWORD (old password wrong), ERR_USER, ERR_NOT_LOGIN, ERR_PARAM.
	 */
	public boolean ModifyDevPassword(long loginId, String userName, String oldPwd, String newPwd) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return false;
		}
		if (newPwd == null || newPwd.getBytes().length > 31) {
			fail(ERR_PARAM);
			return false;
		}
		synchronized (dev) {
			if (userName != null && !dev.user.equals(userName)) {
				fail(ERR_USER);
				return false;
			}
			if (!dev.password.equals(oldPwd == null ? "" : oldPwd)) {
				fail(ERR_PASSWORD);
				return false;
			}
			dev.password = newPwd;
		}
		return true;
	}

	// ------------------------------------------------------------------ accessors (renderer, tests)

	/** Whether loginId is a current login. */
	public boolean IsLoginValid(long loginId) {
		return device(loginId) != null;
	}

	/** The stream handle whose data goes to the window (0 none). */
	public long GetDataHandle(int window) {
		synchronized (mStreams) {
			Long h = mWindows.get(window);
			if (h == null) {
				return 0;
			}
			Stream st = mStreams.get(h);
			return st == null || st.closed ? 0 : h;
		}
	}

	/** Channel of a live or playback stream, or -1 when the handle is not open. */
	public int GetStreamChannel(long handle) {
		Stream st = stream(handle);
		if (st == null || (st.kind != S_LIVE && st.kind != S_PLAYBACK)) {
			return -1;
		}
		return st.channel;
	}

	/** Stream type (0 main, 1 extra) of a live stream, or -1. */
	public int GetStreamType(long handle) {
		Stream st = stream(handle);
		return st == null || st.kind != S_LIVE ? -1 : st.streamType;
	}

	/**
	 * Resolution index (SDK_VideoFormat iResolution) a live stream is sent in now: what the
	 * device's encode config (E_SDK_CONFIG_SYSENCODE_SIMPLIIFY) sets for the stream's channel and
	 * type (main or extra). -1 for other handles.
	 */
	public int GetStreamResolution(long handle) {
		Stream st = stream(handle);
		SimDevice dev = st == null || st.kind != S_LIVE ? null : device(st.loginId);
		if (dev == null) {
			return -1;
		}
		Object obj = readStruct(dev, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, -1);
		if (!(obj instanceof com.xm.javaclass.SDK_EncodeConfigAll_SIMPLIIFY)) {
			return -1;
		}
		com.xm.javaclass.SDK_EncodeConfigAll_SIMPLIIFY all = (com.xm.javaclass.SDK_EncodeConfigAll_SIMPLIIFY) obj;
		if (st.channel < 0 || st.channel >= all.st_0_vEncodeConfigAll.length) {
			return -1;
		}
		com.xm.javaclass.SDK_EncodeConfig_SIMPLIIFY ch = all.st_0_vEncodeConfigAll[st.channel];
		return (st.streamType == 0 ? ch.st_0_dstMainFmt : ch.st_1_dstExtraFmt).st_0_vfFormat.st_1_iResolution;
	}

	/**
	 * Time of the frame a stream delivers now (ms since 1970): live, the present; playback, the
	 * recording's begin time plus the position played (pauses and seeks counted). -1 if closed.
	 */
	public long GetStreamTime(long handle) {
		Stream st = stream(handle);
		if (st == null) {
			return -1;
		}
		if (st.kind == S_LIVE) {
			return System.currentTimeMillis();
		}
		if (st.kind == S_PLAYBACK) {
			return beginMillis(st.record) + position(st);
		}
		return -1;
	}

	/** Whether a playback has played to the end of its recording. */
	public boolean IsStreamEnd(long handle) {
		Stream st = stream(handle);
		return st != null && st.kind == S_PLAYBACK && position(st) >= st.record.seconds * 1000L;
	}

	/** Talk data: the device takes sound while the talk handle is open. */
	public boolean VoiceComSendData(long handle, byte[] data, int length) {
		Stream st = stream(handle);
		if (st == null || st.kind != S_TALK || data == null || length < 0 || length > data.length) {
			fail(ERR_NOT_LOGIN);
			return false;
		}
		st.talkBytes += length;
		return true;
	}

	/** Bytes of sound a talk handle has received, or -1. */
	public long GetTalkBytes(long handle) {
		Stream st = stream(handle);
		return st == null || st.kind != S_TALK ? -1 : st.talkBytes;
	}

	/** Video buffer count last set (frames the player keeps). */
	public int GetVBufferCount() {
		return mVBufferCount;
	}

	private static long beginMillis(SimDevice.Record r) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(r.begin.year, r.begin.month - 1, r.begin.day, r.begin.hour, r.begin.minute, r.begin.second);
		return c.getTimeInMillis();
	}

	private static long position(Stream st) {
		synchronized (st) {
			long p = st.playedMs;
			if (st.resumedAt > 0) {
				p += System.currentTimeMillis() - st.resumedAt;
			}
			return Math.min(p, st.record.seconds * 1000L);
		}
	}

	private Stream stream(long handle) {
		synchronized (mStreams) {
			Stream st = mStreams.get(handle);
			if (st == null || st.closed) {
				return null;
			}
			if (device(st.loginId) == null && st.kind != S_UPGRADE) {
				return null;
			}
			return st;
		}
	}

	private Stream newStream(int kind, long loginId) {
		Stream st = new Stream();
		st.handle = mNextId.incrementAndGet();
		st.kind = kind;
		st.loginId = loginId;
		synchronized (mStreams) {
			mStreams.put(st.handle, st);
		}
		return st;
	}

	private boolean closeStream(long handle) {
		Stream st;
		synchronized (mStreams) {
			st = mStreams.remove(handle);
			if (st == null) {
				return false;
			}
			st.closed = true;
			for (Map.Entry<Integer, Long> e : new ArrayList<Map.Entry<Integer, Long>>(mWindows.entrySet())) {
				if (e.getValue() == handle) {
					mWindows.remove(e.getKey());
				}
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ alarms and push

	private static final String[] EVENT_NAMES = {
		"Init", "LocalAlarm", "NetAlarm", "ManualAlarm", "VideoMotion", "VideoLoss", "VideoBlind",
		"VideoTitle", "VideoSplit", "VideoTour", "StorageNotExist", "StorageFailure", "StorageLowSpace",
		"NetAbort", "Comm", "StorageReadError", "StorageWriteError", "NetIPConflict", "AlarmEmergency",
		"DecConnect"
	};

	/** Push event name of an event code (MyConfig2.EventCodeTypes). */
	public static String EventName(int event) {
		if (event >= 0 && event < EVENT_NAMES.length) {
			return EVENT_NAMES[event];
		}
		if (event == 0x19) {
			return "VideoAnalyze";
		}
		return "Unknown";
	}

	/**
	 * Makes the device with this serial raise an alarm (event: MyConfig2.EventCodeTypes; channel
	 * from 0). A camera raises motion (4), loss (5) and blind (6) alarms only when that detection
	 * is enabled in its config for the channel. The alarm goes to the logins of the device (while
	 * alarm messages are on) and, as push message 6007, to the push users when the device is
	 * linked. Returns false when the device does not raise it.
	 */
	public boolean raiseAlarm(String serial, int channel, int event) {
		final SimDevice dev = deviceBySn(serial);
		if (dev == null || channel < 0 || channel >= dev.channels) {
			fail(dev == null ? ERR_NOT_FOUND : ERR_PARAM);
			return false;
		}
		if (dev.type == 0) {
			int cmd = event == 4 ? MyConfig.SdkConfigType.E_SDK_CONFIG_MOTION
					: event == 5 ? MyConfig.SdkConfigType.E_SDK_CONFIG_VIDEO_LOSS
					: event == 6 ? MyConfig.SdkConfigType.E_SDK_CONFIG_SHELTER : 0;
			if (cmd != 0) {
				Object cfg = readStruct(dev, cmd, channel);
				Object en = cfg == null ? null : SimStruct.get(cfg, "bEnable");
				if (!(en instanceof Boolean) || !((Boolean) en)) {
					fail(ERR_NOT_SUPPORT);
					return false;
				}
			}
		}
		final OnAlarmListener ls = mAlarmLs;
		if (ls != null && !mbStopAlarmMsg) {
			final List<Long> ids = new ArrayList<Long>();
			synchronized (mSessions) {
				for (Session s : mSessions.values()) {
					if (s.dev == dev) {
						ids.add(s.id);
					}
				}
			}
			final int ch = channel, ev = event;
			runLater(new Runnable() {
				@Override
				public void run() {
					for (long id : ids) {
						ls.onAlarm(id, ch, ev, 0, new int[0]);
					}
				}
			});
		}
		try {
			String name = dev.type == 1 ? "Poswersocket.PushInfo" : "AlarmInfo";
			JSONObject info = new JSONObject();
			info.put("Channel", channel);
			info.put("Event", EventName(event));
			info.put("StartTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date()));
			info.put("Status", "Start");
			JSONObject obj = new JSONObject();
			obj.put("Name", name);
			obj.put(name, info);
			com.lib.Mps.MpsClient.onDeviceAlarm(dev.sn, obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * For the push service (com.lib.Mps.MpsClient): 0 when user/password open the device with
	 * this serial, else ERR_NOT_FOUND or the push service's wrong-password code -201106.
	 */
	public int CheckDevAccount(String serial, String user, String pwd) {
		SimDevice dev = deviceBySn(serial);
		if (dev == null) {
			return ERR_NOT_FOUND;
		}
		synchronized (dev) {
			if (!dev.user.equals(user == null ? "" : user) || !dev.password.equals(pwd == null ? "" : pwd)) {
				return -201106;
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------ struct configs

	private static final Map<Integer, String> STRUCTS = new HashMap<Integer, String>();
	static {
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_SYSINFO, "SDK_SystemInfo");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_SYSNORMAL, "SDK_CONFIG_NORMAL");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, "SDK_EncodeConfigAll_SIMPLIIFY");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_RECORD, "SDK_RECORDCONFIG");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_MOTION, "SDK_MOTIONCONFIG");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_SHELTER, "SDK_BLINDDETECTCONFIG");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_VIDEO_LOSS, "SDK_VIDEOLOSSCONFIG");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_CHANNEL_NAME, "SDK_ChannelNameConfigAll");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_DISK_INFO, "SDK_StorageDeviceInformationAll");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_NET_WIFI, "SDK_NetWifiConfig");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CONFIG_NAT_STATUS_INFO, "SDK_NatStatusInfo");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CFG_FbExtraStateCtrl, "SDK_FbExtraStateCtrl");
		STRUCTS.put(MyConfig.SdkConfigType.E_SDK_CFG_ATHORITY, "SDK_Authority");
	}

	/** Configs whose struct holds one channel; the others hold the whole device. */
	private static boolean perChannel(int cmd) {
		return cmd == MyConfig.SdkConfigType.E_SDK_CONFIG_RECORD || cmd == MyConfig.SdkConfigType.E_SDK_CONFIG_MOTION
				|| cmd == MyConfig.SdkConfigType.E_SDK_CONFIG_SHELTER || cmd == MyConfig.SdkConfigType.E_SDK_CONFIG_VIDEO_LOSS;
	}

	private static String key(SimDevice dev, int cmd, int channel) {
		int ch = perChannel(cmd) && channel >= 0 && channel < dev.channels ? channel : -1;
		return cmd + ":" + ch;
	}

	private static Class<?> structClass(int cmd) {
		String name = STRUCTS.get(cmd);
		if (name == null) {
			return null;
		}
		try {
			return Class.forName("com.xm.javaclass." + name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The config as the device has it now (a struct object), or null for types with no struct. */
	private Object readStruct(SimDevice dev, int cmd, int channel) {
		Class<?> cls = structClass(cmd);
		if (cls == null) {
			return null;
		}
		Object obj = SimStruct.newInstance(cls);
		if (obj == null) {
			return null;
		}
		byte[] kept;
		synchronized (dev) {
			kept = dev.structs.get(key(dev, cmd, channel));
		}
		if (kept != null) {
			G.BytesToObj(obj, kept);
		}
		fillIdentity(dev, cmd, obj, kept == null);
		return obj;
	}

	/** Fields the device itself decides (identity, disks, state), and defaults from the settings. */
	private void fillIdentity(SimDevice dev, int cmd, Object obj, boolean unset) {
		if (cmd == MyConfig.SdkConfigType.E_SDK_CONFIG_SYSINFO) {
			SimStruct.set(obj, "sSoftWareVersion", dev.version);
			SimStruct.set(obj, "sHardWareVersion", dev.hwVersion);
			SimStruct.set(obj, "sSerialNumber", dev.sn);
			SimStruct.set(obj, "sHardWare", dev.hardware);
			SimStruct.set(obj, "uiDeviceRunTime", (int) ((System.currentTimeMillis() - dev.bootMillis) / 60000));
			SimStruct.set(obj, "iVideoInChannel", dev.channels);
			Object t = SimStruct.get(obj, "tmBuildTime");
			String[] ymd = dev.build.split("-");
			if (t != null && ymd.length == 3) {
				SimStruct.set(t, "year", Integer.parseInt(ymd[0]));
				SimStruct.set(t, "month", Integer.parseInt(ymd[1]));
				SimStruct.set(t, "day", Integer.parseInt(ymd[2]));
			}
		} else if (cmd == MyConfig.SdkConfigType.E_SDK_CONFIG_NAT_STATUS_INFO) {
			SimStruct.set(obj, "iNatStatus", dev.nat);
		} else if (cmd == MyConfig.SdkConfigType.E_SDK_CFG_ATHORITY) {
			SimStruct.set(obj, "nType", dev.type);
			SimStruct.set(obj, "Ability", dev.ability);
		} else if (cmd == MyConfig.SdkConfigType.E_SDK_CONFIG_DISK_INFO) {
			Object disks = SimStruct.get(obj, "vStorageDeviceInfoAll");
			if (dev.diskMB > 0 && disks != null && java.lang.reflect.Array.getLength(disks) > 0) {
				SimStruct.set(obj, "iDiskNumber", 1);
				Object disk = java.lang.reflect.Array.get(disks, 0);
				SimStruct.set(disk, "iPhysicalNo", 0);
				SimStruct.set(disk, "iPartNumber", 1);
				Object parts = SimStruct.get(disk, "diPartitions");
				if (parts != null && java.lang.reflect.Array.getLength(parts) > 0) {
					Object part = java.lang.reflect.Array.get(parts, 0);
					SimStruct.set(part, "uiTotalSpace", dev.diskMB);
					SimStruct.set(part, "uiRemainSpace", Math.max(0, dev.diskMB - dev.usedMB()));
					SimStruct.set(part, "iStatus", 0);
				}
			} else {
				SimStruct.set(obj, "iDiskNumber", 0);
			}
		} else if (cmd == MyConfig.SdkConfigType.E_SDK_CONFIG_CHANNEL_NAME && unset) {
			Object titles = SimStruct.get(obj, "channelTitle");
			if (titles instanceof byte[][]) {
				byte[][] t = (byte[][]) titles;
				for (int i = 0; i < dev.channels && i < t.length && i < dev.channelNames.length; i++) {
					try {
						G.SetValue(t[i], dev.channelNames[i].getBytes("GBK"));
					} catch (java.io.UnsupportedEncodingException e) {
						G.SetValue(t[i], dev.channelNames[i]);
					}
				}
			}
		}
	}

	private boolean writeStruct(SimDevice dev, int cmd, int channel, Object struct) {
		byte[] data = G.ObjToBytes(struct);
		synchronized (dev) {
			dev.structs.put(key(dev, cmd, channel), data);
		}
		return true;
	}

	/** Struct config get: fills buf with the config's bytes (G layout). */
	public boolean H264DVRGetDevConfig2(long loginId, int cmd, int channel, byte[] buf, int timeout, int devType) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return false;
		}
		if (buf == null) {
			fail(ERR_PARAM);
			return false;
		}
		byte[] data;
		Object obj = readStruct(dev, cmd, channel);
		if (obj != null) {
			data = G.ObjToBytes(obj);
		} else {
			synchronized (dev) {
				data = dev.structs.get(key(dev, cmd, channel));
			}
		}
		java.util.Arrays.fill(buf, (byte) 0);
		if (data != null) {
			System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
		}
		return true;
	}

	public boolean H264DVRGetDevConfig2(long loginId, int cmd, int channel, byte[] buf, int timeout) {
		return H264DVRGetDevConfig2(loginId, cmd, channel, buf, timeout, 0);
	}

	/** Struct config set: the device keeps the bytes (G layout) for the type and channel. */
	public boolean H264DVRSetDevConfig2(long loginId, int cmd, int channel, byte[] buf, int timeout, int devType) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return false;
		}
		if (buf == null) {
			fail(ERR_PARAM);
			return false;
		}
		Class<?> cls = structClass(cmd);
		if (cls != null) {
			Object obj = SimStruct.newInstance(cls);
			G.BytesToObj(obj, buf);
			return writeStruct(dev, cmd, channel, obj);
		}
		synchronized (dev) {
			dev.structs.put(key(dev, cmd, channel), buf.clone());
		}
		return true;
	}

	public boolean H264DVRSetDevConfig2(long loginId, int cmd, int channel, byte[] buf, int timeout) {
		return H264DVRSetDevConfig2(loginId, cmd, channel, buf, timeout, 0);
	}

	/** Config get in the object form: fills obj (an object or an array of them, one per channel). */
	public boolean H264DVRGetDevConfig(long loginId, int cmd, int channel, Object obj, int timeout) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return false;
		}
		if (obj == null) {
			fail(ERR_PARAM);
			return false;
		}
		if (cmd == MyConfig.SdkConfigType.E_SDK_CFG_UPGRADE_VERSION_LIST) {
			return fillUpgradeList(dev, obj);
		}
		Object struct = readStruct(dev, cmd, channel);
		if (struct != null) {
			SimStruct.copy(struct, obj);
			return true;
		}
		Object kept;
		synchronized (dev) {
			kept = dev.objects.get(key(dev, cmd, channel));
		}
		if (kept != null) {
			SimStruct.copy(kept, obj);
		} else {
			SimStruct.copy(SimStruct.snapshot(freshOf(obj)), obj);
		}
		return true;
	}

	/** A zeroed object of obj's kind (what nothing set reads as). */
	private static Object freshOf(Object obj) {
		if (obj.getClass().isArray()) {
			Class<?> ct = obj.getClass().getComponentType();
			int n = java.lang.reflect.Array.getLength(obj);
			Object arr = java.lang.reflect.Array.newInstance(ct, n);
			if (!ct.isPrimitive()) {
				for (int i = 0; i < n; i++) {
					java.lang.reflect.Array.set(arr, i, SimStruct.newInstance(ct));
				}
			}
			return arr;
		}
		return SimStruct.newInstance(obj.getClass());
	}

	/** Config set in the object form. A disk action 3 formats the disk (its recordings go). */
	public boolean H264DVRSetDevConfig(long loginId, int cmd, int channel, Object obj, int timeout) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return false;
		}
		if (obj == null) {
			fail(ERR_PARAM);
			return false;
		}
		if (cmd == MyConfig.SdkConfigType.E_SDK_CONFIG_DISK_MANAGER) {
			Object action = SimStruct.get(obj, "iAction");
			if (dev.diskMB <= 0) {
				fail(ERR_NOT_SUPPORT);
				return false;
			}
			if (action instanceof Integer && (Integer) action == 3) {
				synchronized (dev.records) {
					dev.records.clear();
				}
			}
			return true;
		}
		Object struct = readStruct(dev, cmd, channel);
		if (struct != null) {
			SimStruct.copy(obj, struct);
			return writeStruct(dev, cmd, channel, struct);
		}
		synchronized (dev) {
			dev.objects.put(key(dev, cmd, channel), SimStruct.snapshot(obj));
		}
		return true;
	}

	private boolean fillUpgradeList(SimDevice dev, Object obj) {
		if (!(obj instanceof SDK_CloudUpgradeList)) {
			fail(ERR_PARAM);
			return false;
		}
		SDK_CloudUpgradeList list = (SDK_CloudUpgradeList) obj;
		List<String[]> fws = firmwareFor(dev.modelId());
		list.count = 0;
		for (int i = 0; i < list.versions.length; i++) {
			SDK_CloudUpgradeInfo v = list.versions[i];
			if (v == null) {
				v = list.versions[i] = new SDK_CloudUpgradeInfo();
			}
			if (i < fws.size()) {
				byte[] data = SimSettings.firmwareBytes(fws.get(i)[2]);
				v.name = fws.get(i)[2];
				v.date = fws.get(i)[1];
				v.length = data == null ? 0 : data.length;
				list.count++;
			} else {
				v.name = null;
				v.date = null;
				v.length = 0;
			}
		}
		return true;
	}

	/** Firmware entries for a model id, newest first. */
	private static List<String[]> firmwareFor(String modelId) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] fw : SimSettings.firmware()) {
			if (fw[0].equals(modelId)) {
				list.add(fw);
			}
		}
		java.util.Collections.sort(list, new java.util.Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return b[1].compareTo(a[1]);
			}
		});
		return list;
	}

	// ------------------------------------------------------------------ JSON configs

	private static String jsonName(int cmd) {
		switch (cmd) {
		case MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET: return "OPPowerSocketGet";
		case MyConfig.SdkConfigType.E_SDK_CFG_AUTOLIGHT: return "PowerSocket.AutoLight";
		case MyConfig.SdkConfigType.E_SDK_CFG_LIGHT: return "PowerSocket.Light";
		case MyConfig.SdkConfigType.E_SDK_CFG_USB: return "PowerSocket.AutoUsb";
		case MyConfig.SdkConfigType.E_SDK_CFG_WORKRECORD: return "PowerSocket.WorkRecord";
		case MyConfig.SdkConfigType.E_SDK_CFG_WECHATACCOUNT:
		case MyConfig.SdkConfigType.E_SDK_CFG_WECHATRENEW: return "PowerSocket.WechatAccount";
		default: return null;
		}
	}

	/**
	 * The JSON config by name: {"Name": name, name: what the device holds ({} if nothing), "Ret": 100}.
	 * A smart socket's PowerSocket.WorkRecord holds its times and energy as of now (SimDevice.workRecord).
	 */
	public String GetDevConfigJson(long loginId, String name, int channel, int timeout) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return null;
		}
		if (name == null || name.length() == 0) {
			fail(ERR_PARAM);
			return null;
		}
		try {
			Object kept;
			synchronized (dev) {
				kept = dev.jsons.get(name);
				kept = kept == null ? new JSONObject() : copyJson(kept);
				if (dev.type == 1 && "PowerSocket.WorkRecord".equals(name) && kept instanceof JSONObject) {
					kept = dev.workRecord((JSONObject) kept, System.currentTimeMillis());
				}
			}
			JSONObject obj = new JSONObject();
			obj.put("Name", name);
			obj.put(name, kept);
			obj.put("Ret", 100);
			obj.put("SessionID", String.format("0x%08X", loginId));
			return obj.toString();
		} catch (JSONException e) {
			fail(ERR_PARAM);
			return null;
		}
	}

	private static Object copyJson(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			return new JSONObject(v.toString());
		}
		if (v instanceof JSONArray) {
			return new JSONArray(v.toString());
		}
		return v;
	}

	/**
	 * Sets a JSON config by name; json holds it under its name. Objects merge into what the
	 * device holds. In "OPPowerSocketGet" a value of -1 leaves that option as it is, and switching
	 * Switch, Light or UsbPower by hand (its Auto… flag left at -1) ends that group's timing.
	 * Returns 1, or a negative error.
	 */
	public int SetDevConfigJson(long loginId, String name, int channel, String json, int timeout) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return ERR_NOT_LOGIN;
		}
		if (name == null || json == null) {
			return fail(ERR_PARAM);
		}
		try {
			JSONObject in = new JSONObject(json);
			Object value = in.opt(name);
			if (value == null) {
				return fail(ERR_PARAM);
			}
			boolean socket = "OPPowerSocketGet".equals(name);
			synchronized (dev) {
				Object kept = dev.jsons.get(name);
				if (socket && !(kept instanceof JSONObject)) {
					kept = new JSONObject();
					dev.jsons.put(name, kept);
				}
				if (kept instanceof JSONObject && value instanceof JSONObject) {
					JSONObject k = (JSONObject) kept;
					JSONObject v = (JSONObject) value;
					java.util.Iterator<String> it = v.keys();
					while (it.hasNext()) {
						String key = it.next();
						Object o = v.get(key);
						if (socket && o instanceof Number && ((Number) o).intValue() == -1) {
							continue;
						}
						k.put(key, o);
					}
					for (int i = 0; socket && i < SOCKET_AUTO.length; i += 2) {
						if (v.optInt(SOCKET_AUTO[i], -1) != -1 && v.optInt(SOCKET_AUTO[i + 1], -1) == -1) {
							k.put(SOCKET_AUTO[i + 1], 0);
						}
					}
				} else {
					dev.jsons.put(name, copyJson(value));
				}
				dev.afterJsonSet(name, value, System.currentTimeMillis());
			}
			return 1;
		} catch (JSONException e) {
			return fail(ERR_PARAM);
		}
	}

	/** A smart socket's groups: each option set by hand, then the flag of its timing. */
	private static final String[] SOCKET_AUTO = { "Switch", "AutoSwitch", "Light", "AutoLight", "UsbPower", "AutoUsbPower" };

	/** JSON config get by config type (MyConfig.SdkConfigType). */
	public String H264DVRGetConfig(long loginId, int cmd, int channel, int timeout) {
		String name = jsonName(cmd);
		if (name == null) {
			fail(ERR_NOT_SUPPORT);
			return null;
		}
		return GetDevConfigJson(loginId, name, channel, timeout);
	}

	/** JSON config set by config type; returns 1 or a negative error. */
	public int H264DVRSetConfig(long loginId, int cmd, int channel, String json, int timeout) {
		String name = jsonName(cmd);
		if (name == null) {
			return fail(ERR_NOT_SUPPORT);
		}
		return SetDevConfigJson(loginId, name, channel, json, timeout);
	}

	/**
	 * Writes a channel title onto the video (the font file is the app's; without it the device
	 * uses its own). The title becomes the channel's name. channel -1 is channel 0.
	 */
	public boolean setWndChannelName(long loginId, int channel, String fontPath, String fontName, String title, int timeout) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return false;
		}
		int ch = channel < 0 ? 0 : channel;
		if (title == null || title.length() == 0 || ch >= dev.channels) {
			fail(ERR_PARAM);
			return false;
		}
		Object names = readStruct(dev, MyConfig.SdkConfigType.E_SDK_CONFIG_CHANNEL_NAME, -1);
		Object titles = names == null ? null : SimStruct.get(names, "channelTitle");
		if (titles instanceof byte[][] && ch < ((byte[][]) titles).length) {
			try {
				G.SetValue(((byte[][]) titles)[ch], title.getBytes("GBK"));
			} catch (java.io.UnsupportedEncodingException e) {
				G.SetValue(((byte[][]) titles)[ch], title);
			}
			return writeStruct(dev, MyConfig.SdkConfigType.E_SDK_CONFIG_CHANNEL_NAME, -1, names);
		}
		fail(ERR_NOT_SUPPORT);
		return false;
	}

	// ------------------------------------------------------------------ live video, PTZ, talk

	/** Opens live video of chn.ChannelNo (stream chn.nStream) for a window; returns a handle or 0. */
	public long onRealPlay(int window, long loginId, ChnInfo chn) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return 0;
		}
		if (chn == null || chn.ChannelNo < 0 || chn.ChannelNo >= dev.channels) {
			fail(ERR_PARAM);
			return 0;
		}
		Stream st = newStream(S_LIVE, loginId);
		st.channel = chn.ChannelNo;
		st.streamType = chn.nStream;
		st.window = window;
		return st.handle;
	}

	/** Starts delivering a stream's data to its window (the player then shows it). */
	public boolean setDataCallback(long handle) {
		Stream st = stream(handle);
		if (st == null || st.window < 0) {
			fail(ERR_NOT_LOGIN);
			return false;
		}
		synchronized (mStreams) {
			mWindows.put(st.window, handle);
		}
		return true;
	}

	public boolean onStopRealPlay(long handle) {
		if (!closeStream(handle)) {
			fail(ERR_NOT_LOGIN);
			return false;
		}
		return true;
	}

	/** Frames the player buffers. */
	public void SetVBufferCount(int count) {
		mVBufferCount = count;
	}

	/**
	 * Releases the local (file) decoder of a window. Local files are decoded by the player
	 * (com.xm.video.MyVideoView) itself; no device stream is bound to it, so device streams of
	 * the window stay. Returns 1 for a valid window, else ERR_PARAM.
	 */
	public int UnInitLocalH264(int window) {
		return window >= 0 ? 1 : fail(ERR_PARAM);
	}

	/**
	 * PTZ: direction command (MyConfig2.PTZ_ControlType) starts (bStop false) or stops moving.
	 * The device keeps which way it moves; a socket has no PTZ.
	 */
	public boolean PTZControl(long loginId, int channel, int command, boolean bStop, int speed, int p1, int p2) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return false;
		}
		if (dev.type != 0 || channel < 0 || channel >= dev.channels || command < 0 || command > 13) {
			fail(ERR_NOT_SUPPORT);
			return false;
		}
		synchronized (dev) {
			dev.jsons.put("PTZ.State", bStop ? -1 : command);
		}
		return true;
	}

	/** The PTZ command a device is moving by, or -1 (stopped or no login). */
	public int GetPTZState(long loginId) {
		SimDevice dev = device(loginId);
		if (dev == null) {
			return -1;
		}
		synchronized (dev) {
			Object v = dev.jsons.get("PTZ.State");
			return v instanceof Integer ? (Integer) v : -1;
		}
	}

	/**
	 * Opens talk (the phone's sound to the device); returns a handle or 0. The device answers
	 * after a round trip (talk.open.ms).
	 */
	public long StartVoiceComMR(long loginId, int type) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return 0;
		}
		sleep(SimSettings.getInt("talk.open.ms", 100));
		if (!dev.talk) {
			fail(ERR_NOT_SUPPORT);
			return 0;
		}
		return newStream(S_TALK, loginId).handle;
	}

	public boolean StopVoiceCom(long handle) {
		Stream st = stream(handle);
		if (st == null || st.kind != S_TALK) {
			fail(ERR_NOT_LOGIN);
			return false;
		}
		return closeStream(handle);
	}

	/** Device control; 5 ends the login's talk on the device side. */
	public boolean ControlDVR(long loginId, int type) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return false;
		}
		if (type != 5) {
			fail(ERR_NOT_SUPPORT);
			return false;
		}
		List<Long> talks = new ArrayList<Long>();
		synchronized (mStreams) {
			for (Stream st : mStreams.values()) {
				if (st.loginId == loginId && st.kind == S_TALK) {
					talks.add(st.handle);
				}
			}
		}
		for (long h : talks) {
			closeStream(h);
		}
		return true;
	}

	/**
	 * Snapshot into buf: a real JPEG of the channel's picture (a solid colour with the device
	 * name, channel and time). pLen[0] gets its length; false if buf is too small.
	 */
	public boolean H264DVRCatchPicInBuffer(long loginId, int channel, byte[] buf, int type, int[] pLen) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return false;
		}
		if (buf == null || channel < 0 || channel >= dev.channels) {
			fail(ERR_PARAM);
			return false;
		}
		Bitmap bmp = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(GetChannelColor(dev.sn, channel));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(24);
		canvas.drawText(dev.name + " CH" + (channel + 1), 16, 40, paint);
		canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date()), 16, 270, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		bmp.recycle();
		byte[] jpeg = out.toByteArray();
		if (jpeg.length == 0 || jpeg.length > buf.length) {
			fail(ERR_PARAM);
			return false;
		}
		System.arraycopy(jpeg, 0, buf, 0, jpeg.length);
		if (pLen != null && pLen.length > 0) {
			pLen[0] = jpeg.length;
		}
		return true;
	}

	/** Colour of a device channel's picture (from its serial and channel). */
	public static int GetChannelColor(String serial, int channel) {
		int h = ((serial == null ? 0 : serial.hashCode()) * 31 + channel) & 0x7fffffff;
		float[] hsv = { h % 360, 0.55f, 0.6f };
		return Color.HSVToColor(hsv);
	}

	// ------------------------------------------------------------------ recordings

	/**
	 * Finds the recordings of info.nChannelN0 of type info.nFileType (0 all) that overlap
	 * startTime..endTime, oldest first, into data (at most data.length); returns how many.
	 */
	public int FindFile(long loginId, FindInfo info, FileData[] data, int maxCount, int timeout) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return ERR_NOT_LOGIN;
		}
		if (info == null || data == null) {
			return fail(ERR_PARAM);
		}
		long from = info.startTime.toSeconds();
		long to = info.endTime.toSeconds();
		int count = 0;
		synchronized (dev.records) {
			for (SimDevice.Record r : dev.records) {
				if (count >= data.length || count >= maxCount) {
					break;
				}
				long b = r.begin.toSeconds();
				long e = b + r.seconds;
				if (r.channel != info.nChannelN0 || (info.nFileType != 0 && info.nFileType != r.type)
						|| e <= from || b >= to) {
					continue;
				}
				FileData fd = data[count] != null ? data[count] : (data[count] = new FileData());
				fd.ch = r.channel;
				fd.filetype = r.type;
				fd.size = (int) (SimDevice.recordBytes(r.seconds) / 1024);
				fd.sFileName = r.fileName();
				fd.stBeginTime = new H264_DVR_TIME(r.begin.year, r.begin.month, r.begin.day, r.begin.hour, r.begin.minute, r.begin.second);
				fd.stEndTime = r.end();
				count++;
			}
		}
		return count;
	}

	private SimDevice.Record findRecord(SimDevice dev, FileData fd) {
		if (fd == null) {
			return null;
		}
		synchronized (dev.records) {
			for (SimDevice.Record r : dev.records) {
				if (r.fileName().equals(fd.sFileName)) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Plays a recording back; its data goes to window 0 when bToWindow is 1. Data progress comes
	 * through OnRPlayBackCompletedListener. Returns a handle or 0.
	 */
	public long PlayBackByName(int channel, long loginId, FileData fd, int bToWindow) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return 0;
		}
		SimDevice.Record r = findRecord(dev, fd);
		if (r == null) {
			fail(ERR_FILE);
			return 0;
		}
		Stream st = newStream(S_PLAYBACK, loginId);
		st.channel = r.channel;
		st.record = r;
		st.resumedAt = System.currentTimeMillis();
		if (bToWindow != 0) {
			st.window = 0;
			synchronized (mStreams) {
				mWindows.put(0, st.handle);
			}
		}
		startTransfer(st, null);
		return st.handle;
	}

	/**
	 * Downloads a recording into the file path: the file gets the recording's length of data,
	 * sent over time with progress through OnRPlayBackCompletedListener, then a 0 size for the
	 * end. Returns a handle or 0.
	 */
	public long GetFileByName(int channel, long loginId, FileData fd, String path, int type) {
		SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return 0;
		}
		SimDevice.Record r = findRecord(dev, fd);
		if (r == null || path == null) {
			fail(ERR_FILE);
			return 0;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (IOException e) {
			fail(ERR_FILE);
			return 0;
		}
		Stream st = newStream(S_DOWNLOAD, loginId);
		st.channel = r.channel;
		st.record = r;
		startTransfer(st, out);
		return st.handle;
	}

	/** Sends a recording's data (to out for a download) paced by record.transferrate. */
	private void startTransfer(final Stream st, final OutputStream out) {
		final SimDevice.Record r = st.record;
		final long total = SimDevice.recordBytes(r.seconds);
		final long perTick = Math.max(1, SimDevice.recordBytes(SimSettings.getInt("record.transferrate", 60)) / 5);
		runLater(new Runnable() {
			@Override
			public void run() {
				long sent = 0;
				byte[] header = ("XMH264 " + r.fileName() + " " + r.seconds + "s\n").getBytes();
				try {
					while (sent < total && !st.closed) {
						if (st.paused) {
							sleep(100);
							continue;
						}
						int n = (int) Math.min(perTick, total - sent);
						if (out != null) {
							byte[] block = new byte[n];
							for (int i = 0; i < n; i++) {
								long pos = sent + i;
								block[i] = pos < header.length ? header[(int) pos] : (byte) ((pos * 31 + r.channel) & 0xff);
							}
							out.write(block);
						}
						sent += n;
						OnRPlayBackCompletedListener ls = mRPlayBackLs;
						if (ls != null && !st.closed) {
							ls.onRPlayBackCompleted(st.handle, total, sent, 0);
						}
						sleep(200);
					}
				} catch (IOException e) {
					fail(ERR_FILE);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
				OnRPlayBackCompletedListener ls = mRPlayBackLs;
				if (ls != null && !st.closed && sent >= total) {
					ls.onRPlayBackCompleted(st.handle, total, 0, 0);
				}
			}
		});
	}

	/** Playback/download control: 0 pause, 1 play (resume), 5 seek to value percent (playback). */
	public boolean PlayBackControl(long handle, int cmd, long value) {
		Stream st = stream(handle);
		if (st == null || (st.kind != S_PLAYBACK && st.kind != S_DOWNLOAD)) {
			fail(ERR_NOT_LOGIN);
			return false;
		}
		synchronized (st) {
			long now = System.currentTimeMillis();
			switch (cmd) {
			case 0:
				if (st.resumedAt > 0) {
					st.playedMs += now - st.resumedAt;
					st.resumedAt = 0;
				}
				st.paused = true;
				return true;
			case 1:
				if (st.resumedAt == 0) {
					st.resumedAt = now;
				}
				st.paused = false;
				return true;
			case 5:
				if (st.kind != S_PLAYBACK || value < 0 || value > 100) {
					fail(ERR_PARAM);
					return false;
				}
				st.playedMs = st.record.seconds * 10L * value;
				if (st.resumedAt > 0) {
					st.resumedAt = now;
				}
				return true;
			default:
				fail(ERR_NOT_SUPPORT);
				return false;
			}
		}
	}

	public boolean StopPlayBack(long handle) {
		Stream st = stream(handle);
		if (st == null || st.kind != S_PLAYBACK) {
			fail(ERR_NOT_LOGIN);
			return false;
		}
		return closeStream(handle);
	}

	public boolean StopGetFile(long handle) {
		Stream st = stream(handle);
		if (st == null || st.kind != S_DOWNLOAD) {
			fail(ERR_NOT_LOGIN);
			return false;
		}
		return closeStream(handle);
	}

	/**
	 * Converts a downloaded recording to a video file: an ISO media file ("ftyp" box, then an
	 * "mdat" box holding the recording's data). Returns 1, or -1 when the source cannot be read.
	 */
	public synchronized int H264ToAVI(String srcPath, String dstPath) {
		File src = new File(srcPath == null ? "" : srcPath);
		if (!src.isFile() || dstPath == null) {
			fail(ERR_FILE);
			return -1;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dstPath);
			byte[] ftyp = { 0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm' };
			out.write(ftyp);
			long len = src.length() + 8;
			out.write(new byte[] { (byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len, 'm', 'd', 'a', 't' });
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return 1;
		} catch (IOException e) {
			new File(dstPath).delete();
			fail(ERR_FILE);
			return -1;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	// ------------------------------------------------------------------ Wi-Fi config

	/**
	 * Quick (smart) Wi-Fi config: info is an SDK_SWifiInfo's bytes. After a while each device
	 * that listens for it takes the router settings (its Wi-Fi config) and answers through
	 * OnFunOnWifiConfigListener with its SDK_CONFIG_NET_COMMON_V2 bytes, until StopWifiConfig.
	 */
	public boolean StartWifiConfig(byte[] info) {
		if (info == null) {
			fail(ERR_PARAM);
			return false;
		}
		final SDK_SWifiInfo wifi = new SDK_SWifiInfo();
		G.BytesToObj(wifi, info);
		final String ssid = G.ToString(wifi.st_0_wifiSsid);
		if (ssid.length() == 0) {
			fail(ERR_PARAM);
			return false;
		}
		final int run = ++mWifiConfigRun;
		runLater(new Runnable() {
			@Override
			public void run() {
				sleep(SimSettings.getInt("smartconfig.ms", 1500));
				List<SimDevice> found = new ArrayList<SimDevice>();
				for (SimDevice d : mDevices) {
					if (d.smartConfig) {
						found.add(d);
					}
				}
				for (SimDevice d : found) {
					if (run != mWifiConfigRun) {
						return;
					}
					Object cfg = readStruct(d, MyConfig.SdkConfigType.E_SDK_CONFIG_NET_WIFI, -1);
					if (cfg != null) {
						SimStruct.set(cfg, "bEnable", true);
						SimStruct.set(cfg, "sSSID", ssid);
						SimStruct.set(cfg, "sKeys", G.ToString(wifi.st_1_wifiPassword));
						writeStruct(d, MyConfig.SdkConfigType.E_SDK_CONFIG_NET_WIFI, -1, cfg);
					}
					SDK_CONFIG_NET_COMMON_V2 net = new SDK_CONFIG_NET_COMMON_V2();
					try {
						G.SetValue(net.st_00_HostName, d.name.getBytes("GBK"));
					} catch (java.io.UnsupportedEncodingException e) {
						G.SetValue(net.st_00_HostName, d.name);
					}
					net.st_01_HostIP.setIp(d.ip);
					net.st_02_Submask.setIp(G.ToString(wifi.st_4_wifiSubmark));
					net.st_03_GateWay.setIp(G.ToString(wifi.st_3_wifiGateWay));
					net.st_05_TCPPort = d.port;
					G.SetValue(net.st_13_sMac, d.mac);
					G.SetValue(net.st_14_sSn, d.sn);
					net.st_15_DeviceType = d.type;
					OnFunOnWifiConfigListener ls = mWifiConfigLs;
					if (ls != null) {
						ls.onResult(found.size(), G.ObjToBytes(net));
					}
				}
			}
		});
		return true;
	}

	public void StopWifiConfig() {
		mWifiConfigRun++;
	}

	/** Ends configuring devices over their access point (and any quick config running). */
	public void StopConfigAPDev() {
		mWifiConfigRun++;
	}

	// ------------------------------------------------------------------ firmware upgrade

	/**
	 * Upgrades a device from a firmware file on the phone. Returns a handle > 0 (progress through
	 * OnUpgradeListener) or a negative error. A file for another model fails at the end (-2); a
	 * good one sets the device's version and build date, and the device restarts (its logins end).
	 */
	public long Upgrade(long loginId, String path, int type, int channel) {
		final SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return ERR_NOT_LOGIN;
		}
		File f = new File(path == null ? "" : path);
		if (!f.isFile()) {
			return fail(ERR_FILE);
		}
		byte[] data;
		try {
			data = readFile(f);
		} catch (IOException e) {
			return fail(ERR_FILE);
		}
		final Map<String, String> head = SimSettings.firmwareHeader(data);
		final Stream st = newStream(S_UPGRADE, loginId);
		final long login = loginId;
		final int size = data.length;
		runLater(new Runnable() {
			@Override
			public void run() {
				int step = Math.max(1, size / 10);
				for (int sent = step; sent < size + step && !st.closed; sent += step) {
					notifyUpgrade(login, st.handle, size, Math.min(sent, size));
					sleep(100);
				}
				finishUpgrade(dev, login, st, head, false);
			}
		});
		return st.handle;
	}

	/** Upgrades a device with a firmware of the cloud list (E_SDK_CFG_UPGRADE_VERSION_LIST). */
	public long UpgradeCloud(long loginId, SDK_CloudUpgradeInfo version, int type, int channel) {
		final SimDevice dev = loggedIn(loginId);
		if (dev == null) {
			return ERR_NOT_LOGIN;
		}
		byte[] data = null;
		if (version != null && version.name != null) {
			for (String[] fw : firmwareFor(dev.modelId())) {
				if (fw[2].equals(version.name)) {
					data = SimSettings.firmwareBytes(fw[2]);
				}
			}
		}
		if (data == null) {
			return fail(ERR_FILE);
		}
		final Map<String, String> head = SimSettings.firmwareHeader(data);
		final Stream st = newStream(S_UPGRADE, loginId);
		final long login = loginId;
		runLater(new Runnable() {
			@Override
			public void run() {
				for (int p = 10; p <= 100 && !st.closed; p += 10) {
					notifyUpgrade(login, st.handle, -2, p);
					sleep(100);
				}
				finishUpgrade(dev, login, st, head, true);
			}
		});
		return st.handle;
	}

	private void notifyUpgrade(long login, long handle, int total, int sent) {
		OnUpgradeListener ls = mUpgradeLs;
		if (ls != null) {
			ls.onUpgrade(login, handle, total, sent);
		}
	}

	private void finishUpgrade(SimDevice dev, long login, Stream st, Map<String, String> head, boolean cloud) {
		if (st.closed) {
			return;
		}
		boolean ok = head != null && dev.modelId().equals(head.get("devid")) && head.get("version") != null;
		if (ok) {
			for (int p = 20; p <= 100 && !st.closed; p += 20) {
				notifyUpgrade(login, st.handle, -1, p);
				sleep(100);
			}
			synchronized (dev) {
				dev.version = head.get("version");
				if (head.get("date") != null) {
					dev.build = head.get("date");
				}
			}
		}
		notifyUpgrade(login, st.handle, 0, ok ? -1 : -2);
		if (ok) {
			sleep(300);
			dev.bootMillis = System.currentTimeMillis();
			dropDevice(dev);
		}
	}

	/** Closes an upgrade handle (a running upgrade stops). */
	public boolean CloseUpgradeHandle(long handle) {
		synchronized (mStreams) {
			Stream st = mStreams.get(handle);
			if (st == null || st.kind != S_UPGRADE) {
				fail(ERR_NOT_LOGIN);
				return false;
			}
		}
		return closeStream(handle);
	}

	private static byte[] readFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// ------------------------------------------------------------------ upgrade file server

	/** Starts the upgrade-server client for a device serial; returns 1, or ERR_PARAM. */
	public int AuthDeviceInit(String sn) {
		if (sn == null || sn.length() == 0) {
			return fail(ERR_PARAM);
		}
		mAuthSn = sn;
		return 1;
	}

	/** Registers the client with the upgrade server; 0, or ERR_NOT_LOGIN before AuthDeviceInit. */
	public int AuthDeviceRegister() {
		if (mAuthSn == null) {
			return fail(ERR_NOT_LOGIN);
		}
		mbAuthRegistered = true;
		return 0;
	}

	public int AuthDeviceUnRegister() {
		boolean was = mbAuthRegistered;
		mbAuthRegistered = false;
		mbUFServerSet = false;
		mAuthSn = null;
		return was ? 0 : fail(ERR_NOT_LOGIN);
	}

	/** Writes the upgrade file server's address into ip; returns its length, or an error. */
	public int AuthDeviceGetUpdateServer(byte[] ip, int length) {
		if (!mbAuthRegistered) {
			return fail(ERR_NOT_LOGIN);
		}
		byte[] addr = SimSettings.get("upgrade.server", "").getBytes();
		if (ip == null || addr.length == 0 || addr.length > Math.min(length, ip.length)) {
			return fail(ERR_PARAM);
		}
		java.util.Arrays.fill(ip, (byte) 0);
		System.arraycopy(addr, 0, ip, 0, addr.length);
		return addr.length;
	}

	/** true when ip:port is the upgrade file server. */
	public boolean SetUpgradeFileServerAddr(String ip, int port) {
		mbUFServerSet = ip != null && ip.equals(SimSettings.get("upgrade.server", ""))
				&& port == SimSettings.getInt("upgrade.port", 9003);
		if (!mbUFServerSet) {
			fail(ERR_NOT_FOUND);
		}
		return mbUFServerSet;
	}

	/** The newest firmware the server holds for a model id, as SDK_CloudUpgradeVersion bytes. */
	public boolean GetUpgradeFileList(String devid, byte[] buf) {
		if (!mbUFServerSet) {
			fail(ERR_NOT_FOUND);
			return false;
		}
		List<String[]> fws = firmwareFor(devid);
		if (fws.isEmpty() || buf == null) {
			fail(ERR_FILE);
			return false;
		}
		com.xm.javaclass.SDK_CloudUpgradeVersion v = new com.xm.javaclass.SDK_CloudUpgradeVersion();
		byte[] data = SimSettings.firmwareBytes(fws.get(0)[2]);
		G.SetValue(v.st_0_name, fws.get(0)[2]);
		G.SetValue(v.st_1_date, fws.get(0)[1]);
		v.st_2_length = data == null ? 0 : data.length;
		byte[] b = G.ObjToBytes(v);
		System.arraycopy(b, 0, buf, 0, Math.min(b.length, buf.length));
		return true;
	}

	/**
	 * Downloads a firmware file from the upgrade server to path, with progress (0..100) through
	 * OnDownUpgradeFileLisenter. Returns 0, or a negative error.
	 */
	public int StartDownloadUF(final String path, String devid, String date, String name, int length) {
		if (!mbUFServerSet) {
			return fail(ERR_NOT_FOUND);
		}
		byte[] found = null;
		for (String[] fw : firmwareFor(devid)) {
			if (fw[2].equals(name) && fw[1].equals(date)) {
				found = SimSettings.firmwareBytes(fw[2]);
			}
		}
		if (found == null || path == null) {
			return fail(ERR_FILE);
		}
		final byte[] data = found;
		runLater(new Runnable() {
			@Override
			public void run() {
				File f = new File(path);
				if (f.getParentFile() != null) {
					f.getParentFile().mkdirs();
				}
				OutputStream out = null;
				try {
					out = new FileOutputStream(f);
					int step = Math.max(1, data.length / 10);
					for (int off = 0; off < data.length; off += step) {
						int n = Math.min(step, data.length - off);
						out.write(data, off, n);
						OnDownUpgradeFileLisenter ls = mDownUFLs;
						if (ls != null) {
							ls.onDownLoad((int) ((off + n) * 100L / data.length));
						}
						sleep(100);
					}
				} catch (IOException e) {
					fail(ERR_FILE);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
		});
		return 0;
	}

	// ------------------------------------------------------------------ cloud account

	/** Connects to the account server; 1, or ERR_NOT_FOUND when no server is at ip:port. */
	public int GetInfoInit(String ip, int port, int timeout) {
		if (ip == null || !ip.equals(SimSettings.get("cloud.server", "")) || port != SimSettings.getInt("cloud.port", 0)) {
			mbCloudInit = false;
			return fail(ERR_NOT_FOUND);
		}
		mbCloudInit = true;
		return 1;
	}

	/**
	 * Logs in to the cloud account and fills infos with its devices; returns how many, or
	 * ERR_NOT_FOUND (no server), ERR_USER (unknown user), ERR_PASSWORD.
	 */
	public long GetDeviceByUserName(DevInfo[] infos, int count, String user, String pwd) {
		if (!mbCloudInit) {
			return fail(ERR_NOT_FOUND);
		}
		String[] acc;
		synchronized (mAccounts) {
			acc = user == null ? null : mAccounts.get(user);
		}
		if (acc == null) {
			return fail(ERR_USER);
		}
		if (!acc[0].equals(pwd)) {
			return fail(ERR_PASSWORD);
		}
		int n = 0;
		for (String sn : acc[1].split(",")) {
			SimDevice d = deviceBySn(sn);
			if (d == null || infos == null || n >= count || n >= infos.length) {
				continue;
			}
			DevInfo info = infos[n] != null ? infos[n] : (infos[n] = new DevInfo());
			try {
				info.DevName = d.name.getBytes("GBK");
				info.UserName = d.user.getBytes("GBK");
			} catch (java.io.UnsupportedEncodingException e) {
				info.DevName = d.name.getBytes();
				info.UserName = d.user.getBytes();
			}
			info.PassWord = d.password;
			info.Ip = d.sn;
			info.HostIp = d.ip;
			info.SerialNumber = d.sn;
			info.TCPPort = d.port;
			info.Socketstyle = 2;
			info.DeviceType = d.type;
			info.Mac = d.mac;
			n++;
		}
		return n;
	}

	/**
	 * Registers a cloud account. Returns the number of accounts (> 0), or ERR_PARAM (empty user or
	 * password), ERR_USER_EXISTS.
	 */
	public int RegisterUser(String user, String pwd) {
		if (user == null || user.trim().length() == 0 || pwd == null || pwd.length() == 0) {
			return fail(ERR_PARAM);
		}
		synchronized (mAccounts) {
			if (mAccounts.containsKey(user)) {
				return fail(ERR_USER_EXISTS);
			}
			mAccounts.put(user, new String[] { pwd, "" });
			return mAccounts.size();
		}
	}

	// ------------------------------------------------------------------ versions

	/** Version of the NAT (cloud connection) library. */
	public String GetNatVersion() {
		return SimSettings.get("sdk.natversion", "");
	}

	/** 1 when the SDK is the maker's own build. */
	public int GetXMUnique() {
		return SimSettings.getInt("sdk.xmunique", 0);
	}
}
