package com.elbero.sdd.config;

/**
 * 工程师的工作大类，编号从 1 起按顺序排列（workItemNames[code - 1] 即其名称），
 * 与后台行业分类的 GroupIds 对应
 */
public class ServiceItems {
	public static final int[] workItemCodes = { 1, 2, 3, 4, 5, 6 };
	public static final String[] workItemNames = { "网络工程", "安防监控", "弱电智能化", "通信设备", "电脑办公设备", "软件实施" };
}
