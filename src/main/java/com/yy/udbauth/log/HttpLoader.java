/*
 * Posts a JSON or URL-encoded form body over HttpURLConnection and returns the reply text.
 * postData builds the form string, and both entry points go through post, which opens the
 * connection and always disconnects it.
 */
package com.yy.udbauth.log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 日志上报用的HTTP POST。返回服务器回包；失败时返回空串，不返回null。
 */
public class HttpLoader {
	/**
	 * Applied to both connecting and reading, so one call can wait about twice this long.
	 */
	private static final int TIMEOUT_MS = 10000;

	public static String postJson(String url, String json) {
		return post(url, "application/json; charset=utf-8", json);
	}

	/** 表单提交，值按UTF-8做URL编码 */
	public static String postData(String url, Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// '&' goes only between pairs and follows the map's iteration order. For example,
				// a="1 2" and b="x" give a=1+2&b=x.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			// A null key or value makes encode throw, and the result is "" without any request
			// being sent.
			ALog.d("HttpLoader", "encode failed " + e.getMessage());
			return "";
		}
		return post(url, "application/x-www-form-urlencoded; charset=utf-8", form.toString());
	}

	private static String post(String url, String contentType, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Codes of 400 and above read the error stream, so the server's error body is still
			// returned. getErrorStream may be null, which gives "".
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream, which stops the loop.
			for (int n; in != null && (n = in.read(buf)) > 0; ) {
				result.write(buf, 0, n);
			}
			return result.toString("UTF-8");
		} catch (Exception e) {
			ALog.d("HttpLoader", "post " + url + " failed " + e.getMessage());
			return "";
		} finally {
			// Runs on success and failure alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
