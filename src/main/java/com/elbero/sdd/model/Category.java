package com.elbero.sdd.model;

/**
 * 分类条目，竞价记录列表也用它(申请编号、标题、申请时间、状态)
 */
public class Category {

	private long id;
	private String title;
	private String applyTime;
	private int status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(String applyTime) {
		this.applyTime = applyTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
