package com.elbero.sdd.fragment;

import android.support.v4.app.Fragment;

/**
 * 主界面页卡的基类：页卡显示出来时才调用 lazyLoad() 加载数据
 */
public abstract class LazyFragment extends Fragment {

	/**
	 * 页卡当前是否对用户可见
	 */
	protected boolean visible;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		visible = isVisibleToUser;
		if (visible) {
			lazyLoad();
		}
	}

	/**
	 * 页卡变为可见时调用；子类自己判断视图和数据是否已就绪
	 */
	protected abstract void lazyLoad();
}
