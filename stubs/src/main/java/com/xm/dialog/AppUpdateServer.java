/*
 * Stand-in for the app-update server that the maker's AppUpdateDlg asks for a newer app version
 * and downloads it from. It is an outside service: here it is in-process, with no network. The
 * packages it offers are listed in the resource com/xm/dialog/app_update.properties, keyed by the
 * file name at the end of the download address (versionCode, versionName, size); a package is
 * served as plain bytes (a repeated text line naming the package) of that size.
 */
package com.xm.dialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;

class AppUpdateServer {
	/** One package the server offers. */
	static class Package {
		final String name;
		final int versionCode;
		final String versionName;
		final long size;

		Package(String name, int versionCode, String versionName, long size) {
			this.name = name;
			this.versionCode = versionCode;
			this.versionName = versionName;
			this.size = size;
		}
	}

	private static final String LIST = "/com/xm/dialog/app_update.properties";

	private final Properties mList = new Properties();

	AppUpdateServer() {
		InputStream in = AppUpdateServer.class.getResourceAsStream(LIST);
		if (in != null) {
			try {
				mList.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The package behind url (by its file name), or null when the server has none. */
	Package query(String url) {
		if (url == null) {
			return null;
		}
		String name = url.substring(url.lastIndexOf('/') + 1);
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		String code = mList.getProperty(name + ".versionCode");
		if (code == null) {
			return null;
		}
		try {
			return new Package(name, Integer.parseInt(code.trim()),
					mList.getProperty(name + ".versionName", code).trim(),
					Long.parseLong(mList.getProperty(name + ".size", "0").trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Fills buf with the package's bytes from offset on.
	 * @return the number of bytes given, or -1 past the end
	 */
	int read(Package pkg, long offset, byte[] buf) {
		if (offset >= pkg.size) {
			return -1;
		}
		byte[] line = ("XMFamily update package " + pkg.name + " version " + pkg.versionName
				+ " (" + pkg.versionCode + "), app-update stand-in\n").getBytes(Charset.forName("UTF-8"));
		int n = (int) Math.min(buf.length, pkg.size - offset);
		for (int i = 0; i < n; i++) {
			buf[i] = line[(int) ((offset + i) % line.length)];
		}
		return n;
	}
}
