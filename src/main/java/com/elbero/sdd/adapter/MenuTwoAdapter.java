/*
 * Behaves exactly like MenuOneAdapter; it only gives the second menu level its own type.
 */
package com.elbero.sdd.adapter;

import android.content.Context;

import java.util.List;

/**
 * 发布类型的第二级菜单
 */
public class MenuTwoAdapter extends MenuOneAdapter {

	public MenuTwoAdapter(Context context, List<String> items) {
		super(context, items);
	}
}
