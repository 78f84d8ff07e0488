/*
 * Shows square thumbnails with a side of size pixels. The literal path "default" draws the system
 * add icon for the add-photo cell. Every other path loads through ImageLoader, scaled for size by
 * size, with headpic_default shown until the image arrives or if it fails.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.elbero.sdd.R;
import com.elbero.sdd.common.ImageLoader;

import java.util.List;

/**
 * 订单照片的缩略图列表，边长为 size 像素；路径 "default" 是添加照片的格子
 */
public class PictureAdapter extends BaseListAdapter<String> {

	private int size;

	public PictureAdapter(Context context, List<String> paths, int size) {
		super(context, paths, R.layout.item_picture);
		this.size = size;
	}

	@Override
	protected void bindView(View view, int position, String path) {
		ImageView imageView = (ImageView) view.findViewById(R.id.iv_picture);
		// The layout params are changed in place on every bind and take effect on the next layout
		// pass.
		imageView.getLayoutParams().width = size;
		imageView.getLayoutParams().height = size;
		if ("default".equals(path)) {
			imageView.setImageResource(android.R.drawable.ic_menu_add);
		} else {
			ImageLoader.getInstance(context).displayImage(imageView, path, R.drawable.headpic_default, size, size);
		}
	}
}
