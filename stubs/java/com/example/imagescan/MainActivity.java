/* 代替图片浏览库 com.example.imagescan 的 MainActivity：该库无法获取，这里是按调用方写的简版，界面用代码搭，不用布局文件 */
package com.example.imagescan;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 列出本机的图片，最多勾选 remind 张(没有或为 0 时不限)；点“确定”以 RESULT_OK 返回，勾选的文件路径（ArrayList<String>）放在 "dataList" 里。
 */
public class MainActivity extends Activity {

	private final List<String> imagePaths = new ArrayList<String>();
	private final ArrayList<String> dataList = new ArrayList<String>();
	private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(60);
	private final ExecutorService loader = Executors.newFixedThreadPool(2);
	private int remind;
	private int cellSize;
	private Button confirmButton;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remind = getIntent().getIntExtra("remind", 0);
		cellSize = getResources().getDisplayMetrics().widthPixels / 3;
		queryImages();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("选择图片");
		title.setTextSize(18);
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, cellSize / 12, 0, cellSize / 12);
		root.addView(title);

		FrameLayout content = new FrameLayout(this);
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		TextView empty = new TextView(this);
		empty.setText("没有找到图片");
		empty.setGravity(Gravity.CENTER);
		content.addView(grid);
		content.addView(empty);
		grid.setEmptyView(empty);
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		confirmButton = new Button(this);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("dataList", dataList);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(confirmButton);
		setContentView(root);

		adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(imagePaths.get(position));
			}
		});
		updateConfirmText();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		loader.shutdownNow();
	}

	/** 从媒体库读出所有图片的文件路径，新的在前 */
	private void queryImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					imagePaths.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
	}

	private void toggle(String path) {
		if (dataList.contains(path)) {
			dataList.remove(path);
		} else if (remind > 0 && dataList.size() >= remind) {
			Toast.makeText(this, "最多只能选择" + remind + "张图片", Toast.LENGTH_SHORT).show();
			return;
		} else {
			dataList.add(path);
		}
		adapter.notifyDataSetChanged();
		updateConfirmText();
	}

	private void updateConfirmText() {
		confirmButton.setText("确定(" + dataList.size() + (remind > 0 ? "/" + remind : "") + ")");
	}

	/** 在后台按格子大小解码缩略图，解好后若该格还显示这张图就放上去 */
	private void loadThumbnail(final ImageView imageView, final String path) {
		imageView.setTag(path);
		Bitmap cached = thumbnails.get(path);
		imageView.setImageBitmap(cached);
		if (cached != null) {
			return;
		}
		loader.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decodeThumbnail(path, cellSize);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							thumbnails.put(path, bitmap);
						}
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap decodeThumbnail(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				cell = new FrameLayout(MainActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				ImageView imageView = new ImageView(MainActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(imageView, new FrameLayout.LayoutParams(cellSize, cellSize));
				// 勾选框只显示状态，点击由格子处理
				CheckBox checkBox = new CheckBox(MainActivity.this);
				checkBox.setClickable(false);
				checkBox.setFocusable(false);
				cell.addView(checkBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			}
			String path = imagePaths.get(position);
			loadThumbnail((ImageView) cell.getChildAt(0), path);
			((CheckBox) cell.getChildAt(1)).setChecked(dataList.contains(path));
			return cell;
		}
	}
}
