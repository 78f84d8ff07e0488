package com.elbero.sdd.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 流式布局：子控件从左到右排列，一行放不下时换到下一行(即流式布局库的 FlowLayout)
 */
public class FlowLayout extends com.myview.flowlayout.FlowLayout {

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
