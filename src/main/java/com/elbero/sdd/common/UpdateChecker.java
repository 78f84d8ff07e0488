/*
 * Checks for app updates. check posts the device type to the server on a background RequestTask,
 * and versionHandler compares the reply with the installed versionCode, showing a dialog only when
 * the server version is higher. Choosing to update downloads the package into the apk cache
 * directory on a worker thread. The result comes back through handler on the constructing thread,
 * where the progress dialog closes and the installer opens on success or a toast appears on
 * failure.
 */
package com.elbero.sdd.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.fiker.lib.iphoneDialog.IphoneDialogBuilder;

import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.FileDownloader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查版本更新，有新版本时提示下载并安装
 */
public class UpdateChecker {
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * A Handler created without a looper binds to the constructing thread, which therefore must
	 * have a Looper, normally the main thread.
	 */
	private Handler handler = new Handler();

	/**
	 * @param silent 已是最新版本或请求失败时不提示；MainActivity 只做这种静默检查
	 */
	public UpdateChecker(Context context, boolean silent) {
		this.context = context;
	}

	/**
	 * 向服务器查询最新版本
	 */
	public void check() {
		JSONObject params = new JSONObject();
		try {
			params.put("DeviceType", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new RequestTask(versionHandler, params, "GetNewVersion"))
				.start();
	}

	// 查询最新版本的回调
	private Handler versionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					JSONObject result = new JSONObject(msg.getData().getString(
							"data"));
					// The prompt appears only on result code "00000000" and a strictly higher
					// server version: 12 against an installed 11 prompts, while 11 against 11 does
					// nothing.
					if ("00000000".equals(result.getString("ResultNo"))
							&& result.getInt("VersionCode") > getVersionCode()) {
						showUpdateDialog(result.getString("VersionName"),
								result.getString("Url"),
								result.getString("Remark"));
					}
				} catch (JSONException e) {
					// A malformed reply or a missing field is only printed; non-success responses
					// and failed requests show nothing.
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 已安装版本的versionCode
	 */
	private int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the package cannot be found, so any positive server version would then
			// prompt.
			return 0;
		}
	}

	private void showUpdateDialog(String versionName, final String url,
			String remark) {
		new IphoneDialogBuilder(context).setTitle("发现新版本 " + versionName)
				.setMessage(remark)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						download(url);
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * 在子线程下载安装包，显示进度，完成后打开安装界面
	 */
	private void download(final String url) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载新版本...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The file name comes from the URL, so repeated downloads of the same URL reuse one cache
		// path.
		final String localPath = PathUtils.getCacheDir(context, "apk").getPath()
				+ File.separator + FileDownloader.fileNameFromUrl(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is handed to FileDownloader; a null result is treated as a
				// failed download.
				final File file = FileDownloader.downloadFile(url, localPath,
						progressDialog);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The dialog is dismissed on the handler's thread before branching, so it
						// closes on both success and failure.
						progressDialog.dismiss();
						if (file != null) {
							install(file);
						} else {
							DialogUtil.showToast(context, "下载失败，请稍后再试");
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 打开安装界面
	 */
	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when the stored context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
