/*
 * Robolectric tests of the rules beneath the screens, each calling the code directly. They cover
 * the AP device profile and login type in MyConfig2, the checks, JSON conversion and newest-file
 * search in MyUtils, and error and push-event texts. They also cover DBHelper's device, Wi-Fi and
 * log tables, and the broadcasts ConnectService sends. The database tests call CreateDatabase
 * before writing. The service tests register a receiver for both ConnectService actions before the
 * service starts, collect every intent into got, and await takes a matching intent out of it while
 * running the main looper.
 */
package com.mobile.xmfamily;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mobile.xmfamily.config.MyConfig2;
import com.mobile.xmfamily.connect.ConnectService;
import com.mobile.xmfamily.data.LogInfo;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.utils.Define;
import com.mobile.xmfamily.utils.ErrorParseUtils;
import com.mobile.xmfamily.utils.MyUtils;
import com.xm.DevInfo;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_AutoSwitchAll;
import com.xm.javaclass.SDK_AutoSwitchParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Rules, branches and error paths beneath the screens: config tables, utils, database, connect service. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private static final String SN1 = "3a7f19c2e5b04d86"; // simulated camera (devices.properties)

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The port is fixed at 34567 and DeviceType keeps its default. The name is stored as GBK
	 * bytes, so Chinese names survive the database round trip checked below.
	 */
	private static DevInfo dev(String sn, String ip, String name, String pwd) throws Exception {
		DevInfo d = new DevInfo();
		d.SerialNumber = sn;
		d.Ip = ip;
		d.HostIp = ip;
		d.TCPPort = 34567;
		d.DevName = name.getBytes("GBK");
		d.UserName = "admin".getBytes("GBK");
		d.PassWord = pwd;
		return d;
	}

	// ---------------------------------------------------------------- config

	@Test
	public void apProfileFollowsSsidTypeAndLoginTypeKeepsOnlySocket() {
		// A socket SSID given with quotes still gets the socket profile: a fixed address, port
		// 9001 and type 1. A monitor SSID gets AP_IP, port 34567 and type 0. getDevLoginType keeps
		// 1 and turns 5 into 0.
		DevInfo d = MyConfig2.getAP_DDEVINFO("\"socket_5c21\"");
		assertEquals("172.16.10.1:9001/1", d.Ip + ":" + d.TCPPort + "/" + d.DeviceType);
		d = MyConfig2.getAP_DDEVINFO("monitor_3a7f");
		assertEquals(MyConfig2.AP_IP + ":34567/0", d.Ip + ":" + d.TCPPort + "/" + d.DeviceType);
		assertEquals(1, MyConfig2.getDevLoginType(1));
		assertEquals(0, MyConfig2.getDevLoginType(5));
	}

	// ---------------------------------------------------------------- utils

	@Test
	public void serialIpNumberAndDateChecks() {
		// isSn takes the 16-character serial and rejects one that is 15 characters long or
		// contains '-'. isIP rejects an octet of 256 and a three-part address. isNumber accepts
		// leading zeros but rejects letters and the empty string. isDate is strict: it accepts a
		// leap day only in a leap year and rejects trailing characters.
		assertTrue(MyUtils.isSn(SN1));
		assertFalse(MyUtils.isSn("3a7f19c2e5b04d8"));
		assertFalse(MyUtils.isSn("3a7f19c2-5b04d86"));
		assertTrue(MyUtils.isIP("127.0.0.2"));
		assertFalse(MyUtils.isIP("256.0.0.2"));
		assertFalse(MyUtils.isIP("127.0.0"));
		assertTrue(MyUtils.isNumber("012"));
		assertFalse(MyUtils.isNumber("1a"));
		assertFalse(MyUtils.isNumber(""));
		assertTrue(MyUtils.isDate("2016-02-29", "yyyy-MM-dd"));
		assertFalse(MyUtils.isDate("2015-02-29", "yyyy-MM-dd"));
		assertFalse(MyUtils.isDate("2015-02-28x", "yyyy-MM-dd"));
	}

	@Test
	public void socketTaskJsonRoundTrips() {
		// Round trip through JSON named PowerSocket.AutoLight. The first slot and the last slot,
		// indexed MAX_TASKS - 1, get set values, and both come back unchanged, while slot 1, never
		// touched, stays disabled.
		SDK_AutoSwitchAll all = new SDK_AutoSwitchAll();
		SDK_AutoSwitchParam last = all.st_0_AutoSwitchParam[SDK_AutoSwitchAll.MAX_TASKS - 1];
		SDK_AutoSwitchParam first = all.st_0_AutoSwitchParam[0];
		first.st_4_bEnable = true;
		first.st_0_nStartTime = 830;
		first.st_1_nStopTime = 1800;
		first.st_2_nStartDay = 31;
		first.st_3_nStopDay = 96;
		last.st_0_nStartTime = 2359;
		SDK_AutoSwitchAll back = MyUtils.JsonToAutoLight(MyUtils.AutoSwitchToJson(all, "PowerSocket.AutoLight"));
		SDK_AutoSwitchParam f = back.st_0_AutoSwitchParam[0];
		assertEquals("true 830 1800 31 96", f.st_4_bEnable + " " + f.st_0_nStartTime + " "
				+ f.st_1_nStopTime + " " + f.st_2_nStartDay + " " + f.st_3_nStopDay);
		assertEquals(2359, back.st_0_AutoSwitchParam[SDK_AutoSwitchAll.MAX_TASKS - 1].st_0_nStartTime);
		assertFalse(back.st_0_AutoSwitchParam[1].st_4_bEnable);
		// what a device answers when it holds no tasks, and a garbled answer: no tasks
		assertEquals(0, MyUtils.JsonToAutoLight("{\"Name\":\"PowerSocket.AutoLight\",\"PowerSocket.AutoLight\":{},"
				+ "\"Ret\":100}").st_0_AutoSwitchParam[0].st_0_nStartTime);
		// Both this cut-off string and the empty-object reply above parse without throwing,
		// leaving the tasks zero and disabled.
		assertFalse(MyUtils.JsonToAutoLight("{\"Name\":").st_0_AutoSwitchParam[0].st_4_bEnable);
	}

	@Test
	public void newestFileOrFolderByModifiedTime() throws Exception {
		// The folder names and the file names run opposite to their modified times, so a sort by
		// name would pick the other entry; the answer has to come from lastModified. true searches
		// folders and false searches files. A folder with no files and a missing folder both give
		// null.
		File dir = new File(app.getCacheDir(), "newest");
		File old = new File(dir, "2015-06-01"), young = new File(dir, "2015-05-01");
		assertTrue(old.mkdirs() && young.mkdirs());
		File f1 = new File(dir, "b.bin"), f2 = new File(dir, "a.bin");
		assertTrue(f1.createNewFile() && f2.createNewFile());
		long t = 1_600_000_000_000L;
		old.setLastModified(t);
		young.setLastModified(t + 60_000);
		f1.setLastModified(t + 120_000);
		f2.setLastModified(t + 180_000);
		assertEquals("2015-05-01", MyUtils.getFileNewest(dir, true));
		assertEquals("a.bin", MyUtils.getFileNewest(dir, false));
		assertNull(MyUtils.getFileNewest(old, false));
		assertNull(MyUtils.getFileNewest(new File(dir, "none"), true));
	}

	@Test
	public void errorCodesToMessagesAndUnknownCode() {
		// Known codes map to English texts, and -201106 gives the same text as ERR_PASSWORD. A
		// code with no entry becomes Unknown error followed by the code in brackets.
		assertEquals("Wrong password", ErrorParseUtils.getError(app, NetSdk.ERR_PASSWORD));
		assertEquals("Account already exists", ErrorParseUtils.getError(app, NetSdk.ERR_USER_EXISTS));
		assertEquals("Wrong password", ErrorParseUtils.getError(app, -201106));
		assertEquals("Unknown error(-12345)", ErrorParseUtils.getError(app, -12345));
	}

	@Test
	public void pushEventAndStatusNamesToStrings() {
		// A padded lower-case name still maps to video_motion. A name with no entry and null both
		// give 0.
		assertEquals(R.string.video_motion, Define.getPushEventStrId(" videomotion "));
		assertEquals(R.string.low_space, Define.getPushEventStrId("StorageLowSpace"));
		assertEquals(R.string.storage_error, Define.getPushEventStrId("StorageFailure"));
		assertEquals(R.string.storage_read_error, Define.getPushEventStrId("StorageReadError"));
		assertEquals(R.string.stop, Define.getPushEventStrId("Stop"));
		assertEquals(0, Define.getPushEventStrId("Doorbell"));
		assertEquals(0, Define.getPushEventStrId(null));
	}

	// ---------------------------------------------------------------- database

	@Test
	public void savedDeviceReAddedBySerialUpdatesItsRowAndOneWithoutSerialIsDeletedByAddress() throws Exception {
		// Adding the same serial again rewrites address, password and name in place: the count
		// stays 2, the push flag set by ModifyPushMsg survives, and the serial row is read first.
		// Deleting with an empty serial goes by address. The serial row's new address deletes
		// nothing, while the serial-less row's address removes that row.
		DBHelper db = DBHelper.getInstance(app);
		db.CreateDatabase();
		db.AddDevInfo(dev(SN1, "127.0.0.2", "客厅", ""));
		db.AddDevInfo(dev("", "127.0.0.9", "lan", ""));
		db.ModifyPushMsg(SN1, 1);
		assertTrue(db.AddDevInfo(dev(SN1, "127.0.0.7", "卧室", "pw")));
		List<DevInfo> list = db.getDevInfo();
		assertEquals(2, list.size());
		DevInfo d = list.get(0);
		assertEquals("127.0.0.7 pw 1 卧室", d.Ip + " " + d.PassWord + " " + d.bPushMsg + " " + new String(d.DevName, "GBK"));
		assertFalse(db.DeleteDevInfo(dev("", "127.0.0.7", "", "")));
		assertTrue(db.DeleteDevInfo(dev("", "127.0.0.9", "", "")));
		assertEquals(SN1, db.getDevInfo().get(0).SerialNumber);
		assertEquals(1, db.getDevInfo().size());
	}

	@Test
	public void wifiPasswordBySsidWithOrWithoutQuotes() {
		// Quotes around the SSID make no difference on add or on lookup. A second add for the same
		// SSID replaces the password, and an unknown SSID gives an empty string.
		DBHelper db = DBHelper.getInstance(app);
		db.CreateDatabase();
		db.AddWifiInfo("\"home\"", "p1", 0);
		assertEquals("p1", db.GetWifiPassWord("home"));
		db.AddWifiInfo("home", "p2", 0);
		assertEquals("p2", db.GetWifiPassWord("\"home\""));
		assertEquals("", db.GetWifiPassWord("office"));
	}

	@Test
	public void alarmLogsOnlyOfTheirSerialNewestFirst() {
		// Three logs are stored in date order, the second under another serial. The query for SN1
		// returns only the third and the first, newest first.
		DBHelper db = DBHelper.getInstance(app);
		db.CreateDatabase();
		for (int i = 1; i <= 3; i++) {
			LogInfo l = new LogInfo();
			l.setLogDate("2015-06-0" + i);
			db.setLogInfo(l, i == 2 ? "5c21e8a0b7d34f19" : SN1);
		}
		StringBuilder dates = new StringBuilder();
		for (SoftReference<LogInfo> l : db.getAllLogInfos(SN1, 0)) {
			dates.append(l.get().getLogDate()).append(' ');
		}
		assertEquals("2015-06-03 2015-06-01 ", dates.toString());
	}

	// ---------------------------------------------------------------- connect service

	private final List<Intent> got = new ArrayList<Intent>();

	/**
	 * The receiver is registered before the service is set up, so broadcasts sent during its
	 * onCreate and onStartCommand are collected too. Every received intent goes into got.
	 */
	private ConnectService service() {
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent it) {
				got.add(it);
			}
		};
		IntentFilter f = new IntentFilter(ConnectService.ACTION_CONNECT_MSG);
		f.addAction(ConnectService.ACTION_DEEP_CONFIG_MSG);
		app.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
		return Robolectric.setupService(ConnectService.class);
	}

	/**
	 * Runs the main looper until got holds an intent with this action and what extra, then removes
	 * that intent so a later await cannot match it again. Intents without a what extra read as -1,
	 * so what = -1 matches them.
	 */
	private Intent await(final String action, final int what) throws Exception {
		final Intent[] hit = new Intent[1];
		Screens.until(() -> {
			for (Intent it : got) {
				if (action.equals(it.getAction()) && it.getIntExtra("what", -1) == what) {
					hit[0] = it;
					return true;
				}
			}
			return false;
		}, 5000);
		got.remove(hit[0]);
		return hit[0];
	}

	@Test
	public void loginAskedWhileStoppedRunsOnStart() throws Exception {
		// A login asked for while the service is stopped is held: after 300 ms and an idle nothing
		// has been broadcast. StartConnect then runs it, ending in MSG_LOGIN_OK with a positive
		// loginid.
		ConnectService cs = service();
		cs.StopConnect();
		cs.onConnectDev(dev(SN1, "127.0.0.2", "cam", ""), 1);
		Thread.sleep(300);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(got.isEmpty());
		cs.StartConnect();
		assertTrue(await(ConnectService.ACTION_CONNECT_MSG, ConnectService.MSG_LOGIN_OK).getLongExtra("loginid", 0) > 0);
	}

	@Test
	public void quickAddLoginOnDeviceApGoesOnlyToConfigAndEndsWithTheMode() throws Exception {
		// In quick-add mode, a login to the socket's AP profile sends only a deep-config intent,
		// carrying the socket serial and a live loginId. No MSG_LOGIN_OK arrives and no sn is
		// stored in my_pref. Leaving the mode logs that session out within 5 seconds.
		ConnectService cs = service();
		cs.setQAddDev(true);
		cs.onConnectDev(MyConfig2.getAP_DDEVINFO("socket_5c21"), 2);
		Intent it = await(ConnectService.ACTION_DEEP_CONFIG_MSG, -1);
		assertEquals("5c21e8a0b7d34f19", it.getStringExtra("sn"));
		long id = it.getLongExtra("loginId", 0);
		assertTrue(NetSdk.getInstance().IsLoginValid(id));
		for (Intent g : got) {
			assertNotEquals(ConnectService.MSG_LOGIN_OK, g.getIntExtra("what", -1));
		}
		assertNull(app.getSharedPreferences("my_pref", 0).getString("sn", null));
		cs.setQAddDev(false);
		Screens.until(() -> !NetSdk.getInstance().IsLoginValid(id), 5000);
	}
}
