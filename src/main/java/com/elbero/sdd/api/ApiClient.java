package com.elbero.sdd.api;

import com.elbero.sdd.util.ApiConfig;
import com.elbero.sdd.util.HttpHelper;

import java.io.IOException;

import org.json.JSONObject;

/**
 * API客户端
 * 
 */
public class ApiClient {
	// 创建http post请求
	/**
	 * post方式请求后台
	 * 
	 * @param params
	 *            请求参数集
	 * @param method
	 *            请求的地址名称
	 * @throws IOException
	 */
	public static JSONObject postApi(JSONObject params, String method)
			throws IOException {
		String httpUrl = ApiConfig.getApiProperty("BaseUrl") + ApiConfig.getApiProperty(method);
		return HttpHelper.postJson(httpUrl, params);
	}

	/**
	 * 查询地区详情时，调用API的方式
	 * 
	 * @param params
	 *            请求参数集
	 * @param method
	 *            请求的地址名称
	 * @param id
	 *            地区id
	 * @throws IOException
	 */
	public static JSONObject postApiWithSuffix(JSONObject params,
			String method, String id) throws IOException {

		String httpUrl = ApiConfig.getApiProperty("BaseUrl") + ApiConfig.getApiProperty(method) + "/" + id;// 拼接上地区id，保证地址的正确性
		return HttpHelper.postJson(httpUrl, params);
	}

	/**
	 * get 方式发送申请
	 * 
	 * @param method
	 *            请求的地址名称
	 * @throws IOException
	 */
	public static JSONObject getApi(JSONObject params, String method)
			throws IOException {
		String httpUrl = ApiConfig.getApiProperty(method);
		return HttpHelper.getJson(httpUrl, params);
	}
}
