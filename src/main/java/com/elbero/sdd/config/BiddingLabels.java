package com.elbero.sdd.config;

/**
 * 委托类型，下标即委托的 Type：0 固定价格，1 竞价
 */
public class BiddingLabels {
	public static final String[] biddingLabels = { "固定价格", "竞价" };
}
