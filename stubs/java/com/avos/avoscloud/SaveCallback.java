/* 代替 LeanCloud 推送/统计 SDK（com.avos.avoscloud）的 SaveCallback：该库无法获取，这里是按调用方写的简版，不联网 */
package com.avos.avoscloud;

/** 后台保存完成后的回调；成功时 e 为 null */
public abstract class SaveCallback {

	public abstract void done(AVException e);
}
