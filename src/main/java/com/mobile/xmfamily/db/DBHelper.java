/*
 * Keeps the app's local SQLite store in three tables: saved devices, one password per wireless
 * network, and per-device alarm logs. One helper per application context is shared through
 * getInstance. The data-access methods are synchronized on it, and the Modify methods reach it
 * through the synchronized modify. DevInfo's byte-array name and user name are stored as GBK text
 * and turned back into bytes on reading. Strings are written with null replaced by empty.
 */
package com.mobile.xmfamily.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.xmfamily.data.LogInfo;
import com.xm.DevInfo;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 本地数据库: 保存的设备(devinfo)、各无线网络的密码(wifiinfo)、设备的报警日志(loginfo)
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "xmfamily.db";
	private static final int DB_VERSION = 1;

	private static final String T_DEV = "devinfo";
	private static final String T_WIFI = "wifiinfo";
	private static final String T_LOG = "loginfo";

	private static final String C_SN = "sn";
	private static final String C_NAME = "devname";
	private static final String C_IP = "ip";
	private static final String C_HOSTIP = "hostip";
	private static final String C_PORT = "port";
	private static final String C_USER = "username";
	private static final String C_PWD = "password";
	private static final String C_MAC = "mac";
	private static final String C_SOCKET = "socketstyle";
	private static final String C_TYPE = "devtype";
	private static final String C_PUSH = "pushmsg";
	private static final String C_UPGRADE = "isupgrade";
	private static final String C_SSID = "ssid";
	private static final String C_WIFI_PWD = "password";
	private static final String C_WIFI_TYPE = "type";
	private static final String C_LOG_TYPE = "logtype";
	private static final String C_LOG_CHANNEL = "channel";
	private static final String C_LOG_DATE = "logdate";
	private static final String C_LOG_STATE = "logstate";

	private static final String CHARSET = "GBK";

	private static DBHelper mInstance;
	private Context mAppContext;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mAppContext = context;
	}

	public static synchronized DBHelper getInstance(Context context) {
		// Only the application context is kept and compared by identity, so different activities
		// of one app share a single helper.
		Context app = context.getApplicationContext();
		// 应用重新创建时(例如测试中)重新打开
		if (mInstance == null || mInstance.mAppContext != app) {
			mInstance = new DBHelper(app);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading only creates missing tables; tables that already exist keep their current
		// columns.
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		// Serial numbers have no unique constraint; AddDevInfo's existence check keeps one row per
		// serial. pushmsg and isupgrade default to 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + T_DEV + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ C_SN + " TEXT, " + C_NAME + " TEXT, " + C_IP + " TEXT, " + C_HOSTIP + " TEXT, "
				+ C_PORT + " INTEGER, " + C_USER + " TEXT, " + C_PWD + " TEXT, " + C_MAC + " TEXT, "
				+ C_SOCKET + " INTEGER, " + C_TYPE + " INTEGER, " + C_PUSH + " INTEGER DEFAULT 0, "
				+ C_UPGRADE + " INTEGER DEFAULT 0, " + C_SSID + " TEXT)");
		// The network name is the primary key, so AddWifiInfo's replace-on-conflict keeps one
		// password per network.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + T_WIFI + " (" + C_SSID + " TEXT PRIMARY KEY, "
				+ C_WIFI_PWD + " TEXT, " + C_WIFI_TYPE + " INTEGER)");
		// The autoincrement _id records insertion order, which getAllLogInfos sorts on for
		// newest-first paging.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + T_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ C_SN + " TEXT, " + C_LOG_TYPE + " INTEGER, " + C_LOG_CHANNEL + " INTEGER, "
				+ C_LOG_DATE + " TEXT, " + C_LOG_STATE + " INTEGER)");
	}

	/**
	 * 打开(必要时创建)数据库和表
	 */
	public synchronized void CreateDatabase() {
		// Opening a writable database runs onCreate on first use; calling createTables again is
		// harmless because each statement skips existing tables.
		createTables(getWritableDatabase());
	}

	/**
	 * Reads only up to the first zero byte: bytes {'a', 'b', 0, 'c'} give "ab". A null buffer
	 * gives an empty string. Without GBK, the whole array is decoded with the platform charset.
	 */
	private static String decode(byte[] data) {
		if (data == null) {
			return "";
		}
		try {
			// 去掉C字符串结尾的0
			int len = 0;
			while (len < data.length && data[len] != 0) {
				len++;
			}
			return new String(data, 0, len, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	/**
	 * The reverse of decode, without adding a terminating zero; null gives an empty array.
	 */
	private static byte[] encode(String str) {
		if (str == null) {
			return new byte[0];
		}
		try {
			return str.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			return str.getBytes();
		}
	}

	private static String nonNull(String str) {
		return str == null ? "" : str;
	}

	/** 无线网络名去掉系统加的引号 */
	private static String ssidKey(String ssid) {
		if (ssid == null) {
			return "";
		}
		// Strips one pair of surrounding quotes: "\"Home\"" becomes "Home", while a lone quote
		// character or an unquoted name comes back unchanged.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * Nulls become empty strings and byte fields are decoded. isupgrade is never set here, so an
	 * insert takes the default 0 and an update leaves the stored flag alone.
	 */
	private ContentValues devValues(DevInfo info) {
		ContentValues values = new ContentValues();
		values.put(C_SN, nonNull(info.SerialNumber));
		values.put(C_NAME, decode(info.DevName));
		values.put(C_IP, nonNull(info.Ip));
		values.put(C_HOSTIP, nonNull(info.HostIp));
		values.put(C_PORT, info.TCPPort);
		values.put(C_USER, decode(info.UserName));
		values.put(C_PWD, nonNull(info.PassWord));
		values.put(C_MAC, nonNull(info.Mac));
		values.put(C_SOCKET, info.Socketstyle);
		values.put(C_TYPE, info.DeviceType);
		values.put(C_PUSH, info.bPushMsg);
		values.put(C_SSID, nonNull(info.wifi_ssid));
		return values;
	}

	/**
	 * 保存设备; 序列号已保存过的设备更新原来的记录
	 */
	public synchronized boolean AddDevInfo(DevInfo info) {
		if (info == null) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = devValues(info);
		// The update path needs a non-empty serial that is already stored; anything else,
		// including every device without a serial, inserts a new row.
		if (info.SerialNumber != null && info.SerialNumber.length() > 0 && isDevInfoSNExist(info.SerialNumber)) {
			// 保留原有的推送和升级标志
			values.remove(C_PUSH);
			return db.update(T_DEV, values, C_SN + "=?", new String[] { info.SerialNumber }) > 0;
		}
		return db.insert(T_DEV, null, values) != -1;
	}

	/**
	 * 所有保存的设备,按保存的先后
	 */
	public synchronized ArrayList<DevInfo> getDevInfo() {
		ArrayList<DevInfo> list = new ArrayList<DevInfo>();
		// Sorting on _id keeps save order; an update rewrites a row in place, so a re-added device
		// keeps its original position.
		Cursor c = getReadableDatabase().query(T_DEV, null, null, null, null, null, "_id ASC");
		try {
			while (c.moveToNext()) {
				DevInfo info = new DevInfo();
				info.SerialNumber = nonNull(c.getString(c.getColumnIndex(C_SN)));
				info.DevName = encode(c.getString(c.getColumnIndex(C_NAME)));
				info.Ip = nonNull(c.getString(c.getColumnIndex(C_IP)));
				info.HostIp = nonNull(c.getString(c.getColumnIndex(C_HOSTIP)));
				info.TCPPort = c.getInt(c.getColumnIndex(C_PORT));
				info.UserName = encode(c.getString(c.getColumnIndex(C_USER)));
				info.PassWord = nonNull(c.getString(c.getColumnIndex(C_PWD)));
				info.Mac = nonNull(c.getString(c.getColumnIndex(C_MAC)));
				info.Socketstyle = c.getInt(c.getColumnIndex(C_SOCKET));
				info.DeviceType = c.getInt(c.getColumnIndex(C_TYPE));
				info.bPushMsg = c.getInt(c.getColumnIndex(C_PUSH));
				info.wifi_ssid = nonNull(c.getString(c.getColumnIndex(C_SSID)));
				list.add(info);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized boolean isDevInfoSNExist(String sn) {
		if (sn == null) {
			return false;
		}
		Cursor c = getReadableDatabase().query(T_DEV, new String[] { "_id" }, C_SN + "=?",
				new String[] { sn }, null, null, null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * 删除设备: 有序列号时按序列号,否则按地址
	 */
	public synchronized boolean DeleteDevInfo(DevInfo info) {
		if (info == null) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase();
		// A serial delete removes every row with that serial. The address delete touches only rows
		// without a serial, so a serial device at the same address survives. An info with neither
		// gives false.
		if (info.SerialNumber != null && info.SerialNumber.length() > 0) {
			return db.delete(T_DEV, C_SN + "=?", new String[] { info.SerialNumber }) > 0;
		}
		if (info.Ip != null && info.Ip.length() > 0) {
			return db.delete(T_DEV, C_IP + "=? AND (" + C_SN + " IS NULL OR " + C_SN + "='')",
					new String[] { info.Ip }) > 0;
		}
		return false;
	}

	/**
	 * Shared by all Modify methods; false for a null serial or when no stored row has it, such as
	 * a device never saved.
	 */
	private synchronized boolean modify(String sn, ContentValues values) {
		if (sn == null) {
			return false;
		}
		return getWritableDatabase().update(T_DEV, values, C_SN + "=?", new String[] { sn }) > 0;
	}

	public boolean ModifyDevName(String sn, String name) {
		ContentValues values = new ContentValues();
		values.put(C_NAME, nonNull(name));
		return modify(sn, values);
	}

	/**
	 * 修改设备的地址(登录地址和设备地址)
	 */
	public boolean ModifyIP(String sn, String ip) {
		ContentValues values = new ContentValues();
		values.put(C_IP, nonNull(ip));
		values.put(C_HOSTIP, nonNull(ip));
		return modify(sn, values);
	}

	public boolean ModifySocketstyle(String sn, int socketstyle) {
		ContentValues values = new ContentValues();
		values.put(C_SOCKET, socketstyle);
		return modify(sn, values);
	}

	/**
	 * 修改添加设备时所在的无线网络
	 */
	public boolean ModifyAddIPSSID(String sn, String ssid) {
		ContentValues values = new ContentValues();
		values.put(C_SSID, nonNull(ssid));
		return modify(sn, values);
	}

	public boolean ModifyPassword(String sn, String password) {
		ContentValues values = new ContentValues();
		values.put(C_PWD, nonNull(password));
		return modify(sn, values);
	}

	/**
	 * 推送状态: 0 关, 1 开
	 */
	public boolean ModifyPushMsg(String sn, int pushmsg) {
		ContentValues values = new ContentValues();
		values.put(C_PUSH, pushmsg);
		return modify(sn, values);
	}

	/**
	 * 是否有已下载待升级的固件
	 */
	public boolean ModifyisUpgrade(String sn, boolean bUpgrade) {
		ContentValues values = new ContentValues();
		values.put(C_UPGRADE, bUpgrade ? 1 : 0);
		return modify(sn, values);
	}

	/**
	 * 保存无线网络的密码(网络名不含引号)
	 */
	public synchronized boolean AddWifiInfo(String ssid, String password, int type) {
		ContentValues values = new ContentValues();
		// Normalizing the key makes "\"Home\"" and "Home" share one row.
		values.put(C_SSID, ssidKey(ssid));
		values.put(C_WIFI_PWD, nonNull(password));
		values.put(C_WIFI_TYPE, type);
		return getWritableDatabase().insertWithOnConflict(T_WIFI, null, values,
				SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	/**
	 * 保存的无线网络密码,没有时为""
	 */
	public synchronized String GetWifiPassWord(String ssid) {
		Cursor c = getReadableDatabase().query(T_WIFI, new String[] { C_WIFI_PWD }, C_SSID + "=?",
				new String[] { ssidKey(ssid) }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return nonNull(c.getString(0));
			}
			return "";
		} finally {
			c.close();
		}
	}

	/**
	 * 保存设备(序列号sn)的一条报警日志
	 */
	public synchronized boolean setLogInfo(LogInfo info, String sn) {
		if (info == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		// A null serial is stored as an empty string, which getAllLogInfos also maps null to, so
		// such logs stay readable with a null serial.
		values.put(C_SN, nonNull(sn));
		values.put(C_LOG_TYPE, info.getLogType());
		values.put(C_LOG_CHANNEL, info.getChannelId());
		values.put(C_LOG_DATE, nonNull(info.getLogDate()));
		values.put(C_LOG_STATE, info.getLogState());
		return getWritableDatabase().insert(T_LOG, null, values) != -1;
	}

	/**
	 * 设备(序列号sn)的报警日志,最新的在前,从第 start 条开始
	 */
	public synchronized ArrayList<SoftReference<LogInfo>> getAllLogInfos(String sn, int start) {
		ArrayList<SoftReference<LogInfo>> list = new ArrayList<SoftReference<LogInfo>>();
		// The limit "start,-1" is SQLite's offset,count form, with -1 meaning no count limit. So
		// start 20 skips the 20 newest entries and returns the rest, and a negative start is
		// clamped to 0.
		Cursor c = getReadableDatabase().query(T_LOG, null, C_SN + "=?", new String[] { nonNull(sn) },
				null, null, "_id DESC", Math.max(start, 0) + ",-1");
		try {
			while (c.moveToNext()) {
				LogInfo info = new LogInfo();
				info.setLogType(c.getInt(c.getColumnIndex(C_LOG_TYPE)));
				info.setChannelId(c.getInt(c.getColumnIndex(C_LOG_CHANNEL)));
				info.setLogDate(c.getString(c.getColumnIndex(C_LOG_DATE)));
				info.setLogState(c.getInt(c.getColumnIndex(C_LOG_STATE)));
				// Entries are held only by soft references, so the collector may clear any of them
				// under memory pressure and callers must check get() for null.
				list.add(new SoftReference<LogInfo>(info));
			}
		} finally {
			c.close();
		}
		return list;
	}
}
