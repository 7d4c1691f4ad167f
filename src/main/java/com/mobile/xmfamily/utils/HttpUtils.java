/*
 * Performs blocking HTTP requests with HttpURLConnection: a JSON POST that returns the body as a
 * UTF-8 string, and a GET that returns raw bytes. Both set the same timeouts, treat any status
 * other than 200 as failure, and turn IOException into null. Both always disconnect in finally.
 * The blocking calls must not run on the main thread.
 */
package com.mobile.xmfamily.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 请求: 失败(连接错误或状态码不是200)时返回 null
 */
public class HttpUtils {
	private static final String MYLOG = "HttpUtils";
	/**
	 * The value is in milliseconds and is used for both the connect timeout and the read timeout,
	 * so one slow phase can take up to 10 seconds.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * POST 请求,body 以 UTF-8 发送,返回响应内容
	 */
	public static String sendPost(String url, String param) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			// setDoOutput must be called before getOutputStream; without it the connection has no
			// request body to write.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// A null param is sent as an empty body instead of failing.
			byte[] body = (param != null ? param : "").getBytes("UTF-8");
			// The body is written and its stream closed before getResponseCode, because reading
			// the response ends the request.
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
				os.flush();
			} finally {
				os.close();
			}
			// Any status other than 200 returns null, including other 2xx codes such as 204.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				OutputDebug.OutputDebugLogE(MYLOG, "sendPost code:" + conn.getResponseCode());
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			OutputDebug.OutputDebugLogE(MYLOG, "sendPost:" + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * GET 请求,返回内容的字节(例如图片)
	 */
	public static byte[] getImage(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			// getResponseCode sends the GET, because connect is not called directly.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				OutputDebug.OutputDebugLogE(MYLOG, "getImage code:" + conn.getResponseCode());
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			OutputDebug.OutputDebugLogE(MYLOG, "getImage:" + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the stream to the end into memory and closes it even if a read fails, so the whole
	 * response must fit in memory.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at end of stream, and each read copies only the len bytes it
			// actually filled.
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}
}
