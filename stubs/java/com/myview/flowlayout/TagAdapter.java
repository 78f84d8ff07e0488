/* 代替流式布局库 com.myview.flowlayout 的 TagAdapter：该库无法获取，这里是按调用方写的简版 */
package com.myview.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** TagFlowLayout 的数据；子类用 getView 给每个标签建视图 */
public abstract class TagAdapter<T> {

	private final List<T> datas;
	final Set<Integer> checkedPositions = new HashSet<Integer>();
	TagFlowLayout layout;

	public TagAdapter(List<T> datas) {
		this.datas = datas;
	}

	public int getCount() {
		return datas.size();
	}

	public T getItem(int position) {
		return datas.get(position);
	}

	public abstract View getView(FlowLayout parent, int position, T t);

	/** 设定选中的位置，并按它重建标签 */
	public void setSelectedList(Set<Integer> positions) {
		checkedPositions.clear();
		checkedPositions.addAll(positions);
		notifyDataChanged();
	}

	/** 数据变了：TagFlowLayout 重建标签，选中状态回到 setSelectedList 设定的位置 */
	public void notifyDataChanged() {
		if (layout != null) {
			layout.rebuild();
		}
	}
}
