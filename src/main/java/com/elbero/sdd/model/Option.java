package com.elbero.sdd.model;

/**
 * 选项：编号、标签、说明(地区选择中为 AreaID、Path、AreaName)
 */
public class Option {

	private int code;
	private String label;
	private String detail;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
