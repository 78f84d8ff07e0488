package com.elbero.sdd.config;

/**
 * 发布委托时的服务类型（委托的 ServiceType）
 */
public class ServiceSteps {
	public static final int[] stepCodes = { 1, 2, 3, 4, 5 };
	public static final String[] stepNames = { "安装", "调试", "维修", "巡检保养", "技术咨询" };
}
