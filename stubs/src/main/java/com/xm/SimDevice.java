// Part of the com.xm.NetSdk stand-in: one simulated device (camera/recorder or smart socket) in
// place of the real hardware. Its identity comes from devices.properties beside this class; what
// the app sets (struct configs as bytes per type and channel, JSON configs by name, password,
// recordings after a format) it keeps in memory and gives back. A smart socket also keeps when
// its outlet was on, from which it computes its work record.
package com.xm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class SimDevice {

	/** One recording the device holds. */
	static final class Record {
		int channel;
		/** 1 alarm, 2 motion detect, 3 regular, 4 manual. */
		int type;
		/** Begin time, wall clock of the device. */
		H264_DVR_TIME begin;
		int seconds;

		H264_DVR_TIME end() {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(begin.year, begin.month - 1, begin.day, begin.hour, begin.minute, begin.second);
			c.add(Calendar.SECOND, seconds);
			return toTime(c);
		}

		/** Letter of the record type in the file name: A alarm, M motion, R regular, H manual. */
		static char typeLetter(int type) {
			switch (type) {
			case 1: return 'A';
			case 2: return 'M';
			case 4: return 'H';
			default: return 'R';
			}
		}

		/** The file's name on the device, e.g. "/sd0/2015-06-01/001/08.00.00-08.05.00[R].h264". */
		String fileName() {
			H264_DVR_TIME e = end();
			return String.format("/sd0/%04d-%02d-%02d/%03d/%02d.%02d.%02d-%02d.%02d.%02d[%c].h264",
					begin.year, begin.month, begin.day, channel + 1,
					begin.hour, begin.minute, begin.second, e.hour, e.minute, e.second, typeLetter(type));
		}
	}

	String sn;
	String name;
	String ip;
	int port;
	String apIp;
	int apPort;
	String user;
	String password;
	int type;
	int channels;
	String mac;
	String version;
	String hardware;
	String hwVersion;
	String build;
	int ability;
	int diskMB;
	boolean talk;
	boolean smartConfig;
	int nat;
	String[] channelNames;
	long bootMillis = System.currentTimeMillis();
	final List<Record> records = new ArrayList<Record>();
	/** Smart socket: rated power (W) of the appliance plugged in. */
	int ratedPower;
	/**
	 * Smart socket: times the outlet was on, {begin ms, end ms (0 while still on), watts}, oldest
	 * first; the app's power switch ("Switch" of OPPowerSocketGet) opens and closes them.
	 */
	final List<long[]> workPeriods = new ArrayList<long[]>();

	/** Struct configs as bytes, key "type:channel". */
	final Map<String, byte[]> structs = new HashMap<String, byte[]>();
	/** Configs kept in their object form (types with no byte layout), key "type:channel". */
	final Map<String, Object> objects = new HashMap<String, Object>();
	/** JSON configs by name: the object (or array) under the name. */
	final Map<String, Object> jsons = new HashMap<String, Object>();

	/** Model id: the part of the software version between its 3rd and 4th dot. */
	String modelId() {
		String[] parts = version.split("\\.");
		return parts.length > 3 ? parts[3] : "";
	}

	/** Bytes a recording of this many seconds holds. */
	static long recordBytes(int seconds) {
		return (long) seconds * SimSettings.getInt("record.bytespersecond", 4096);
	}

	/** Used disk space in MB, from the recordings held. */
	int usedMB() {
		long total = 0;
		synchronized (records) {
			for (Record r : records) {
				total += recordBytes(r.seconds);
			}
		}
		return (int) (total / (1024 * 1024));
	}

	static H264_DVR_TIME toTime(Calendar c) {
		return new H264_DVR_TIME(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/** The devices of devices.properties, in order. */
	static List<SimDevice> loadAll() {
		List<SimDevice> list = new ArrayList<SimDevice>();
		int n = SimSettings.getInt("device.count", 0);
		for (int i = 1; i <= n; i++) {
			String p = "device." + i + ".";
			SimDevice d = new SimDevice();
			d.sn = SimSettings.get(p + "sn", "");
			d.name = SimSettings.get(p + "name", d.sn);
			d.ip = SimSettings.get(p + "ip", "");
			d.port = SimSettings.getInt(p + "port", 34567);
			d.apIp = SimSettings.get(p + "ap", "");
			d.apPort = SimSettings.getInt(p + "apport", d.port);
			d.user = SimSettings.get(p + "user", "admin");
			d.password = SimSettings.get(p + "password", "");
			d.type = SimSettings.getInt(p + "type", 0);
			d.channels = SimSettings.getInt(p + "channels", 1);
			d.mac = SimSettings.get(p + "mac", "");
			d.version = SimSettings.get(p + "version", "");
			d.hardware = SimSettings.get(p + "hardware", "");
			d.hwVersion = SimSettings.get(p + "hwversion", "");
			d.build = SimSettings.get(p + "build", "2000-01-01");
			d.ability = SimSettings.getInt(p + "ability", 0);
			d.diskMB = SimSettings.getInt(p + "disk", 0);
			d.talk = SimSettings.getInt(p + "talk", 0) == 1;
			d.smartConfig = SimSettings.getInt(p + "smartconfig", 0) == 1;
			d.nat = SimSettings.getInt(p + "nat", 0);
			d.channelNames = SimSettings.get(p + "channelnames", "").split("\\|");
			for (String rec : SimSettings.get(p + "records", "").split(";")) {
				Record r = parseRecord(rec.trim());
				if (r != null) {
					d.records.add(r);
				}
			}
			d.ratedPower = SimSettings.getInt(p + "power", 0);
			for (String w : SimSettings.get(p + "work", "").split(";")) {
				String[] f = w.trim().split("\\|");
				Calendar c = f.length == 3 ? dayTime(f[0].trim(), f[1].trim()) : null;
				if (c != null) {
					try {
						long begin = c.getTimeInMillis();
						d.workPeriods.add(new long[] { begin, begin + Long.parseLong(f[2].trim()) * 60000L, d.ratedPower });
					} catch (NumberFormatException e) {
					}
				}
			}
			Collections.sort(d.records, new Comparator<Record>() {
				@Override
				public int compare(Record a, Record b) {
					return Long.compare(a.begin.toSeconds(), b.begin.toSeconds());
				}
			});
			list.add(d);
		}
		return list;
	}

	/** A day (yyyy-MM-dd, "today" or "today-N") and a time HH:mm:ss, or null. */
	private static Calendar dayTime(String day, String time) {
		try {
			Calendar c = Calendar.getInstance();
			if (day.startsWith("today")) {
				int back = day.length() > 5 ? Integer.parseInt(day.substring(6)) : 0;
				c.add(Calendar.DAY_OF_MONTH, -back);
			} else {
				String[] ymd = day.split("-");
				c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
			}
			String[] hms = time.split(":");
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
			c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
			c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
			c.set(Calendar.MILLISECOND, 0);
			return c;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private long[] openWorkPeriod() {
		return workPeriods.isEmpty() || workPeriods.get(workPeriods.size() - 1)[1] != 0 ? null
				: workPeriods.get(workPeriods.size() - 1);
	}

	/**
	 * Smart socket, after the app set a JSON config (caller holds this device's lock): the power
	 * switch turning on opens a work period and turning off closes it; a new rated power
	 * (DevicePower of PowerSocket.WorkRecord) counts from now on.
	 */
	void afterJsonSet(String name, Object value, long now) {
		if (type != 1 || !(value instanceof JSONObject)) {
			return;
		}
		JSONObject v = (JSONObject) value;
		long[] open = openWorkPeriod();
		if ("OPPowerSocketGet".equals(name) && v.has("Switch")) {
			int sw = v.optInt("Switch", -1);
			if (sw == 1 && open == null) {
				workPeriods.add(new long[] { now, 0, ratedPower });
			} else if (sw == 0 && open != null) {
				open[1] = now;
			}
		} else if ("PowerSocket.WorkRecord".equals(name) && v.has("DevicePower")) {
			int watts = v.optInt("DevicePower", ratedPower);
			if (watts != ratedPower && open != null) {
				open[1] = now;
				workPeriods.add(new long[] { now, 0, watts });
			}
			ratedPower = watts;
		}
	}

	/**
	 * Smart socket: the work record as of now (caller holds this device's lock), over what the app
	 * set (DeviceType): times in minutes and energy in kWh in all, this month and of the latest
	 * time it was on, and the rated power (W).
	 */
	JSONObject workRecord(JSONObject kept, long now) throws JSONException {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long monthStart = c.getTimeInMillis();
		long totalMs = 0, monthMs = 0, lastMs = 0;
		double totalWh = 0, monthWh = 0, lastWh = 0;
		for (long[] w : workPeriods) {
			long end = w[1] == 0 ? now : Math.min(w[1], now);
			long ms = Math.max(0, end - w[0]);
			long inMonth = Math.max(0, end - Math.max(w[0], monthStart));
			totalMs += ms;
			totalWh += ms / 3600000.0 * w[2];
			monthMs += inMonth;
			monthWh += inMonth / 3600000.0 * w[2];
			lastMs = ms;
			lastWh = ms / 3600000.0 * w[2];
		}
		JSONObject r = kept == null ? new JSONObject() : new JSONObject(kept.toString());
		r.put("TotalTime", totalMs / 60000);
		r.put("TimeOfThisMon", monthMs / 60000);
		r.put("TimeRecently", lastMs / 60000);
		r.put("TotalEnergy", Math.round(totalWh) / 1000.0);
		r.put("EnergyOfThisMon", Math.round(monthWh) / 1000.0);
		r.put("EnergyRecently", Math.round(lastWh) / 1000.0);
		r.put("DeviceType", r.optInt("DeviceType", 0));
		r.put("DevicePower", ratedPower);
		return r;
	}

	/** "channel|type|day|HH:mm:ss|seconds"; day is yyyy-MM-dd, "today" or "today-N". */
	private static Record parseRecord(String s) {
		String[] f = s.split("\\|");
		if (f.length != 5) {
			return null;
		}
		try {
			Record r = new Record();
			r.channel = Integer.parseInt(f[0].trim());
			r.type = Integer.parseInt(f[1].trim());
			Calendar c = Calendar.getInstance();
			String day = f[2].trim();
			if (day.startsWith("today")) {
				int back = day.length() > 5 ? Integer.parseInt(day.substring(6)) : 0;
				c.add(Calendar.DAY_OF_MONTH, -back);
			} else {
				String[] ymd = day.split("-");
				c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
			}
			String[] hms = f[3].trim().split(":");
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
			c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
			c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
			r.begin = toTime(c);
			r.seconds = Integer.parseInt(f[4].trim());
			return r;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
