/*
 * Singleton wrapper over the SharedPreferences file "saveInfo" that stores login and profile
 * values under fixed keys. Each setter writes one key and calls commit, which writes
 * synchronously. When a key is unset, getters return "" for strings, false for rememberpwd, 0 for
 * ints and true for firstenter. Both prefs and editor are static, so every caller works on the
 * same file.
 */
package com.elbero.sdd.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * 说明:配置文件管理类
 * 
 */
public class PrefsStore {

	private static PrefsStore instance;
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;

	private PrefsStore(Context context) {
		// The Context is used only on the first getInstance call; later calls ignore the one they
		// pass.
		prefs = context.getSharedPreferences("saveInfo", Context.MODE_PRIVATE);
	}

	public static PrefsStore getInstance(Context context) {
		if (instance == null) {
			instance = new PrefsStore(context);
		}

		// A fresh Editor is taken on every getInstance call, so setters use the editor from the
		// latest call. Each setter commits right away, so switching editors leaves no edit
		// pending.
		editor = prefs.edit();
		return instance;
	}

	/**
	 * Key names are instance fields set when the singleton is constructed, and changing one
	 * changes where existing values are looked up.
	 */
	private String firstEnterKey = "firstenter";

	/**
	 * 设置是否第一次进入
	 * 
	 * @param value
	 */
	public void setFirstEnter(boolean value) {
		editor.putBoolean(firstEnterKey, value);
		editor.commit();
	}

	/**
	 * 获取是否第一次进入
	 * 
	 * @return
	 */
	public boolean isFirstEnter() {
		// Unset reads as true, so a fresh install counts as a first entry until
		// setFirstEnter(false) is called.
		return prefs.getBoolean(firstEnterKey, true);
	}

	// ========================= Token ===============================
	private String tokenKey = "token";

	public void setToken(String value) {
		editor.putString(tokenKey, value);// 重新设置
		editor.commit();// 提交修改
	}

	public String getToken() {
		// Unset gives "", the same value goToLogin writes to clear the token.
		return prefs.getString(tokenKey, "");// 读配置文件
	}

	private String usernameKey = "username";

	public void setUsername(String value) {
		editor.putString(usernameKey, value);
		editor.commit();
	}

	public String getUsername() {
		return prefs.getString(usernameKey, "");
	}

	private String useridKey = "userid";

	private String passwordKey = "password";

	/**
	 * 设置密码
	 * 
	 * @param value
	 */
	public void setPassword(String value) {
		editor.putString(passwordKey, value);
		editor.commit();
	}

	/**
	 * 获取密码
	 * 
	 * @return
	 */
	public String getPassword() {
		return prefs.getString(passwordKey, "");
	}

	private String skillTypeKey = "skilltype";

	/**
	 * 设置技能类型
	 * 
	 * @param value
	 */
	public void setSkillType(String value) {
		editor.putString(skillTypeKey, value);
		editor.commit();
	}

	/**
	 * 获取技能类型
	 * 
	 * @return
	 */
	public String getSkillType() {
		return prefs.getString(skillTypeKey, "");
	}

	private String engineerTypeKey = "enginnertype";

	/**
	 * 设置工程师类型
	 * 
	 * @param value
	 */
	public void setEngineerType(String value) {
		editor.putString(engineerTypeKey, value);
		editor.commit();
	}

	private String serviceAreaKey = "servicearea";

	public void setServiceArea(String value) {
		editor.putString(serviceAreaKey, value);
		editor.commit();
	}

	public String getServiceArea() {
		return prefs.getString(serviceAreaKey, "");
	}

	private String areaPathKey = "areapath";
	/**
	 * The int is stored as text, so setMemberId(42) makes getMemberId return "42". memberIdKey is
	 * declared further down, which works because only methods read it, after construction.
	 */
	public void setMemberId(int value) {
		editor.putString(memberIdKey ,""+ value);
		editor.commit();
	}

	public String getMemberId() {
		return prefs.getString(memberIdKey, "");
	}

	private String rememberPwdKey = "rememberpwd";

	public void setRememberPwd(boolean value) {
		editor.putBoolean(rememberPwdKey, value);
		editor.commit();
	}

	/**
	 * Defaults to false, so autoLogin sends the user to the login screen until this has been set
	 * true.
	 */
	public boolean isRememberPwd() {
		return prefs.getBoolean(rememberPwdKey, false);
	}

	private String plainPasswordKey = "nono";

	/**
	 * 
	 * @param value
	 */
	public void setPlainPassword(String value) {
		editor.putString(plainPasswordKey, value);
		editor.commit();
	}

	public String getPlainPassword() {
		return prefs.getString(plainPasswordKey, "");
	}

	public void setAreaPath(String value) {
		editor.putString(areaPathKey, value);
		editor.commit();
	}

	public String getAreaPath() {
		return prefs.getString(areaPathKey, "");
	}

	private String userTypeKey = "usertype";

	/**
	 * Defaults to 0 when no login has stored a UserType.
	 */
	public int getUserType() {
		return prefs.getInt(userTypeKey, 0);
	}

	public void setUserType(int value) {
		editor.putInt(userTypeKey, value);
		editor.commit();
	}

	private String engineerInfoKey = "engineerinfo";

	// 设置工程师信息
	public void setEngineerInfo(String value) {
		editor.putString(engineerInfoKey, value);
		editor.commit();
	}

	private String realNameKey = "realname";
	private String memberIdKey = "memberid";

	/**
	 * 
	 * @param value
	 */
	public void setRealNameAuthentication(int value) {
		editor.putInt(realNameKey, value);
		editor.commit();
	}

	public int getRealNameAuthentication() {
		return prefs.getInt(realNameKey, 0);// 设置默认的值为0
	}

	private String statusKey = "status";

}
