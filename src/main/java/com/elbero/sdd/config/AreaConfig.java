package com.elbero.sdd.config;

/**
 * 服务地区：与后台地区表（GetAreaRegion）的省级地区一致，编号即地区的 AreaID
 */
public class AreaConfig {
	public static final int[] areaCodes = { 11, 31, 33, 44 };
	public static final String[] areaNames = { "北京市", "上海市", "浙江省", "广东省" };
}
