package com.zennotec.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Not in the first commit; written from its callers.
 * HTTP helpers. Each request carries the caller's cookie text as the Cookie header (none when
 * it is empty).
 */
public class HttpUtils {
	
	private static final String TAG = "HttpUtils";
	private static final String NOTICE_URL = "https://t.163.com/notice.json?t=";
	private static final String ONE_STATUS_URL = "https://api.newsportal.example/api/iphone/showid.php?contentid=";
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 60000;
	
	/**
	 * GETs url (params, when given, are added to the query). Returns the body on 2xx and "" on any
	 * other status; throws IOException when the server cannot be reached.
	 */
	public static String getResponseFromGetUrl(String url, String cookie, List<NameValuePair> params) throws IOException {
		if (params != null && !params.isEmpty()) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8");
		}
		HttpGet request = new HttpGet(escapeUrl(url));
		addCookie(request, cookie);
		DefaultHttpClient client = newClient();
		try {
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			if (code < 200 || code >= 300) {
				Log.i(TAG, "GET " + url + " answered " + code);
				return "";
			}
			return body;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * GETs the notice list https://t.163.com/notice.json?t=stamp, as getResponseFromGetUrl does:
	 * the body on 2xx, "" on other statuses, IOException when unreachable.
	 */
	public static String getResponseVersionFromGetUrl(String stamp, String cookie, List<NameValuePair> params) throws IOException {
		return getResponseFromGetUrl(NOTICE_URL + URLEncoder.encode(stamp == null ? "" : stamp, "UTF-8"), cookie, params);
	}
	
	/**
	 * POSTs params as a UTF-8 form to url. The map holds the status code under "code" (an
	 * Integer), whatever it is; throws IOException when the server cannot be reached.
	 */
	public static Map<String, Object> getResponseStatusCodeFromPostUrl(String url, String cookie, List<NameValuePair> params) throws IOException {
		HttpPost request = new HttpPost(escapeUrl(url));
		addCookie(request, cookie);
		if (params != null) {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		DefaultHttpClient client = newClient();
		try {
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (response.getEntity() != null) {
				EntityUtils.consume(response.getEntity());
			}
			Map<String, Object> rst = new HashMap<String, Object>();
			rst.put("code", Integer.valueOf(code));
			return rst;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * The status with this id (the original of a reply): from cache when it holds the id, else
	 * GET showid.php?contentid=id, and the answer is put in cache (may be null). Returns null for
	 * an empty, "null" or "0" id and on any failure (HTTP error, network, not a status); never
	 * throws.
	 */
	public static JSONObject getOneTimelineinreplystatusid(String id, String cookie, HashMap<String, Object> cache) {
		if (id == null || "".equals(id.trim()) || "null".equals(id) || "0".equals(id)) {
			return null;
		}
		if (cache != null) {
			Object o;
			synchronized (cache) {
				o = cache.get(id);
			}
			if (o instanceof JSONObject) {
				return (JSONObject) o;
			}
		}
		try {
			String rst = getResponseFromGetUrl(ONE_STATUS_URL + URLEncoder.encode(id, "UTF-8"), cookie, null).trim();
			JSONObject json = null;
			if (rst.startsWith("{")) {
				json = new JSONObject(rst);
			}
			if (json == null || !json.has("text") || !json.has("user")) {
				return null;
			}
			if (cache != null) {
				synchronized (cache) {
					cache.put(id, json);
				}
			}
			return json;
		} catch (Exception e) {
			Log.i(TAG, "status " + id + ": " + e);
			return null;
		}
	}
	
	/**
	 * POSTs a multipart/form-data body to url: one text part per params entry, one file part per
	 * FormFile (its field name, the base name of its file name, its stream read to the end; the
	 * stream is not closed). Returns the body (UTF-8) on 2xx and "" on any other status; throws
	 * IOException when the server cannot be reached or a stream cannot be read.
	 */
	public static String post(String url, Map<String, String> params, FormFile[] files, String cookie) throws IOException {
		String boundary = "----------ZennotecFormBoundary" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params != null) {
			Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> e = i.next();
				write(body, "--" + boundary + "\r\n");
				write(body, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n");
				write(body, (e.getValue() == null ? "" : e.getValue()) + "\r\n");
			}
		}
		if (files != null) {
			for (int n = 0; n < files.length; n++) {
				FormFile f = files[n];
				if (f == null || f.getInStream() == null) {
					continue;
				}
				String filename = f.getFileName() == null ? "" : f.getFileName();
				filename = filename.substring(filename.lastIndexOf('/') + 1);
				write(body, "--" + boundary + "\r\n");
				write(body, "Content-Disposition: form-data; name=\"" + f.getFormnames()
						+ "\"; filename=\"" + filename + "\"\r\n");
				write(body, "Content-Type: " + contentType(filename) + "\r\n\r\n");
				InputStream in = f.getInStream();
				byte[] b = new byte[4096];
				int len;
				while ((len = in.read(b)) != -1) {
					body.write(b, 0, len);
				}
				write(body, "\r\n");
			}
		}
		write(body, "--" + boundary + "--\r\n");
		
		HttpURLConnection conn = (HttpURLConnection) new URL(escapeUrl(url)).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			if (cookie != null && !"".equals(cookie)) {
				conn.setRequestProperty("Cookie", cookie);
			}
			byte[] data = body.toByteArray();
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.flush();
			out.close();
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				Log.i(TAG, "POST " + url + " answered " + code);
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream rst = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int len;
			while ((len = in.read(b)) != -1) {
				rst.write(b, 0, len);
			}
			in.close();
			return new String(rst.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
	
	/**
	 * The URL with characters that java.net.URI refuses (blank, |, [ ], non-ASCII, a % not
	 * starting an escape, ...) percent-encoded as UTF-8; valid escapes are kept.
	 */
	static String escapeUrl(String url) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < url.length(); i++) {
				char c = url.charAt(i);
				if (c == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))) {
					sb.append(c);
				} else if (c < 127 && c > 32 && "\"<>\\^`{|}[]%".indexOf(c) < 0) {
					sb.append(c);
				} else {
					int end = i + 1;
					if (Character.isHighSurrogate(c) && end < url.length()) {
						end++;
					}
					byte[] bytes = url.substring(i, end).getBytes("UTF-8");
					for (int k = 0; k < bytes.length; k++) {
						sb.append('%');
						sb.append(Character.toUpperCase(Character.forDigit((bytes[k] >> 4) & 0xf, 16)));
						sb.append(Character.toUpperCase(Character.forDigit(bytes[k] & 0xf, 16)));
					}
					i = end - 1;
				}
			}
		} catch (UnsupportedEncodingException e) {
			return url;
		}
		return sb.toString();
	}
	
	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
	
	private static String contentType(String filename) {
		String name = filename.toLowerCase();
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".gif")) {
			return "image/gif";
		}
		return "application/octet-stream";
	}
	
	private static void write(ByteArrayOutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}
	
	private static void addCookie(org.apache.http.HttpRequest request, String cookie) {
		if (cookie != null && !"".equals(cookie)) {
			request.addHeader("Cookie", cookie);
		}
	}
	
	private static DefaultHttpClient newClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		return client;
	}
}
