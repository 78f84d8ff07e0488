package com.elbero.sdd.model;

/**
 * 发布记录条目：padding 审核状态，code 委托编号，unit 截止时间，ratio 价格，width 状态，label 标题，height 委托类型
 */
public class Spec {

	private int padding;
	private int code;
	private String unit;
	private double ratio;
	private int width;
	private String label;
	private int height;

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
