/*
 * Reads one key from the api.properties resource and reloads the file on each call; an absent key
 * makes props.get return null, so toString throws NullPointerException.
 */
package com.elbero.sdd.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Api配置文件的读取类
 * 
 */
public class ApiConfig {

	public static String getApiProperty(String propertyName) throws IOException {
		Properties props = new Properties();// 用于存放属性集
		InputStream is = ApiConfig.class.getResourceAsStream("/assets/api.properties");//通过类的加载器来读取配置文件，它直接从类的根路径找资源文件
		props.load(is);// 加载配置文件
		is.close();
		return props.get(propertyName).toString();// 获取属性集
	}

}
