/*
 * Hosts three pages (home, entrust list, my app) in a MyViewPager with a bottom tab bar. Tab
 * clicks move the pager, and PageChangeListener keeps each tab's icon and text colour matching the
 * selected page through the shared currentTab. PagerAdapter creates each fragment on demand and
 * caches it in an activity field. That cache is what lets onNewIntent, onActivityResult and the
 * public refresh methods reach a page. The static instance and unreadMsgView give other code the
 * latest created activity.
 */
package com.elbero.sdd.activity;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.ActivityStack;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.common.StatusBarHelper;
import com.elbero.sdd.common.UpdateChecker;
import com.elbero.sdd.fragment.EntrustListFragment;
import com.elbero.sdd.fragment.HomeFragment;
import com.elbero.sdd.fragment.LazyFragment;
import com.elbero.sdd.fragment.MyAppFragment;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.views.MyViewPager;

/**
 *
 * 类名称：MainActivity
 * 类描述 ：应用主页面
 *
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Static, so setUnreadMsgVisibility acts on the view found by the most recently created
	 * MainActivity.
	 */
	private static ImageView unreadMsgView;

	private LinearLayout homeTab;
	private RelativeLayout pushTab;
	private LinearLayout myAppTab;

	private ImageView homeIcon;
	private ImageView pushIcon;
	private ImageView myAppIcon;

	private TextView homeTabText;
	private TextView pushTabText;
	private TextView myAppTabText;
	/**
	 * Set near the end of onCreate; other classes reach the running activity through it.
	 */
	public static MainActivity instance;
	private Resources resources;
	private MyViewPager viewPager;// 页卡内容

	private HomeFragment homeFragment;
	private EntrustListFragment entrustListFragment;
	/**
	 * Public, and loadEngineerInfo may create it early; getItem then reuses that same instance.
	 */
	public MyAppFragment meFragment;

	// 当前页
	int currentTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On Android 4.4 and later, the status bar is made translucent and tinted with the title
		// bar colour, the same setup MyActivity applies to its subclasses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			StatusBarHelper sbh=new StatusBarHelper(this);//android4.4及以上状态栏颜色修改工具类
			sbh.setTranslucent(true);//设置Activity的状态栏透明
			sbh.setStatusBarColor(R.color.titlebar);//设置状态栏颜色
        }
		// Added to ActivityStack.activities, the same list that MyActivity subclasses join.
		ActivityStack.activities.add(this);
		setContentView(R.layout.bottom);
		resources = getResources();
		unreadMsgView = (ImageView) findViewById(R.id.unread_msg_number);
		viewPager = (MyViewPager) findViewById(R.id.tabpager);
		// 绑定事件
		homeTab = (LinearLayout) findViewById(R.id.ll_home);
		homeIcon = (ImageView) homeTab.findViewById(R.id.iv_home);
		homeTabText = (TextView) homeTab.findViewById(R.id.tv_home);
		// Home is highlighted by hand because the pager starts on page 0 and onPageSelected is not
		// called for that first page.
		homeIcon.setImageDrawable(resources.getDrawable(R.drawable.home_icon_p));
		homeTabText.setTextColor(resources.getColor(R.color.tab_text_p));
		pushTab = (RelativeLayout) findViewById(R.id.rl_push);
		pushIcon = (ImageView) pushTab.findViewById(R.id.iv_push);
		pushTabText = (TextView) pushTab.findViewById(R.id.tv_push);
		myAppTab = (LinearLayout) findViewById(R.id.ll_myApp);
		myAppIcon = (ImageView) myAppTab.findViewById(R.id.iv_myApp);
		myAppTabText = (TextView) myAppTab.findViewById(R.id.tv_myApp);
		homeTab.setOnClickListener(new TabClickListener(0));
		pushTab.setOnClickListener(new TabClickListener(1));
		myAppTab.setOnClickListener(new TabClickListener(2));
		// Clicking the pager itself also selects page 0.
		viewPager.setOnClickListener(new TabClickListener(0));
		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), 3));
		// A limit of 2 with three pages keeps every page's fragment alive once created, so
		// switching tabs does not rebuild them.
		viewPager.setOffscreenPageLimit(2);
		instance = this;
		
		
		
		// 延迟检查版本更新
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Runs 6000 ms (6 s) after creation, on the main thread that built this Handler.
				new UpdateChecker(MainActivity.this, true).check();
			}
		}, 6000);
	}

	 @TargetApi(Build.VERSION_CODES.KITKAT)
	    private void setTranslucentStatus(boolean on) {
	        Window win = getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;//透明
	        if (on) {
	            winParams.flags |= bits;
	        } else {
	            winParams.flags &= ~bits;
	        }
	        win.setAttributes(winParams);
	    }
	 
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 10 is only this log line's default when no index extra is present.
		Logger.logDebug("index",
				"index=" + intent.getIntExtra("index", 10));
		// A profile-update intent takes precedence, so any index extra it carries is ignored.
		if (intent.hasExtra("userinfoupdate")) {
			meFragment.sendRequest("GetEngineerInfo");
			DialogUtil.showToast(this, "信息完善成功");

		} else if(intent.hasExtra("index")) {
			// Any index moves the pager. Index 0 also opens the home fragment's system message, if
			// that fragment exists.
			int tabIndex = intent.getIntExtra("index", 0);
			viewPager.setCurrentItem(tabIndex);
			if (tabIndex == 0 && homeFragment != null) {
				homeFragment.openSystemMessage();
			}
		}
		
		// Checked independently of the branches above, so the notification is cancelled whatever
		// else the intent carries.
		if(intent.hasExtra("nid")) {
			int nid = intent.getIntExtra("nid", 0);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(nid);
		}
	}

	public void setUnreadMsgVisibility(int visibility) {
		// Does nothing until onCreate has found the view.
		if (unreadMsgView != null) {
			unreadMsgView.setVisibility(visibility);
		}
	}

	public void updateHomeFragment(int newCount, boolean reloadFromServer) {
		// Ignored until the home page fragment has been created.
		if (homeFragment != null) {
			homeFragment.setUnreadNum(newCount, reloadFromServer);
		}
	}

	/**
	 * 通过Tab点击来切换当前视图
	 *
	 */
	public class TabClickListener implements View.OnClickListener {
		/**
		 * Fixed at construction: 0 is home, 1 push and 2 my app, matching the adapter positions.
		 */
		private int tabIndex = 0;

		public TabClickListener(int tabIndex) {
			this.tabIndex = tabIndex;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(tabIndex);
		}
	};

	/**
	 * 页卡切换监听
	 *
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Resets the previously selected tab, read from currentTab, to its normal icon and colour,
		 * then highlights the new position. currentTab must be updated last, or the next reset
		 * hits the wrong tab. Example: moving from page 0 to 2 sets home to home_icon_n, sets my
		 * app to me_icon_p, and then sets currentTab to 2.
		 */
		@Override
		public void onPageSelected(int position) {

			// 将上次点击图片设置回原色
			if (currentTab == 0) {
				homeIcon.setImageDrawable(resources
						.getDrawable(R.drawable.home_icon_n));
				homeTabText.setTextColor(resources
						.getColor(R.color.tab_text_n));
			} else if (currentTab == 1) {
				pushIcon.setImageDrawable(resources
						.getDrawable(R.drawable.push_icon_n));
				pushTabText.setTextColor(resources
						.getColor(R.color.tab_text_n));
			} else if (currentTab == 2) {
				myAppIcon.setImageDrawable(resources
						.getDrawable(R.drawable.me_icon_n));
				myAppTabText.setTextColor(resources
						.getColor(R.color.tab_text_n));
			}

			switch (position) {
			// 点击首页
			case 0:
				homeIcon.setImageDrawable(resources
						.getDrawable(R.drawable.home_icon_p));
				homeTabText.setTextColor(resources
						.getColor(R.color.tab_text_p));
				break;
			// 点击任务
			case 1:
				pushIcon.setImageDrawable(resources
						.getDrawable(R.drawable.push_icon_p));
				pushTabText.setTextColor(resources
						.getColor(R.color.tab_text_p));
				break;
			// 点击我
			case 2:
				myAppIcon.setImageDrawable(resources
						.getDrawable(R.drawable.me_icon_p));
				myAppTabText.setTextColor(resources
						.getColor(R.color.tab_text_p));
				break;
			}
			// 记录当前 ID
			currentTab = position;
		}
	}

	/**
	 * 定义适配器
	 *
	 */
	private class PagerAdapter extends FragmentPagerAdapter {
		private int pageCount;

		public PagerAdapter(FragmentManager fm, int pageCount) {
			super(fm);
			this.pageCount = pageCount;
		}

		@Override
		public Fragment getItem(int position) {
			// Each position creates its fragment only if the cached field is null, so a fragment
			// made earlier by loadEngineerInfo is reused. A position outside 0 to 2 would return
			// null, but with pageCount 3 the pager never asks for one.
			LazyFragment fragmentToShow = null;
			switch (position) {
			case 0:
				if (homeFragment == null) {
					homeFragment = new HomeFragment(MainActivity.this);
				}
				fragmentToShow = homeFragment;
				break;
			case 1:
				if (entrustListFragment == null) {
					entrustListFragment = new EntrustListFragment(MainActivity.this);
				}
				fragmentToShow = entrustListFragment;
				break;
			case 2:
				if (meFragment == null) {
					meFragment = new MyAppFragment(MainActivity.this);
				}
				fragmentToShow = meFragment;
				break;
			}
			return fragmentToShow;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

	}

	public void refreshCurrentFragment() {
		// Only pages 0 and 1 reload; on the my app page nothing happens, and a page whose fragment
		// does not exist yet is skipped.
		if (viewPager.getCurrentItem() == 0) {
			if (homeFragment != null) {
				homeFragment.reload();
			}
		} else if (viewPager.getCurrentItem() == 1) {
			if (entrustListFragment != null) {
				entrustListFragment.resetAndLoad();
			}
		}
	}

	public void refreshPushFragment() {
		if (entrustListFragment != null) {
			entrustListFragment.refreshAreaAndLoad();
		}
	}

	public void loadEngineerInfo() {
		// Creates the my app fragment if needed, so the engineer info request can be sent even
		// before that page has been shown.
		if (meFragment == null) {
			meFragment = new MyAppFragment(MainActivity.this);
		}
		meFragment.sendRequest("GetEngineerInfo");
	}


	/**
	 * A first back press shows the exit confirmation instead of leaving; false is returned in
	 * every case.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 是否触发按键为back键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit();
		}
		return false;
	}

	private void exit() {
		// Confirming calls ActivityStack.exitAll and plays the fade; cancelling only dismisses the
		// dialog.
		new cn.fiker.lib.iphoneDialog.IphoneDialogBuilder(this).setTitle("退出").setMessage("退出后，您仍将收到新的消息。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityStack.exitAll(MainActivity.this);
						MainActivity.this.overridePendingTransition(
								R.anim.alpha_in, R.anim.alpha_out);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 8 carries a filter for the home fragment, and any missing extra arrives as
		// -1. The service type key is read in lower case as "servicetype", unlike "serviceArea".
		if (resultCode == 8 && data != null) {
			int type = data.getIntExtra("type", -1);
			int serviceArea = data.getIntExtra("serviceArea", -1);
			int serviceType = data.getIntExtra("servicetype", -1);
			homeFragment.setFilter(type, serviceArea, serviceType);
		}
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
