package com.elbero.sdd.model;

/**
 * 钱包收支明细条目：说明、时间、金额
 */
public class Summary {

	private String title;
	private String time;
	private double amount;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
