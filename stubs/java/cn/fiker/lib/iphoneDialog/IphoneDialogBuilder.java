/* 代替仿 iPhone 对话框库 cn.fiker.lib.iphoneDialog 的 IphoneDialogBuilder：该库无法获取，这里建在系统的 AlertDialog.Builder 上 */
package cn.fiker.lib.iphoneDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** 对话框构造器，各 set 方法返回自身以便链式调用 */
public class IphoneDialogBuilder extends AlertDialog.Builder {

	public IphoneDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public IphoneDialogBuilder setTitle(CharSequence title) {
		super.setTitle(title);
		return this;
	}

	@Override
	public IphoneDialogBuilder setMessage(CharSequence message) {
		super.setMessage(message);
		return this;
	}

	@Override
	public IphoneDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setPositiveButton(text, listener);
		return this;
	}

	@Override
	public IphoneDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setNeutralButton(text, listener);
		return this;
	}

	@Override
	public IphoneDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setNegativeButton(text, listener);
		return this;
	}
}
