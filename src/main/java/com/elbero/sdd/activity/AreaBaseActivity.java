/*
 * Base class for the area picker pages. On KitKat and later it makes the status bar translucent
 * and then tints it. Every instance adds itself to AreaActivityStack, so that
 * AreaActivityStack.finishAll can close the whole chain of pickers at once after an area is
 * chosen.
 */
package com.elbero.sdd.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.elbero.sdd.R;
import com.elbero.sdd.common.AreaActivityStack;
import com.elbero.sdd.common.StatusBarHelper;

/**
 * 地区选择页的基类，加入AreaActivityStack，选定后一起关闭
 */
public class AreaBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			StatusBarHelper sbh = new StatusBarHelper(this);
			sbh.setTranslucent(true);
			sbh.setStatusBarColor(R.color.titlebar);
		}
		// Nothing here removes the page again; the list is emptied only by finishAll.
		AreaActivityStack.activities.add(this);
	}
}
