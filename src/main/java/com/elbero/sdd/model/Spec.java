package com.elbero.sdd.model;

/**
 * 发布记录条目：audit 审核状态，entrustId 委托编号，expirationTime 截止时间，price 价格，status 状态，title 标题，type 委托类型
 */
public class Spec {

	private int audit;
	private int entrustId;
	private String expirationTime;
	private double price;
	private int status;
	private String title;
	private int type;

	public int getAudit() {
		return audit;
	}

	public void setAudit(int audit) {
		this.audit = audit;
	}

	public int getEntrustId() {
		return entrustId;
	}

	public void setEntrustId(int entrustId) {
		this.entrustId = entrustId;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
