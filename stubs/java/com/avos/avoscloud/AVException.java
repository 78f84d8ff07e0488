/* 代替 LeanCloud 推送/统计 SDK（com.avos.avoscloud）的 AVException：该库无法获取，这里是按调用方写的简版，不联网 */
package com.avos.avoscloud;

/** 云端操作的错误；这里保存总是成功，不会抛出 */
public class AVException extends Exception {
}
