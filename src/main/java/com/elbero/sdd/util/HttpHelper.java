/*
 * Sends JSON requests with Apache HttpClient and turns each reply into a JSONObject that
 * RequestTask then classifies. postJson and getJson each build a new client with 25-second connect
 * and read timeouts and run the request. They return the parsed body on status 200, an object
 * holding "nulldata" when a 200 reply has no entity, or one holding "sendfail" for any other
 * status. @SneakyThrows lets IOException and JSONException leave both methods undeclared, so
 * callers see network and parse failures as thrown exceptions rather than as keys in the result.
 */
package com.elbero.sdd.util;

import com.elbero.sdd.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

	// 异常不在此处理，直接抛给调用方
	@SneakyThrows
	public static JSONObject postJson(String url, JSONObject param) {
		JSONObject result = new JSONObject();

		HttpPost post = new HttpPost(url);

		/*
		 * 超时设置
		 */
		BasicHttpParams httpParameters = new BasicHttpParams();// 请求设置,参数
		/* useful for setting the connection timeout */
		/* 连接超时时间 */
		int timeoutConnection = 25000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		/* so timeout while waiting for response */
		/* 读取超时时间 */
		int timeoutSocket = 25000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Both http on port 80 and https on port 443 are registered, so the configured base
		// address may use either scheme.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// A new connection manager and client are built per call, so no connections are pooled
		// between requests.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				httpParameters, schemeRegistry);

		HttpClient client = new DefaultHttpClient(cm, httpParameters);

		// A null param sends the POST with no body.
		if (param != null) {
			StringEntity entity = new StringEntity(param.toString(),
					"utf8");

			post.setEntity(entity);
		}

		post.setHeader("Content-Type", "application/json;charset=utf-8");
		String token = PrefsStore.getInstance(MyApplication.getInstance())
				.getToken();

		post.setParams(httpParameters);
		// execute runs synchronously and blocks the calling thread for up to the configured
		// timeouts.
		HttpResponse response = client.execute(post);// 得到后台response的信息

		if (token != null) {
			Logger.logDebug("Token", token);

		}
		Logger.logInfo("httpURL", url);
		if (param != null) {
			Logger.logDebug("sendData", param.toString());
		}

		StatusLine status = response.getStatusLine();

		if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {

			HttpEntity entity = response.getEntity();

			if (entity != null) {
				String json = readStream(entity.getContent());
				// A body of exactly one character is skipped and leaves result empty, so
				// RequestTask reports it as success with the text "{}".
				if (json != null && json.length() != 1) {
					Logger.logInfo("content", json);
					// A body that is not a JSON object, such as an array, throws JSONException
					// here.
					result = new JSONObject(json);
				}

			} else {
				result.put("nulldata", "没有返回相关数据");
			}
		} else {
			result.put("sendfail", "发送失败，可能服务器忙，请稍后再试");

			Logger.logDebug("error,code", status.getReasonPhrase() + ","
					+ status.getStatusCode());
		}

		return result;
	}

	/**
	 * Reads the stream to its end, closes it and decodes the bytes with the platform default
	 * charset; a null stream gives null.
	 */
	private static String readStream(InputStream is) throws IOException {

		String response = null;
		if (is != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int read;
			while ((read = is.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
			is.close();
			response = new String(out.toByteArray());
		}
		return response;
	}

	/**
	 * Builds key=value pairs joined by "&", URL-encoding only the values, so {"a":"x y","n":2}
	 * gives "a=x+y&n=2" in the object's key order. deleteCharAt drops the trailing "&" and would
	 * fail on an empty object, so getJson calls this only when param has keys.
	 */
	private static String buildQueryString(JSONObject param)
			throws JSONException, UnsupportedEncodingException {
		// 设置get请求的参数
		StringBuffer buffer = new StringBuffer();
		Iterator it = param.keys();
		while (it.hasNext()) {
			String key = String.valueOf(it.next());
			Object value = param.get(key);
			String parameValue = value.getClass() == String.class ? value
					.toString() : String.valueOf(value);
			buffer.append(key).append("=")
					.append(URLEncoder.encode(parameValue, "utf-8")).append("&");
		}
		buffer.deleteCharAt(buffer.length() - 1);
		return buffer.toString();

	}

	// 异常不在此处理，直接抛给调用方
	@SneakyThrows
	public static JSONObject getJson(String url, JSONObject param) {

		JSONObject result = new JSONObject();
		/*
		 * 超时设置
		 */
		BasicHttpParams httpParameters = new BasicHttpParams();// 请求设置,参数
		/* useful for setting the connection timeout */
		/* 连接超时时间 */
		int timeoutConnection = 25000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		/* so timeout while waiting for response */
		/* 读取超时时间 */
		int timeoutSocket = 25000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				httpParameters, schemeRegistry);
		HttpClient client = new DefaultHttpClient(cm, httpParameters);

		// param must be non-null here, since length() is called on it.
		if (param.length() != 0) {
			// 设置get请求的参数
			url += "?" + buildQueryString(param);
		}

		Logger.logDebug("url", url);
		HttpGet get = new HttpGet(url);
		get.addHeader("Authorization", "your token ");// 添加http头信息
		get.addHeader("Content-Type", "application/json;charset=utf-8");
		get.addHeader("User-Agent", "your agent");

		// 放入token
		String token = PrefsStore.getInstance(MyApplication.getInstance())
				.getToken();
		// The stored token goes in its own header and is "" when none has been saved.
		get.addHeader("Token", token);

		HttpResponse response = client.execute(get);// 得到后台response的信息
		StatusLine status = response.getStatusLine();
		if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {

			HttpEntity entity = response.getEntity();

			if (entity != null) {
				String json = readStream(entity.getContent());
				if (json != null && json.length() != 1) {
					result = new JSONObject(json);
					Logger.logInfo("success", result.toString());
				}

			} else {
				result.put("nulldata", "没有返回相关数据");
			}
		} else {
			result.put("sendfail", "发送失败，可能服务器忙，请稍后再试");
			Logger.logDebug("error,code", status.getReasonPhrase() + ","
					+ status.getStatusCode());
		}
		return result;
	}
}
