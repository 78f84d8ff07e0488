/*
 * Edits an engineer's profile. The JSON in the "data" extra fills the form on creation, and picker
 * screens write back into the shared fields through onActivityResult, onNewIntent and the
 * CustomBroadCast callback onAreaSelected. update() validates the form, then starts a chain:
 * uploadAvatar, then onAvatarReady, then submitMemberInfo, with each network step run by
 * RequestTask on a new thread and answered through a Handler. A successful save leads to real-name
 * verification when EngineerAudit is -1, and to MainActivity otherwise. The activity registers
 * with CustomBroadCast in loadUserInfo and unregisters in onDestroy.
 */
package com.elbero.sdd.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.IphoneDialogBuilder;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.common.ImageLoader;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.receiver.CustomBroadCast;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.FileUtil;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUpdateActivity extends UserInfoBaseActivity implements CustomBroadCast.ContextListener{
	String areaName;
	/**
	 * Written only when a picker returns result code 2: slot 0 takes the returned id and slot 1 is
	 * set to -1.
	 */
	int areaIds[];
	
	/**工程师类型的id*/
	private String engineerPath;
	/**头像路径*/
	String headpicPath = "";
	/**性别*/
	private int sex = 1;
	/**
	 * Held as yyyy-MM-dd text; selectBirthday splits it on "-" to seed the picker.
	 */
	private String birthday;
	/**
	 * Seed values for the date picker; birthMonth is 0-based, as Calendar and DatePickerDialog use
	 * it.
	 */
	private int birthYear;
	private int birthMonth;
	private int birthDay;
	
	private int userRole = 0;
	
	private ImageView headpicView;
	private EditText nicknameEdit;
	private TextView serviceAreaView;
	private ImageButton okButton;
	private RadioGroup sexGroup;
	private RadioButton maleButton,femaleButton;
	private TextView birthdayView;
	private EditText qqEdit;
	private EditText phoneEdit;
	private EditText certificateNameEdit;
	private EditText yearsEdit;
	private TextView statusView;
	private TextView engineerTypeView;
	private Button nextButton;
	private Button realNameButton;
	private LinearLayout popLayout;
	
	private String qq;
	private String tel;
	private String certificateName;
	private String employmentYears;
	private String areaText;
	private String areaPath;
	/**
	 * -1 selects the first-time flow; 0, 1 and 2 are the audit states listed in loadUserInfo.
	 */
	private int engineerAudit;
	private int identityAudit;
	private String fullName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_update);
		initViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		headpicPath = intent.getStringExtra("headpicPath");
		// Passes the view's height as both size arguments.
		ImageLoader.getInstance(this).displayImage(headpicView, headpicPath, R.drawable.headpic_default, headpicView.getHeight(), headpicView.getHeight());
	}

	private void initViews() {
		// findViews must run first, because loadUserInfo writes into the views it looks up.
		findViews();
		loadUserInfo();
	}
	
	private void findViews() {
		headpicView = (ImageView) findViewById(R.id.iv_headpic);
		popLayout = (LinearLayout) findViewById(R.id.ll_popLayout);
		engineerTypeView = (TextView) findViewById(R.id.tv_enginnerType);
		nicknameEdit = (EditText) findViewById(R.id.et_nickname);
		serviceAreaView = (TextView) findViewById(R.id.tv_serviceArea);
		okButton = (ImageButton) findViewById(R.id.ib_ok);
		nextButton = (Button) findViewById(R.id.btn_next);
		realNameButton = (Button) findViewById(R.id.btn_realname);
		qqEdit = (EditText) findViewById(R.id.et_qq);
		sexGroup = (RadioGroup) findViewById(R.id.rg_sex);
		maleButton = (RadioButton) findViewById(R.id.male);
		femaleButton = (RadioButton) findViewById(R.id.female);
		// Keeps sex at 1 for male and 0 for female; RadioGroup.check in loadUserInfo also fires
		// this listener.
		sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == maleButton.getId()){
					sex = 1;
				}else if(checkedId == femaleButton.getId()){
					sex = 0;
				}
			}
		});
		birthdayView = (TextView) findViewById(R.id.tv_birthday);
		statusView = (TextView) findViewById(R.id.tv_status);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		certificateNameEdit = (EditText) findViewById(R.id.et_engineerName);
		yearsEdit = (EditText) findViewById(R.id.et_employmentYears);
	}

	/**
	 * Kept so that realName can forward the same JSON to RealNameActivity.
	 */
	private JSONObject engineerInfo;
	
	private void loadUserInfo(){
		// Registered before the form is filled so area broadcasts reach onAreaSelected; onDestroy
		// unregisters.
		CustomBroadCast.getInstance().register(this);
		userRole = PrefsStore.getInstance(this).getUserType();
		try {
			engineerInfo = new JSONObject(getIntent().getStringExtra("data"));
			
			Logger.logInfo("UserInfoUpdateActivity", "engInfo == " + engineerInfo.toString());
			
			engineerAudit = engineerInfo.getInt("EngineerAudit");//工程师信息审核状态,0:待审核 1:审核通过 2:审核失败
			identityAudit = engineerInfo.getInt("IdentityAudit");
			
			// -1 is not one of the three states above; it selects the first-time flow, showing
			// Next and hiding OK and real-name.
			if(engineerAudit == -1){
				nextButton.setVisibility(View.VISIBLE);
				okButton.setVisibility(View.GONE);
				realNameButton.setVisibility(View.GONE);
			}else{
				nextButton.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);
				realNameButton.setVisibility(View.VISIBLE);
			}
			
			// Any other value leaves the status text as the layout set it.
			if(engineerAudit == 0){
				statusView.setText("工程师信息等待审核");
			}else if(engineerAudit == 1){
				statusView.setText("工程师信息审核通过");
			}else if(engineerAudit == 2){
				statusView.setText("工程师信息审核失败");
			}
			
			nicknameEdit.setText(engineerInfo.getString("FullName"));
			// Puts the cursor after the loaded text; the same is done for each edit field below.
			nicknameEdit.setSelection(nicknameEdit.getText().length());
			sex = engineerInfo.getInt("Sex");
			// Any Sex value other than 1 selects female.
			if(sex == 1){
				sexGroup.check(maleButton.getId());
			}else{
				sexGroup.check(femaleButton.getId());
			}
			birthday = DateUtil.formatIsoDate(engineerInfo.getString("Birthday"), 1);
			birthdayView.setText(birthday);
			qq = engineerInfo.getString("QQ");
			qqEdit.setText(qq);
			qqEdit.setSelection(qqEdit.getText().length());
			tel = engineerInfo.getString("Tel");
			phoneEdit.setText(tel);
			phoneEdit.setSelection(phoneEdit.getText().length());
			certificateName = engineerInfo.getString("CertificateName");
			certificateNameEdit.setText(certificateName);
			certificateNameEdit.setSelection(certificateNameEdit.getText().length());
			employmentYears = engineerInfo.getString("EmploymentYears");
			yearsEdit.setText(employmentYears);
			yearsEdit.setSelection(yearsEdit.getText().length());
			areaText = engineerInfo.getString("AreaText");
			areaPath = engineerInfo.getString("AreaPath");
			serviceAreaView.setText(areaText);
			engineerPathName = engineerInfo.getString("EngineerPathName");
			engineerPath = engineerInfo.getString("EngineerPath");
			engineerTypeName = engineerInfo.getString("EngineerTypeName");
			engineerType = engineerInfo.getString("EngineerType");
			
			// Strips one trailing comma for display; for example "A,B," shows as "A,B".
			if(engineerPathName.endsWith(",")){
				engineerTypeView.setText(engineerPathName.substring(0, engineerPathName.length() - 1));
			}else{
				engineerTypeView.setText(engineerPathName);
			}
			headpicPath = engineerInfo.getString("Avatar");
			ImageLoader.getInstance(this).displayImage(headpicView, headpicPath, R.drawable.headpic_default);
				
		 } catch (JSONException e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * Called by memberUpdateHandler after a successful save. The first-time flow goes on to
	 * real-name verification; otherwise MainActivity is brought forward with CLEAR_TOP and the
	 * "userinfoupdate" flag, and this screen finishes.
	 */
	protected void navigateAfterUpdate() {
		if(engineerAudit == -1){
			realName(null);
		}else{
			Intent intent = new Intent(this,MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("userinfoupdate", true);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		}
	}

	/**
	 * Shared by both network steps; each request replaces it, and the handlers dismiss it.
	 */
	private Dialog progressDialog;
	
	/**
	 * First step after validation, and the place where the avatar step decides between uploading
	 * and skipping.
	 */
	private void uploadAvatar(){
		// A path already on the server (an http URL) is not uploaded again; anything else is read as a
		// local file.
		if(headpicPath.startsWith("http")){
			//已经是网络图片,直接进行接下来的步骤
			onAvatarReady();
		}else{
			try {
				JSONObject params = new JSONObject();
				// Sends the file content as Base64 with its extension and the session token under
				// the action "Update_Avatar".
				params.put("binaryData", FileUtil.readFileAsBase64(headpicPath));
				params.put("extName", FileUtil.getFileExtension(headpicPath));
				params.put("Token", PrefsStore.getInstance(this).getToken());
				new Thread(new RequestTask(avatarUploadHandler, params, "Update_Avatar")).start();
				
				// The reply is handled on the main thread only after this method returns, so the
				// dialog is assigned before the handler dismisses it.
				progressDialog = DialogUtil.createLoadingDialog(this, new String[]{"上传头像中..."});
				progressDialog.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reached directly for http paths, or from avatarUploadHandler once an upload succeeds.
	 */
	private void onAvatarReady() {
		submitMemberInfo();
	}
	
	/**校验输入并更新用户信息*/
 	public void update(View view){
 		// Copies the form into the fields that submitMemberInfo sends. The checks run in order,
 		// and the first failing one shows a toast and stops the save.
 		areaName = serviceAreaView.getText().toString().trim();
 		fullName = nicknameEdit.getText().toString().trim();
 		birthday = birthdayView.getText().toString();
 		tel = phoneEdit.getText().toString().trim();
 		certificateName = certificateNameEdit.getText().toString().trim();
 		employmentYears = yearsEdit.getText().toString().trim();
 		if(headpicPath == null || headpicPath.isEmpty()){
 			DialogUtil.showToast(this, "请上传头像哦");
 		}else if(fullName.isEmpty()){
 			DialogUtil.showToast(this, "请填写名字！");
 		}else if(birthday.isEmpty()){
 			DialogUtil.showToast(this, "请选择生日！");
 		}else if(tel.isEmpty() || !tel.matches("^1[345789]\\d{9}$")){
 			DialogUtil.showToast(this, "请输入正确的手机号！");
 		}else if(areaName.isEmpty()){
 			DialogUtil.showToast(this, "请选择您所在城市！");
 		}else if(engineerType == null || engineerType.isEmpty()){
 			DialogUtil.showToast(this, "请选择工程师类型！");
 		}else if(!employmentYears.matches("\\d{1,9}")){
 			DialogUtil.showToast(this, "请输入正确的工作年限！");
 		}else{
 	 		uploadAvatar();
 		}
 	}
 	
 	/**
 	 * what == 1 means a reply body arrived. ResultNo "00000000" counts as success, and any other
 	 * code is shown with its remark. The dialog opened by submitMemberInfo is dismissed first.
 	 */
 	private Handler memberUpdateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			
			Bundle bundle = msg.getData();
			if(msg.what == 1){
				try {
					JSONObject result = new JSONObject(bundle.getString("data"));
					// get returns the raw value, so only the string "00000000" matches, not a
					// number.
					if("00000000".equals(result.get("ResultNo"))){
						navigateAfterUpdate();
					}else{
						DialogUtil.showMessage(UserInfoUpdateActivity.this, result.getString("ResultNo"), result.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				DialogUtil.showToast(UserInfoUpdateActivity.this, "网络不太好哦，请检查~");
			}
		}
 	};
 	
 	/**提交修改信息到服务器*/
	public void submitMemberInfo(){
		// Sends the validated values, the area and engineer paths chosen by the pickers, and the
		// QQ text read fresh from its field.
		JSONObject info = new JSONObject();
		try {
			info.put("FullName", fullName);
			info.put("Sex", sex);
			info.put("Birthday", birthday);
			info.put("QQ", qqEdit.getText().toString().trim());
			info.put("Tel", tel);
			info.put("CertificateName", certificateName);
			info.put("AreaPath", areaPath);
			info.put("EngineerPath", engineerPath);
			info.put("EngineerType", engineerType);
			info.put("MemberID", PrefsStore.getInstance(this).getMemberId());
			info.put("Token", PrefsStore.getInstance(this).getToken());
			// update() lets through only plain digits that fit an int.
			info.put("EmploymentYears", Integer.parseInt(employmentYears));
			info.put("UserType", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new RequestTask(memberUpdateHandler, info, "Update_Member")).start();
	
		progressDialog = DialogUtil.createLoadingDialog(this, new String[]{"上传资料中..."});
		progressDialog.show();
	}

	/**获取服务区域*/
	public void selectServiceArea(View view) {
		// The three buttons open SelectProvinceActivity with "from" set to 3, 2 or 1 for
		// province-city-district, province-city or province only. It is started without a result,
		// so onAreaSelected is where areaName and areaPath get written.
		new IphoneDialogBuilder(this)
				.setTitle("温馨提示")
				.setMessage(getResources().getString(R.string.serviceAreaSelection))
				.setPositiveButton("省市区级", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(UserInfoUpdateActivity.this, SelectProvinceActivity.class);
							intent.putExtra("from", 3);
							startActivity(intent);
							overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					}
				}).setNeutralButton("省市级", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(UserInfoUpdateActivity.this, SelectProvinceActivity.class);
							intent.putExtra("from", 2);
							startActivity(intent);
							overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					}
				}).setNegativeButton("省级", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(UserInfoUpdateActivity.this, SelectProvinceActivity.class);
						intent.putExtra("from", 1);
						startActivity(intent);
						overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					}
				}).create().show();
	}
	
	/**获取所有工程师类型*/
 	public void selectEnginnerType(View view){
 		// Passes the current comma-separated selections as arrays; for example, "3,5" becomes
 		// {"3","5"}. The reply comes back in onActivityResult under result code 0.
 		Intent intent = new Intent(this, SelectTypeActivity.class);
 		if(engineerType != null){
 			intent.putExtra("skillType", engineerType.split(","));
 		}
 		if(engineerPath != null){
 			intent.putExtra("engPath", engineerPath.split(","));
 		}
 		startActivityForResult(intent, 1);
 	}

 	/**更换头像*/
	public void selectHeadpic(View view) {
		// onActivityResult matches this reply on result code 8, not on the request code.
		startActivityForResult(new Intent(this,SelectPicPopupWindow.class), 8);
	}
	
	/**选择生日*/
	public void selectBirthday(View view){
		// Seeds the picker from the shown date, for example "1990-07-15" gives 1990, 6, 15; if the
		// text is empty, it uses today.
		birthday = birthdayView.getText().toString().trim();
		if(birthday.isEmpty()){
			Calendar calendar = Calendar.getInstance();
			birthYear = calendar.get(Calendar.YEAR);
			birthMonth = calendar.get(Calendar.MONTH);
			birthDay = calendar.get(Calendar.DATE);
		}else{
			String[] times = birthday.split("-");
			birthYear = Integer.parseInt(times[0]);
			birthMonth = Integer.parseInt(times[1]) - 1;
			birthDay = Integer.parseInt(times[2]);
		}
		
		// No date listener is set; the confirm button reads the picker directly.
		final DatePickerDialog datePickerDialog = new DatePickerDialog(this,R.style.MyDatePickerStyle, null,birthYear, birthMonth, birthDay);
		datePickerDialog.setCancelable(true);
        datePickerDialog.setCanceledOnTouchOutside(true);
		// Writes a zero-padded date: year 2001, picker month 2, day 5 becomes "2001-03-05".
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = datePickerDialog.getDatePicker();
                int year = datePicker.getYear();
                int month = datePicker.getMonth() + 1;  // 0-based
                int day = datePicker.getDayOfMonth();
                birthday = year + "-" + (month > 9 ? month : "0" + month) + "-" + (day > 9 ? day : "0" + day);
                
                birthdayView.setText(birthday);
			}
		});
		datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					
			}
		});
		
		/**设置日期的最大值*/
		DatePicker dp = datePickerDialog.getDatePicker();
		// Today is the latest selectable date, so no future birthday can be chosen.
		dp.setMaxDate(new Date().getTime());
		datePickerDialog.show();
	}
	
	private String engineerPathName;
	private String engineerTypeName;
	private String engineerType;
	
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
	    if(data != null){
		    if(resultCode == 0){
		    	engineerPath = data.getStringExtra("EngineerPath");
		    	engineerType = data.getStringExtra("SkillType");
		    	engineerTypeView.setText(data.getStringExtra("name"));
		    }else if(resultCode == 2){
		    	// Allocated on the first area result only.
		    	if(areaIds == null){
					areaIds = new int[2];
					areaIds[0] = 0;
					areaIds[1] = 0;
				}
		    	areaIds[0] = data.getIntExtra("id",0);
		    	areaIds[1] = -1;
		    	serviceAreaView.setText(data.getStringExtra("name"));
		    }else if(resultCode == 8){//选择头像
		    	// A path not starting with http is uploaded by the next save.
		    	headpicPath = data.getStringExtra("headpicPath");
		    	ImageLoader.getInstance(this).displayImage(headpicView, headpicPath, R.drawable.headpic_default);
		    }
	    }
 	}
	
 	/**退出修改用户信息*/
 	public void exit(View view){
 		// Asks before leaving; choosing yes discards the edits by finishing the activity.
 		new IphoneDialogBuilder(this)
		.setMessage(getString(R.string.abandon_update))
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserInfoUpdateActivity.this.finish();
		 		UserInfoUpdateActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
 	}
 	
 	/**实名认证*/
 	public void realName(View view){
 		Intent intent = new Intent(this, RealNameActivity.class);
 		intent.putExtra("data", engineerInfo.toString());
 		startActivity(intent);
 		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
 	}
 	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press opens the exit dialog; key repeats are ignored.
		if( (keyCode == KeyEvent.KEYCODE_BACK ) && (event.getRepeatCount() == 0)){
			exit(null);
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing at destroy time is dismissed here.
		CustomBroadCast.getInstance().unregister(this);
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this); // 手动统计页面
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this); // 手动统计页面
	}

	@Override
	public void onAreaSelected(Intent data) {
		areaName = data.getStringExtra("selectName");
    	areaPath = data.getStringExtra("areaPath");
    	serviceAreaView.setText(areaName);
	}
	
	/**
	 * Success continues to onAvatarReady, which opens a new dialog for the member update. A server
	 * error shows its code and remark, and a failed request asks the user to upload again.
	 */
	private Handler avatarUploadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			Bundle bundle = msg.getData();
			if(msg.what == 1){
				try {
					JSONObject result = new JSONObject(bundle.getString("data"));
					if("00000000".equals(result.get("ResultNo"))){
						onAvatarReady();
					}else{
						DialogUtil.showMessage(UserInfoUpdateActivity.this, result.getString("ResultNo"), result.getString("ResultRemark"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				DialogUtil.showToast(UserInfoUpdateActivity.this, "头像上传失败，请重新上传头像");
			}
		}
	};
}
