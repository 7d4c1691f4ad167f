// Part of the com.xm.NetSdk stand-in: reads the settings files beside the stand-ins
// (devices.properties: the simulated devices and servers; firmware.properties and firmware/: the
// firmware the upgrade servers offer) in place of the real devices' and servers' own data.
package com.xm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The settings files beside the stand-ins (devices.properties, firmware.properties). */
final class SimSettings {
	private static Properties sDevices;
	private static Properties sFirmware;

	private static synchronized Properties load(String name) {
		Properties p = new Properties();
		InputStream in = SimSettings.class.getResourceAsStream(name);
		if (in != null) {
			try {
				p.load(new java.io.InputStreamReader(in, "UTF-8"));
			} catch (java.io.IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (java.io.IOException e) {
				}
			}
		}
		return p;
	}

	static synchronized String get(String key, String def) {
		if (sDevices == null) {
			sDevices = load("devices.properties");
		}
		String v = sDevices.getProperty(key);
		return v == null ? def : v.trim();
	}

	static int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Firmware entries: {model id, date, file name}. */
	static synchronized List<String[]> firmware() {
		if (sFirmware == null) {
			sFirmware = load("firmware.properties");
		}
		List<String[]> list = new ArrayList<String[]>();
		int n = 0;
		try {
			n = Integer.parseInt(sFirmware.getProperty("fw.count", "0").trim());
		} catch (NumberFormatException e) {
		}
		for (int i = 1; i <= n; i++) {
			String v = sFirmware.getProperty("fw." + i);
			if (v != null && v.split("\\|").length == 3) {
				String[] f = v.trim().split("\\|");
				list.add(new String[] { f[0].trim(), f[1].trim(), f[2].trim() });
			}
		}
		return list;
	}

	/** Bytes of a firmware file, or null. */
	static byte[] firmwareBytes(String fileName) {
		if (fileName == null || fileName.contains("/") || fileName.contains("..")) {
			return null;
		}
		InputStream in = SimSettings.class.getResourceAsStream("firmware/" + fileName);
		if (in == null) {
			return null;
		}
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (java.io.IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {
			}
		}
	}

	/** "XMFW devid=.. date=.. version=.." first line of a firmware file, as a map; null if not one. */
	static Map<String, String> firmwareHeader(byte[] data) {
		if (data == null) {
			return null;
		}
		int end = 0;
		while (end < data.length && end < 512 && data[end] != '\n') {
			end++;
		}
		String line = new String(data, 0, end);
		if (!line.startsWith("XMFW ")) {
			return null;
		}
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : line.substring(5).trim().split(" ")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				m.put(kv.substring(0, eq), kv.substring(eq + 1));
			}
		}
		return m;
	}
}
