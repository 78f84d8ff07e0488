/*
 * Performs one backend call on whichever thread runs it and reports the outcome to the given
 * Handler as a Message whose what field encodes the result. The codes are 1 with the response text
 * under the "data" key, 0 with the server's text under "sendfail", -1 when the response has a
 * "nulldata" key, -2 when no object came back and -3 when the call threw. routeRequest picks the
 * HTTP style from the method name, and the finally block sends the message on every path.
 */
package com.elbero.sdd.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elbero.sdd.api.ApiClient;
import com.elbero.sdd.util.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用handler进行传递的远程请求
 */
public class RequestTask implements Runnable {
	private Handler handler;
	private JSONObject params;
	private String method;
	private String region;//只有查询地区详情的方式时才传

	/**
	 * 无地区id的构造方法
	 * 
	 * @param handler
	 * @param params
	 * @param method
	 */
	public RequestTask(Handler handler, JSONObject params, String method) {
		this.handler = handler;
		this.params = params;
		this.method = method;
	}

	/**
	 * 带地区id的构造方法
	 * 
	 * @param handler
	 * @param method
	 * @param region
	 */
	public RequestTask(Handler handler, String method, String region) {
		// This constructor leaves params null, so it suits GetAreaRegion, which posts no body.
		this.handler = handler;
		this.method = method;
		this.region = region;
	}

	// 注意减少message的复用率，或者使用obtainMessage()，修改对象里的what和obj，再进行发送
	@Override
	public void run() {
		Bundle data = new Bundle();
		JSONObject jsonData = null;
		Message msg = new Message();
		try {
			jsonData = routeRequest(method);
			if (jsonData != null) {
				try {
					// getString throws JSONException when the key is absent, so the checks fall
					// through in order: nulldata, then sendfail, then success.
					Logger.logInfo("nulldata", jsonData.getString("nulldata"));
					msg.what = -1;// 返回结果为空

				} catch (JSONException e) {
					try {
						// 判断是否报错
						data.putString("sendfail",
								jsonData.getString("sendfail"));
						msg.what = 0;// 发送失败
					} catch (JSONException e2) {
						data.putString("data", jsonData.toString());
						msg.setData(data);
						msg.what = 1; // 发送成功
					}
				}

			} else {
				msg.what = -2;// jsonData为null
				Logger.logInfo("jdNull", "jsonData为空");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			msg.what = -3;// 连接服务器失败
			Logger.logInfo("connException", "连接服务器失败,请检查网络");
		} finally {
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 指定请求的类型
	 * 
	 * @param method
	 * @throws IOException
	 */
	private JSONObject routeRequest(String method) throws IOException {
		JSONObject response = null;

		// Only these two names go out as GET. GetAreaRegion appends region to the path, and every
		// other name is a POST of params.
		if ("getEngineerType".equals(method)||"getSkillType".equals(method)) {
			response = ApiClient.getApi(params, method); // 得到json对象
		} else if ("GetAreaRegion".equals(method)) {
			response = ApiClient.postApiWithSuffix(null, method, region);// 得到json对象（含地区Id的方式）
		} else
			response = ApiClient.postApi(params, method); // 得到json对象
		
		return response;
	}

}
