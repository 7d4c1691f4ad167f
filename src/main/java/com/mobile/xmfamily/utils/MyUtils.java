/*
 * Gathers unrelated static helpers: input checks (serial number, IPv4, digits, dates), queries
 * about the app and its activities, parsing of recording file names, file and bitmap helpers, a
 * thread-pool shutdown, and JSON conversion of power-socket timer tasks. The activity helpers
 * depend on XMFamilyApplication tracking the top activity. JsonToAutoLight and AutoSwitchToJson
 * use the same JSON layout, so output of one can be read by the other.
 */
package com.mobile.xmfamily.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.XMFamilyApplication;
import com.xm.javaclass.SDK_AutoSwitchAll;
import com.xm.javaclass.SDK_AutoSwitchParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * 公用工具函数
 */
public class MyUtils {
	private static final String MYLOG = "MyUtils";
	/** 序列号: 16位字母或数字 */
	private static final Pattern SN_PATTERN = Pattern.compile("^[0-9A-Za-z]{16}$");
	private static final Pattern IP_PATTERN = Pattern.compile(
			"^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
	/**
	 * The pattern needs at least one digit, so "" is rejected. Signs and decimal points are
	 * rejected too.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+$");

	/** 插座定时任务 JSON 中每个任务的字段名 */
	private static final String TASK_ENABLE = "Enable";
	/**
	 * These keys are shared by the parser and the writer, so renaming one changes both directions.
	 */
	private static final String TASK_START_TIME = "StartTime";
	private static final String TASK_STOP_TIME = "StopTime";
	private static final String TASK_START_DAY = "StartDay";
	private static final String TASK_STOP_DAY = "StopDay";

	/**
	 * 是否为设备序列号(16位字母或数字)
	 */
	public static boolean isSn(String sn) {
		// The match must span the whole string, so a 17-character serial fails.
		return sn != null && SN_PATTERN.matcher(sn).matches();
	}

	/**
	 * 是否为IPv4地址
	 */
	public static boolean isIP(String ip) {
		return ip != null && IP_PATTERN.matcher(ip).matches();
	}

	/**
	 * 是否全部为数字
	 */
	public static boolean isNumber(String str) {
		return str != null && NUMBER_PATTERN.matcher(str).matches();
	}

	/**
	 * 字符串是否为给定格式的有效日期,例如 isDate("2015-02-30", "yyyy-MM-dd") 为false
	 */
	public static boolean isDate(String str, String format) {
		if (str == null || format == null) {
			return false;
		}
		// Locale.US keeps the parse independent of the device locale, for example for month names.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		// Non-lenient parsing rejects out-of-range fields instead of rolling them over, so
		// "2015-02-30" does not become March 2.
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(str, pos);
		// parse(String, ParsePosition) returns null instead of throwing. The index check also
		// rejects trailing text: for "2015-02-01x" parsing stops at index 10, while the length is
		// 11.
		return date != null && pos.getIndex() == str.length();
	}

	/**
	 * context所在的界面是否在最前面; 不是界面的context时,本应用有界面在最前面即为true
	 */
	public static boolean isTopActivity(Context context) {
		if (context == null) {
			return false;
		}
		Activity top = null;
		Context app = context.getApplicationContext();
		// The top activity is known only through XMFamilyApplication. Any other application class
		// leaves top null, and the result is false.
		if (app instanceof XMFamilyApplication) {
			top = ((XMFamilyApplication) app).getTopActivity();
		}
		if (top == null) {
			return false;
		}
		Activity activity = findActivity(context);
		if (activity == null) {
			// A context that is not an Activity, such as a service or the application, counts as
			// foreground whenever any app activity is on top.
			return true;
		}
		// The objects are compared by identity, so another instance of the same Activity class
		// does not match.
		return activity == top;
	}

	/**
	 * Unwraps ContextWrapper layers, such as themed wrappers, until an Activity is found. It
	 * returns null when the chain ends at a non-wrapper or a null base.
	 */
	private static Activity findActivity(Context context) {
		Context ctx = context;
		while (ctx != null) {
			if (ctx instanceof Activity) {
				return (Activity) ctx;
			}
			if (ctx instanceof ContextWrapper) {
				Context base = ((ContextWrapper) ctx).getBaseContext();
				// This stops a wrapper whose base is itself from looping forever.
				if (base == ctx) {
					break;
				}
				ctx = base;
			} else {
				break;
			}
		}
		return null;
	}

	/**
	 * 服务是否正在运行
	 */
	public static boolean isServiceRunning(Context context, String packageName, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		// Integer.MAX_VALUE asks for every running service, so none are cut off by the limit.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		if (list == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : list) {
			// The class name must match exactly. A null packageName accepts the class from any
			// package.
			if (info.service != null && info.service.getClassName().equals(className)
					&& (packageName == null || packageName.equals(info.service.getPackageName()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 本应用的UID(用于流量统计)
	 */
	public static int getAppUID(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the uid is read from the context's own ApplicationInfo.
			return context.getApplicationInfo().uid;
		}
	}

	/**
	 * 本应用当前最前面(或退到后台前最后)的界面的类名,没有界面时返回""
	 */
	public static String getBackClassName(Context context) {
		// "" is also returned when the application is not XMFamilyApplication.
		Context app = context.getApplicationContext();
		if (app instanceof XMFamilyApplication) {
			Activity top = ((XMFamilyApplication) app).getTopActivity();
			if (top != null) {
				return top.getClass().getName();
			}
		}
		return "";
	}

	/**
	 * 应用的版本名
	 */
	public static String getVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A missing versionName gives "" instead of null, so callers can use the result
			// directly.
			return info.versionName != null ? info.versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 由设备录像文件名得到录像类型。文件名中的 [A] 报警、[M] 动检、[R] 普通、[H] 手动;
	 * typeid 为 MyConfig2.videotype_id 中的位置(1报警 2动检 3普通 4手动,不认识的为0),
	 * typestr 为类型名
	 */
	public static Bundle getFileType(Context context, String fileName) {
		int typeid = 0;
		int strid = R.string.all;
		// Tags are checked in the order [A], [M], [R], [H], and the first one found wins. For
		// example, "ch01[M][A].h264" contains [A] and gives typeid 1. A name with no tag, or a
		// null name, keeps typeid 0 and the R.string.all label.
		if (fileName != null) {
			if (fileName.contains("[A]")) {
				typeid = 1;
				strid = R.string.record_alarm;
			} else if (fileName.contains("[M]")) {
				typeid = 2;
				strid = R.string.record_detect;
			} else if (fileName.contains("[R]")) {
				typeid = 3;
				strid = R.string.record_regular;
			} else if (fileName.contains("[H]")) {
				typeid = 4;
				strid = R.string.record_manual;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("typeid", typeid);
		bundle.putString("typestr", context.getString(strid));
		return bundle;
	}

	/**
	 * 目录下最新(最后修改)的子目录(bDir为true)或文件的名字,没有时为null
	 */
	public static String getFileNewest(File dir, boolean bDir) {
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		File newest = null;
		for (File f : files) {
			// Only directories are considered when bDir is true, and only non-directories
			// otherwise.
			if (f.isDirectory() != bDir) {
				continue;
			}
			// The latest modification time wins. On equal times the name that sorts later wins, so
			// "b" beats "a" and the result does not depend on listing order.
			if (newest == null || f.lastModified() > newest.lastModified()
					|| (f.lastModified() == newest.lastModified() && f.getName().compareTo(newest.getName()) > 0)) {
				newest = f;
			}
		}
		return newest != null ? newest.getName() : null;
	}

	/**
	 * 将图片以JPEG保存到目录中,文件名为当前时间
	 */
	public static boolean saveBitmap(Bitmap bitmap, String dirPath) {
		if (bitmap == null || dirPath == null) {
			return false;
		}
		File dir = new File(dirPath);
		// The target directory is created if needed, and the method gives up only if that fails.
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		// The file name is the current time down to milliseconds, followed by ".jpg".
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(dir, name + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Quality 100 is the maximum JPEG quality. The result is compress's own success flag,
			// and the stream is closed in finally whatever happens.
			boolean bret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			return bret;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 关闭线程池: 先停止接收新任务并等待,超时后中断正在执行的任务
	 */
	public static void shutdownAndAwaitTermination(ExecutorService pool) {
		if (pool == null) {
			return;
		}
		// shutdown lets queued and running tasks finish but rejects new ones, and shutdownNow then
		// interrupts the tasks still running. Together the two waits can block the caller for
		// about 10 seconds.
		pool.shutdown();
		try {
			if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
				pool.shutdownNow();
				if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
					OutputDebug.OutputDebugLogE(MYLOG, "Pool did not terminate");
				}
			}
		} catch (InterruptedException ie) {
			pool.shutdownNow();
			// The interrupt flag is set again so code further up the stack still sees that this
			// thread was interrupted.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 解析插座定时任务的JSON(PowerSocket.AutoSwitch / PowerSocket.AutoLight / PowerSocket.AutoUsb):
	 * {"Name":"PowerSocket.AutoSwitch","PowerSocket.AutoSwitch":[{"Enable":true,"StartTime":830,
	 * "StopTime":1800,"StartDay":31,"StopDay":31},...]}. 不能解析的内容得到空的任务表。
	 */
	public static SDK_AutoSwitchAll JsonToAutoLight(String json) {
		SDK_AutoSwitchAll all = new SDK_AutoSwitchAll();
		if (json == null) {
			return all;
		}
		try {
			JSONObject root = new JSONObject(json);
			// The array's key is read from the "Name" value, so one parser handles AutoSwitch,
			// AutoLight and AutoUsb. A missing or mismatched key leaves tasks null and returns the
			// table untouched.
			JSONArray tasks = root.optJSONArray(root.optString("Name"));
			if (tasks != null) {
				// Only as many entries as the fixed slot array holds are copied. With 10 JSON
				// tasks and 8 slots, tasks 8 and 9 are ignored.
				int count = Math.min(tasks.length(), all.st_0_AutoSwitchParam.length);
				for (int i = 0; i < count; i++) {
					JSONObject task = tasks.optJSONObject(i);
					if (task == null) {
						continue;
					}
					SDK_AutoSwitchParam param = all.st_0_AutoSwitchParam[i];
					// Enable may be a JSON boolean or a number. If it is not a boolean, the
					// fallback counts any nonzero int as enabled, so 1 gives true and 0 or a
					// missing key gives false.
					param.st_4_bEnable = task.optBoolean(TASK_ENABLE, task.optInt(TASK_ENABLE, 0) != 0);
					// A time or day field that is missing or not a number becomes 0.
					param.st_0_nStartTime = task.optInt(TASK_START_TIME, 0);
					param.st_1_nStopTime = task.optInt(TASK_STOP_TIME, 0);
					param.st_2_nStartDay = task.optInt(TASK_START_DAY, 0);
					param.st_3_nStopDay = task.optInt(TASK_STOP_DAY, 0);
				}
			}
		} catch (JSONException e) {
			// Only the JSONObject constructor can throw here, because the opt* calls do not. Text
			// that is not JSON therefore returns a table with no fields set from JSON.
			OutputDebug.OutputDebugLogE(MYLOG, "JsonToAutoLight:" + e.getMessage());
		}
		return all;
	}

	/**
	 * 生成插座定时任务的JSON,name 为 PowerSocket.AutoSwitch、PowerSocket.AutoLight 或
	 * PowerSocket.AutoUsb; 所有任务位置都写入(未用的为0),格式同 JsonToAutoLight
	 */
	public static String AutoSwitchToJson(SDK_AutoSwitchAll all, String name) {
		JSONObject root = new JSONObject();
		try {
			JSONArray tasks = new JSONArray();
			if (all != null) {
				// Every slot is written, used or not, so the array length always equals the slot
				// count.
				for (SDK_AutoSwitchParam param : all.st_0_AutoSwitchParam) {
					JSONObject task = new JSONObject();
					task.put(TASK_ENABLE, param.st_4_bEnable);
					task.put(TASK_START_TIME, param.st_0_nStartTime);
					task.put(TASK_STOP_TIME, param.st_1_nStopTime);
					task.put(TASK_START_DAY, param.st_2_nStartDay);
					task.put(TASK_STOP_DAY, param.st_3_nStopDay);
					tasks.put(task);
				}
			}
			// The array is stored under the same name as the "Name" value, which is the key
			// JsonToAutoLight looks up.
			root.put("Name", name);
			root.put("SessionID", "0x00000001");
			root.put(name, tasks);
		} catch (JSONException e) {
			// If put fails, whatever was added to root so far is still returned as a string.
			e.printStackTrace();
		}
		return root.toString();
	}
}
