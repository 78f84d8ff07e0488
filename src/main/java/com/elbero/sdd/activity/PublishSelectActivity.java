/*
 * Shows three cascading lists filled with generated sample labels, where a pick in one list
 * reveals and resets the next. A pick in the first list slides the second one in. If the second
 * list is already showing, the pick instead hides the third list and refills the second with five
 * entries. A pick in the second list does the same for the third. A pick in the third builds a
 * path from the three selections, shows it in a toast and opens the entrust publishing screen; the
 * three click listeners share the selected indices and strings.
 */
package com.elbero.sdd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.MenuOneAdapter;
import com.elbero.sdd.adapter.MenuTwoAdapter;
import com.elbero.sdd.adapter.MenuThreeAdapter;

import java.util.ArrayList;

/**
 * 公开任务中可选类型进行选择的界面
 *
 */
public class PublishSelectActivity extends PublishBaseActivity {
	private ListView menuList1, menuList2, menuList3;
	private ArrayList<String> items1, items2, items3;
	private MenuOneAdapter adapter1;
	private MenuTwoAdapter adapter2;
	private MenuThreeAdapter adapter3;
	private String selected1, selected2, selected3;
	private String tag = "PublishSelectActivity";
	/**
	 * Index picked in the first list, -1 before any pick; tapping the same row again is ignored.
	 */
	private int selectedIndex1 = -1;
	/**
	 * Index picked in the second list; a repeat tap is ignored only while the third list is
	 * visible.
	 */
	private int selectedIndex2 = -1;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_publich);
		initData();
		initViews();
	}

	/**
	 * Init data
	 */
	private void initData() {
		items1 = new ArrayList<String>();
		items2 = new ArrayList<String>();
		items3 = new ArrayList<String>();
		// Each list starts with 30 generated labels, such as "item 1-0" to "item 1-29".
		for (int i = 0; i < 30; i++) {
			items1.add("item 1-" + i);
			items2.add("item 2-" + i);
			items3.add("item 3-" + i);
		}
	}

	/**
	 * Init views
	 */
	private void initViews() {
		menuList1 = (ListView) this.findViewById(R.id.lv_menu1);
		menuList2 = (ListView) this.findViewById(R.id.lv_menu2);
		menuList3 = (ListView) this.findViewById(R.id.lv_menu3);
		adapter1 = new MenuOneAdapter(this, items1);
		adapter2 = new MenuTwoAdapter(this, items2);
		adapter3 = new MenuThreeAdapter(this, items3);

		menuList1.setAdapter(adapter1);
		menuList2.setAdapter(adapter2);
		menuList3.setAdapter(adapter3);

		menuList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				if(selectedIndex1 == position) {
					return;
				}
				
				// initViews already sets adapter2, so this builds one only if the field is null.
				if (adapter2 == null) {
					adapter2 = new MenuTwoAdapter(PublishSelectActivity.this,
							items2);
				}

				selectedIndex1 = position;
				adapter1.setSelectedPosition(position);
				// A new first-level pick clears the second-level highlight because those choices
				// are refreshed.
				adapter2.clearSelection();
				if (menuList2.isShown()) {
					if (menuList3.isShown()) {
						PublishSelectActivity.this.slideOut(menuList3, false);
						// The third list slides out and is hidden, so a new second-level pick is
						// needed before it returns.
						menuList3.setVisibility(View.INVISIBLE);
					}

					// When the second list is already visible, a changed pick cuts it from 30
					// entries to 5; on its first reveal it keeps all 30.
					items2.clear();
					for (int i = 0; i < 5; i++) {
						items2.add("item 2-" + i);
					}
				} else {
					menuList2.setVisibility(View.VISIBLE);
					PublishSelectActivity.this.slideIn(menuList2, false);
				}

				// Stored here so the third list's click can build the full path.
				selected1 = items1.get(position);
				
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
			}

		});

		menuList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				// Repeating the same second-level pick returns early only while the third list is
				// visible; if that list was hidden by a first-level change, the same row can
				// reveal it again.
				if(selectedIndex2 == position && menuList3.isShown()) {
					return;
				}
				
				if (adapter3 == null) {
					adapter3 = new MenuThreeAdapter(PublishSelectActivity.this,
							items3);
				}

				selectedIndex2 = position;
				adapter2.setSelectedPosition(position);
				adapter3.clearSelection();
				if (menuList3.isShown()) {
					items3.clear();
					for (int i = 0; i < 5; i++) {
						items3.add("item 3-" + i);
					}
				} else {
					menuList3.setVisibility(View.VISIBLE);
					PublishSelectActivity.this.slideIn(menuList3, false);
				}

				selected2 = items2.get(position);
				
				adapter2.notifyDataSetChanged();
				adapter3.notifyDataSetChanged();
			}

		});

		menuList3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				selected3 = items3.get(position);
				
				adapter3.setSelectedPosition(position);
				
				adapter3.notifyDataSetChanged();
				
				// For example, picking position 0 in each list gives "item 1-0->item 2-0->item
				// 3-0".
				String result = selected1 + "->" + selected2 + "->"
						+ selected3;
				Toast.makeText(PublishSelectActivity.this, result,
						Toast.LENGTH_SHORT).show();
				openEntrust();
			}

		});
	}
	
	/**
	 * 打开发布委托页面
	 */
	public void openEntrust() {
		Intent openEntrust = new Intent(this, PublishEntrustActivity.class);
		startActivity(openEntrust);
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	public void back(View v) {
		finish();
	}
	
	/**
	 * Slide in animation
	 * @param v
	 * @param hasDelay
	 */
	public void slideIn(View v, boolean hasDelay) {
		float screenWidth = getResources().getDisplayMetrics().widthPixels;
		float dw = v.getWidth();
		
		// Starts shifted right by the view's own width and slides to its place over 500 ms;
		// fill-after keeps it at the end position. Every call in this class passes hasDelay as
		// false.
		Animation enterAnim = new TranslateAnimation(dw, 0f, 0f, 0f);
		enterAnim.setDuration(500);
		enterAnim.setFillAfter(true);
		if(hasDelay) {
			enterAnim.setStartOffset(500);
		}
		v.setAnimation(enterAnim);
		v.startAnimation(enterAnim);
	}
	
	/**
	 * Slide out animation
	 * @param v
	 * @param hasDelay
	 */
	public void slideOut(View v, boolean hasDelay) {
		float screenWidth = getResources().getDisplayMetrics().widthPixels;
		float dw = v.getWidth();
		
		// Mirror of slideIn: it slides right by the view's width, and without fill-after the view
		// returns to place when done, so the caller hides it right afterwards.
		Animation exitAnim = new TranslateAnimation(0f, dw, 0f, 0f);
		exitAnim.setDuration(500);
		exitAnim.reset();
		exitAnim.setFillAfter(false);
		if(hasDelay) {
			exitAnim.setStartOffset(500);
		}
		exitAnim.start();
		v.startAnimation(exitAnim);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
}
