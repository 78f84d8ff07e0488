/*
 * Shows a small popup screen that gets one image, from the camera or from a picker, and hands it
 * back to the caller through setResult. The "from" extra, kept in fromType, decides the route.
 * With 0, the image goes through the system crop screen and the compressed crop path is returned
 * under code 8. Otherwise the camera's file path comes back under code 10, and the picker's own
 * result data is passed through under code 12. Request codes 10 (camera), 12 (picking) and 8
 * (cropping) tie the steps together in onActivityResult, while photoPath and headPicPath hold the
 * files between steps and survive recreation.
 */
package com.elbero.sdd.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elbero.sdd.R;
import com.elbero.sdd.common.ActivityStack;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.common.ImageFileUtils;
import com.elbero.sdd.common.PathUtils;
import com.elbero.sdd.util.DensityUtil;
import com.elbero.sdd.util.Logger;

import java.io.File;
import java.io.IOException;

public class SelectPicPopupWindow extends Activity implements View.OnClickListener {

	private Button takePhotoButton, pickPhotoButton;
	private LinearLayout popLayout;
	/**
	 * photoPath is where the camera writes; it is set in takePhoto. headPicPath is the crop
	 * output; it is set in cropImage and compressed in finishWithHeadPic.
	 */
	String photoPath, headPicPath;
	Uri cropUri;
	/**
	 * 0 selects the crop flow, and 1 also swaps the picker for the image scan screen. Any other
	 * value acts like 1, except that it uses the normal picker.
	 */
	int fromType; // 操作来源

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.activities.add(this);
		setContentView(R.layout.addpicture);
		takePhotoButton = (Button) findViewById(R.id.btn_take_photo);
		pickPhotoButton = (Button) findViewById(R.id.btn_pick_photo);
		popLayout = (LinearLayout) findViewById(R.id.pop_layout);
		popLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),
						"提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
			}
		});

		// 添加选择窗口范围监听可以优先获取触点，即不再执行onTouchEvent()函数，点击其他地方时执行onTouchEvent()函数销毁Activity
		// 添加按钮监听
		pickPhotoButton.setOnClickListener(this);
		takePhotoButton.setOnClickListener(this);
		
		fromType = getIntent().getIntExtra("from", 0);
		// The camera or crop app may outlive this process; the file it writes to comes back here.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photoPath");
			headPicPath = savedInstanceState.getString("headPicPath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
		outState.putString("headPicPath", headPicPath);
	}

	// 实现onTouchEvent触屏函数但点击屏幕时销毁本Activity
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch the views did not consume closes the popup without setting a result, so the
		// caller receives a cancel.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			takePhoto();
			break;
		case R.id.btn_pick_photo:
			if(fromType==1){
				openImageScan();
			}else{
				pickPhoto();
			}
			break;
		default:
			break;
		}
	}

	// 拍照
	private void takePhoto() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File outDir = PathUtils.getCacheDir(this,
					"thumbnails/takePhoto");
			// Each shot gets its own file name from ImageFileUtils.getFileName(), inside the
			// takePhoto cache folder.
			photoPath = outDir.getPath() + File.separator
					+ ImageFileUtils.getFileName()
					+ ".jpg";
			File photo = new File(photoPath);
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			Logger.logDebug("uri", Uri.fromFile(photo).toString());
			// "output" is the camera's target-file extra, so the picture is written to photoPath
			// and the result intent does not need to carry it.
			intent.putExtra("output", Uri.fromFile(photo));
			startActivityForResult(intent, 10);

		} else {
			Toast.makeText(this, "sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
		}
	}

	// 挑选图片
	private void pickPhoto() {
		Intent intent;
		// Below KitKat, a content picker filtered to images is used; from KitKat on, the image is
		// picked straight from the external images store. Both reply on request code 12.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, 12);
	}
	
	// 打开图片浏览页选择图片
	private void openImageScan(){
		Intent intent = new Intent(SelectPicPopupWindow.this,
				com.example.imagescan.MainActivity.class);
		Bundle bundle = new Bundle();
		// Passes on the caller's "remind" value, or 0 if it is absent.
		bundle.putInt("remind", this.getIntent().getIntExtra("remind",0));
		intent.putExtras(bundle);
		startActivityForResult(intent,12);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results fall through, so the popup stays open for another try.
		if (resultCode == RESULT_OK) {
			if (requestCode == 12) {
				// When fromType is not 0, the whole intent is returned as the result, not just
				// this URI.
				Uri uri = data.getData();
				if(fromType==0){
					cropImage(uri);
				}else{
					setResult(12, data);
					finish();
				}
			} else if (requestCode == 10) {
				Logger.logDebug("cameia", "from=" + fromType);
				if(fromType==0){
					// The camera result is not read here; the picture is loaded from photoPath,
					// which onCreate restores if the activity was recreated.
					cropImage(Uri.fromFile(new File(photoPath)));
				}else{
					Intent intent =new Intent();// 创建Intent对象
					intent.putExtra("image", photoPath);
					setResult(10,intent); //回传请求码
					finish();// 销毁当前的activity：执行onDestory方法
				}
				
			} else if (requestCode == 8) {
				finishWithHeadPic();
			}
		}
	}
	
	private void finishWithHeadPic(){
		try {
			Intent intent = new Intent(SelectPicPopupWindow.this,
					UserInfoUpdateActivity.class);
			// The crop's output file is compressed, and the path that comes back is put in the
			// result under "headpicPath".
			intent.putExtra("headpicPath", ImageFileUtils.compressImage(headPicPath, SelectPicPopupWindow.this));
			setResult(8, intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		} catch (IOException e) {
			// If compression fails, only a toast appears and the popup stays open.
			DialogUtil.showToast(this, "图片压缩失败");
			e.printStackTrace();
		}
	}
	
	/**
	 * 图片剪切
	 */
	private void cropImage(Uri uri) {
		if (DialogUtil.isSdCardAvailable()) {
			File outDir = PathUtils.getCacheDir(this,
					"thumbnails/headpic");
			// The fixed file name means each crop overwrites the previous temp file.
			headPicPath = outDir.getPath() + File.separator + "temp_photo.jpg";
			Logger.logDebug("headpicPath", headPicPath);
			cropUri = Uri.parse("file:///" + headPicPath);// 转为URI
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");// uri是已经选择的图片Uri
			intent.putExtra("crop", "true");
			// The 1:1 ratio and the same dip2px(310) value for both sides keep the output square.
			intent.putExtra("aspectX", 1);// 裁剪框比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", DensityUtil.dip2px(this, 310.0F));// 输出图片大小
			intent.putExtra("outputY",  DensityUtil.dip2px(this, 310.0F));
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			// With this set to false the crop screen writes to cropUri instead of returning the
			// bitmap, which is why finishWithHeadPic reads headPicPath.
			intent.putExtra("return-data", false); // 设置为不返回数据
			intent.putExtra("output", cropUri);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			startActivityForResult(intent, 8);
		} else {
			DialogUtil.showToast(this, "未找到存储卡，无法存储照片！");
		}
	}

}
