/*
 * Behaves exactly like MenuOneAdapter; it only gives the third menu level its own type.
 */
package com.elbero.sdd.adapter;

import android.content.Context;

import java.util.List;

/**
 * 发布类型的第三级菜单
 */
public class MenuThreeAdapter extends MenuOneAdapter {

	public MenuThreeAdapter(Context context, List<String> items) {
		super(context, items);
	}
}
