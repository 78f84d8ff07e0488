/*
 * Small UI helpers: a short toast, a long toast that shows a server error code and its remark on
 * two lines, a progress dialog that the caller shows and dismisses, and a check for mounted
 * external storage.
 */
package com.elbero.sdd.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

/**
 * 
 * 说明:提示框工具类
 * 
 */
public class DialogUtil {

	/**
	 * 弹出提示信息
	 */
	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示服务器返回的错误代码和说明
	 */
	public static void showMessage(Context context, String resultNo, String resultRemark) {
		// The code and the remark are separated by a line break, and the toast uses LENGTH_LONG to
		// leave time to read both.
		Toast.makeText(context, "错误代码：" + resultNo + "\n" + resultRemark, Toast.LENGTH_LONG).show();
	}

	/**
	 * 创建加载框，由调用者显示和关闭
	 * 
	 * @param msg 提示文字，不传时显示"加载中..."
	 */
	public static Dialog createLoadingDialog(Context context, String... msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		// Only the first vararg is used; with no argument the default loading text is shown, and
		// any extra arguments are ignored.
		dialog.setMessage(msg.length > 0 ? msg[0] : "加载中...");
		// Touching outside does not close the dialog, but the back key still cancels it because
		// setCancelable is left at its default.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 判断存储卡是否可用
	 */
	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
