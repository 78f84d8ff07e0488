/*
 * Collects the fields of a service request (an entrust) on one form and posts them to the server
 * as a JSON request. Tapping a row opens PublishInputActivity or PublishTypeSelectActivity for a
 * result, or a date picker, or a level dialog that leads to SelectProvinceActivity. Each returned
 * value is stored in a String field and echoed into a TextView. The chosen area comes back
 * separately through the CustomBroadCast listener registered in onCreate. Sending checks the
 * String fields in a fixed order, builds the JSON, runs RequestTask on a new thread, and handles
 * its reply on messageHandler on the UI thread.
 */
package com.elbero.sdd.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.IphoneDialogBuilder;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.ui.PublishActivityStack;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.PrefsStore;
import com.elbero.sdd.receiver.CustomBroadCast;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CustomBroadCast.ContextListener so that area picks made in SelectProvinceActivity
 * reach onAreaSelected, since that screen is started without a result.
 */
public class PublishEntrustActivity extends PublishBaseActivity
		implements View.OnClickListener, CustomBroadCast.ContextListener{
	private TextView needTitleText, priceText, startTimeText, endTimeText, telText, extraText, contentText, contactText;
	private RadioButton fixActionRadio, biddingRadio;
	private TextView entrustTypeText;//服务类型
	/**
	 * These Strings, not the TextViews, are what validateAndSubmit checks and postEntrust sends,
	 * so each must be set whenever its TextView changes.
	 */
	private String startTime, endTime, address, needTitle, price, telValue, extraValue, content, contactName;
	ImageButton exitButton;
	Button sendButton;
	LinearLayout serviceAreaLayout, detailAddressLayout, skillTypeLayout, entrustTypeLayout,
	needTitleLayout, priceTypeLayout, priceLayout, startTimeLayout, endTimeLayout, telLayout, contentLayout, 
	contactLayout;
	RadioGroup priceTypeGroup;
	String selectedName;//地区名
	String areaPath;//地区path
	String servicePathName;//技能类型名
	String servicePath;//技能类型
	String entrustTypeName;//服务类型名
	String entrustType;//服务类型
	private Dialog progressDialog;
	/**
	 * Decides whether the price row is shown, whether price is validated, and whether Price is
	 * sent; it is also sent as Type.
	 */
	private int priceType = 0;//0-固定价格， 1-竞价
	private TextView serviceAreaText;
	private TextView addressText;
	private TextView skillTypeText;
	private String TAG = "PublishEntrustActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_entrust);
		// Registering before the views exist is enough because onAreaSelected only fires after the
		// user opens the area selection.
		CustomBroadCast.getInstance().register(this);
		initViews();
	}
	
	private void initViews(){
		exitButton = (ImageButton)findViewById(R.id.ib_exit);
		sendButton = (Button)findViewById(R.id.btn_send);
		serviceAreaLayout = (LinearLayout)findViewById(R.id.ll_service_area);
		detailAddressLayout = (LinearLayout)findViewById(R.id.ll_detail_address);
		skillTypeLayout = (LinearLayout)findViewById(R.id.ll_skill_type);
		entrustTypeLayout = (LinearLayout)findViewById(R.id.ll_entrust_type);
		needTitleLayout = (LinearLayout)findViewById(R.id.ll_need_title);
		priceTypeLayout = (LinearLayout)findViewById(R.id.ll_price_type);
		priceLayout = (LinearLayout)findViewById(R.id.ll_price);
		startTimeLayout = (LinearLayout)findViewById(R.id.ll_starttime);
		endTimeLayout = (LinearLayout)findViewById(R.id.ll_endtime);
		telLayout = (LinearLayout)findViewById(R.id.ll_tel);
		contentLayout = (LinearLayout)findViewById(R.id.ll_content);
		priceTypeGroup = (RadioGroup)findViewById(R.id.rg_price_type);
		contactLayout = (LinearLayout)findViewById(R.id.ll_contact);
		
		serviceAreaText = (TextView)findViewById(R.id.tv_publish_service_area);
		addressText = (TextView)findViewById(R.id.tv_publish_address);
		skillTypeText = (TextView)findViewById(R.id.tv_publish_skill_type);
		entrustTypeText = (TextView)findViewById(R.id.tv_publish_entrust_type);
		needTitleText = (TextView)findViewById(R.id.tv_publish_need_title);
		priceText = (TextView)findViewById(R.id.tv_publish_price);
		startTimeText = (TextView)findViewById(R.id.tv_publish_starttime);
		endTimeText = (TextView)findViewById(R.id.tv_publish_endtime);
		telText = (TextView)findViewById(R.id.tv_publish_tel);
		contentText = (TextView)findViewById(R.id.tv_publish_content);
		fixActionRadio = (RadioButton)findViewById(R.id.rb_fixaction);
		biddingRadio = (RadioButton)findViewById(R.id.rb_bidding);
		contactText = (TextView)findViewById(R.id.tv_publish_contact);
		
		exitButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		serviceAreaLayout.setOnClickListener(this);
		detailAddressLayout.setOnClickListener(this);
		skillTypeLayout.setOnClickListener(this);
		entrustTypeLayout.setOnClickListener(this);
		needTitleLayout.setOnClickListener(this);
		priceLayout.setOnClickListener(this);
		startTimeLayout.setOnClickListener(this);
		endTimeLayout.setOnClickListener(this);
		telLayout.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		
		contactLayout.setOnClickListener(this);
		
		// The initial check is made before the listener is attached, so it does not run the
		// listener and leaves priceLayout visibility as the layout sets it.
		if(priceType == 0){
			priceTypeGroup.check(fixActionRadio.getId());
		}else if(priceType == 1){
			priceTypeGroup.check(biddingRadio.getId());
		}
		// Keeps priceType and the price row in step: bidding hides the price row, and fixed price
		// shows it again.
		priceTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == fixActionRadio.getId()){
					priceType = 0;
					priceLayout.setVisibility(View.VISIBLE);
				}else if(checkedId == biddingRadio.getId()){
					priceType = 1;
					priceLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		// For text rows, the current TextView text is copied into its field first, so
		// startInputActivity can pass it as the initial "value".
		int resId = v.getId();
		switch(resId){
		case R.id.ib_exit:
			finishWithAnimation();
			break;
		case R.id.btn_send:
			validateAndSubmit();
			break;
		// The two numbers passed match because onActivityResult switches on the returned
		// resultCode, so the input screen must echo the same code back.
		case R.id.ll_need_title:
			needTitle = needTitleText.getText().toString().trim();
			startInputActivity(2, 2);
			break;
		case R.id.ll_price:
			price = priceText.getText().toString().trim();
			startInputActivity(3, 3);
			break;
		case R.id.ll_starttime:
			showStartDatePicker();
			break;
		case R.id.ll_endtime:
			showEndDatePicker();
			break;
		case R.id.ll_service_area:
			selectServiceArea();
			break;
		case R.id.ll_detail_address:
			address = addressText.getText().toString().trim();
			startInputActivity(1, 1);
			break;
		case R.id.ll_skill_type:
			// Request codes 11 and 12 match the result codes that onActivityResult reads as id and
			// name pairs for skill type and entrust type.
			startTypeSelectActivity(0, 11);
			break;
		case R.id.ll_entrust_type:
			startTypeSelectActivity(1, 12);
			break;
		case R.id.ll_contact:
			contactName = contactText.getText().toString().trim();
			startInputActivity(7, 7);
			break;
		case R.id.ll_tel:
			telValue = telText.getText().toString().trim();
			startInputActivity(4, 4);
			break;
		case R.id.ll_content:
			content = contentText.getText().toString().trim();
			startInputActivity(6, 6);
			break;
		default:break;
		}
		
	}
	/**
	 * Checks run in form order and stop at the first missing field with a toast, so only one
	 * problem is reported per tap; a null or empty field counts as missing.
	 */
	private void validateAndSubmit(){
		if(needTitle == null || needTitle.isEmpty()){
			DialogUtil.showToast(this, "请输入委托标题!");
			return;
		}
		// In bidding mode (priceType 1) an empty price is allowed, because the price row is
		// hidden.
		if(priceType == 0){//固定价格
			if(price == null || price.isEmpty()){
				DialogUtil.showToast(this, "请输入价格!");
				return;
			}
		}
		if(startTime == null || startTime.isEmpty()){
			DialogUtil.showToast(this, "请选择开始时间!");
			return;
		}
		if(endTime == null || endTime.isEmpty()){
			DialogUtil.showToast(this, "请选择结束时间!");
			return;
		}
		if(areaPath == null || areaPath.isEmpty()){
			DialogUtil.showToast(this, "请选择工作地点!");
			return;
		}
		if(address == null || address.isEmpty()){
			DialogUtil.showToast(this, "请输入详细工作地址!");
			return;
		}
		if(servicePath == null || servicePath.isEmpty()){
			DialogUtil.showToast(this, "请选择服务行业!");
			return;
		}
		if(entrustType == null || entrustType.isEmpty()){
			DialogUtil.showToast(this, "请选择服务类型!");
			return;
		}
		if(contactName == null || contactName.isEmpty()){
			DialogUtil.showToast(this, "请输入联系人!");
			return;
		}
		if(telValue == null || telValue.isEmpty()){
			DialogUtil.showToast(this, "请输入联系电话!");
			return;
		}
		if(content == null || content.isEmpty()){
			DialogUtil.showToast(this, "请填写工作内容!");
			return;
		}
		postEntrust();
	}
	
	/**
	 * Member id and token come from PrefsStore on each call; the other values come from the fields
	 * checked by validateAndSubmit.
	 */
	private void postEntrust(){
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("MemberID", PrefsStore.getInstance(this).getMemberId());
			jsonObject.put("Token", PrefsStore.getInstance(this).getToken());
			jsonObject.put("ServiceType", entrustType);
			jsonObject.put("ServicePath", servicePath);
			jsonObject.put("Title", needTitle);
			jsonObject.put("Type", priceType);
			// Price is only added for fixed-price requests, so a bidding request has no Price key
			// at all.
			if(priceType == 0){
				jsonObject.put("Price", price);
			}
			jsonObject.put("AreaPath", areaPath);
			jsonObject.put("Address", address);
			jsonObject.put("Content", content);
			jsonObject.put("ContectName", contactName);
			jsonObject.put("ContectTel", telValue);
			jsonObject.put("StartTime", startTime);
			jsonObject.put("EndTime", endTime);
			jsonObject.put("Requirement", "完美");
			jsonObject.put("Remark", "你帅吗？你漂亮吗？");
			jsonObject.put("IsCertificate", false);
			
			// The request runs off the UI thread, and RequestTask delivers its outcome to
			// messageHandler; the loading dialog is shown right after the thread starts.
			new Thread(new RequestTask(messageHandler, jsonObject, "UpdateCheckEntrust")).start();
			progressDialog = DialogUtil.createLoadingDialog(this, new String[]{"正在发布委托..."});
			progressDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created on the activity's thread, so handleMessage runs on the UI thread and may touch views
	 * and dialogs.
	 */
	private Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			// The loading dialog is dismissed first on every outcome, whether success, server
			// error or network failure.
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			Bundle bundle = msg.getData();
			// A what of 1 means RequestTask returned a response body under the "data" key; any
			// other value is treated as a network failure.
			if(msg.what == 1){
				try {
					JSONObject jsonObject = new JSONObject(bundle.getString("data"));
					// Only this exact ResultNo string counts as success; any other code is shown
					// in a dialog together with ResultRemark.
					if("00000000".equals(jsonObject.getString("ResultNo"))){
						onPublishSuccess();
					}else{
						DialogUtil.showMessage(PublishEntrustActivity.this, jsonObject.getString("ResultNo"), jsonObject.getString("ResultRemark"));
					}
				} catch (Exception e) {
					// A body that is not valid JSON, or that lacks ResultNo or ResultRemark,
					// closes the screen.
					e.printStackTrace();
					finish();
				}
			}else{
				DialogUtil.showToast(PublishEntrustActivity.this, "网络不太好哦，请检查~");
			}
		};
	};
	/**
	 * PublishActivityStack finishes this screen, and then the closing animation is applied.
	 */
	private void onPublishSuccess(){
		DialogUtil.showToast(PublishEntrustActivity.this, "委托发布成功!");
		// Closed through PublishActivityStack rather than a plain finish, so that the stack
		// handles this screen.
		PublishActivityStack.finishActivity(PublishEntrustActivity.this);
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}

	/**
	 * Each button starts SelectProvinceActivity with a different "from" level: 3 for province,
	 * city and district, 2 for province and city, and 1 for province only. The result arrives
	 * later in onAreaSelected, not in onActivityResult.
	 */
	public void selectServiceArea(){
		new IphoneDialogBuilder(this)
		  .setTitle("温馨提示")
		  .setMessage(getResources().getString(R.string.serviceAreaSelection))
		  .setPositiveButton("省市区级", new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent it = new Intent(PublishEntrustActivity.this, SelectProvinceActivity.class);
					it.putExtra("from", 3);
					startActivity(it);
					overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
				}
			}).setNeutralButton("省市级", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent it = new Intent(PublishEntrustActivity.this, SelectProvinceActivity.class);
					it.putExtra("from", 2);
					startActivity(it);
					overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
				}
			}).setNegativeButton("省级", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent it = new Intent(PublishEntrustActivity.this, SelectProvinceActivity.class);
					it.putExtra("from", 1);
					startActivity(it);
					overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
				}
			}).create().show();
		
	}
	
	/**
	 * Opens at today's date, with no date before today and, once an end date exists, no date after
	 * it.
	 */
	public void showStartDatePicker() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		final DatePickerDialog dialog = new DatePickerDialog(this,//应用程序的Context对象  
				R.style.MyDatePickerStyle, null ,
				year,     //设置对话框的初始化时间  
				month,   
				day   );
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// The negative button carries the confirm label and is the one that saves the picked date;
		// the positive button only dismisses.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "确认",  
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog1, int which) {
						DatePicker dPicker  = dialog.getDatePicker();
						int getYear = dPicker.getYear();
						// DatePicker months count from zero, hence the +1, and one-digit months
						// and days get a leading zero, so month 3 and day 5 become "-03-05".
						int getMonth = dPicker.getMonth()+1;
						int getDay = dPicker.getDayOfMonth();
						startTime = getYear + "-"+(getMonth>9?getMonth:("0"+getMonth)) + "-"+(getDay>9?getDay:("0"+getDay));
						startTimeText.setText(startTime);
					}
				});
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消",  
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,  int which) {
						dialog.dismiss();
					}
				});
		//默认时间不能小于当前日期
		try {
			// The minimum date is built from today's parts without zero padding and converted by
			// DateUtil; if parsing fails, the picker is left with no minimum.
			long minDate = DateUtil.parseTimestamp(year+"-"+(month+1)+"-"+day, 1);
			dialog.getDatePicker().setMinDate(minDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		//开始时间不能超过结束日期
		if(endTime != null){
			try {
				dialog.getDatePicker().setMaxDate(DateUtil.parseTimestamp(endTime, 1));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		dialog.show();
	}
	/**
	 * Mirrors showStartDatePicker, except that the limit is a minimum: the start date if one has
	 * been chosen, otherwise today.
	 */
	public void showEndDatePicker() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		final DatePickerDialog dialog = new DatePickerDialog(this,//应用程序的Context对象  
				R.style.MyDatePickerStyle, null ,
				year,     //设置对话框的初始化时间  
				month,   
				day   );
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "确认",  
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog1, int which) {
						DatePicker dPicker  = dialog.getDatePicker();
						int getYear = dPicker.getYear();
						int getMonth = dPicker.getMonth()+1;
						int getDay = dPicker.getDayOfMonth();
						// Same padded format as startTime, so the two values can be parsed back as
						// limits for each other's picker.
						endTime = getYear + "-"+(getMonth>9?getMonth:("0"+getMonth)) + "-"+(getDay>9?getDay:("0"+getDay));
						endTimeText.setText(endTime);
					}
				});
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消",  
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,  int which) {
						dialog.dismiss();
					}
				});
		//结束日期不能小于开始日期，如果开始日期为空则不能小于今日
		if(startTime != null){
			try {
				dialog.getDatePicker().setMinDate(DateUtil.parseTimestamp(startTime, 1));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else{
			try {
				dialog.getDatePicker().setMinDate(DateUtil.parseTimestamp(year+"-"+(month+1)+"-"+day, 1));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		dialog.show();
	}
	/**
	 * The from value picks which field is passed in as "value" for editing; a code not listed here
	 * sends no value.
	 */
	private void startInputActivity(int from, int requestCode){
		Intent intent = new Intent(this, PublishInputActivity.class);
		intent.putExtra("from", from);
		if(from == 1){
			intent.putExtra("value", address);
		}else if(from == 2){
			intent.putExtra("value", needTitle);
		}else if(from == 3){
			intent.putExtra("value", price);
		}else if(from == 4){
			intent.putExtra("value", telValue);
		}else if(from == 5){
			intent.putExtra("value", extraValue);
		}else if(from == 6){
			intent.putExtra("value", content);
		}else if(from == 7){
			intent.putExtra("value", contactName);
		}
		// The result returns through onActivityResult, which matches on resultCode rather than
		// requestCode.
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
	/**
	 * PublishTypeSelectActivity gets only the from flag, 0 for skill type and 1 for entrust type,
	 * with no current selection.
	 */
	private void startTypeSelectActivity(int from, int requestCode){
		Intent intent = new Intent(this, PublishTypeSelectActivity.class);
		intent.putExtra("from", from);
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
	private void finishWithAnimation(){
		finish();
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishWithAnimation();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data Intent, for example when the child screen is closed without setting a
		// result, leaves all fields unchanged.
		if(data != null){
			Logger.logInfo(TAG, "onActivityResult: back: "+data.getStringExtra("back"));
			// Text inputs return their value under "back"; the codes match the from values given
			// to startInputActivity.
			if(resultCode == 1){
				address = data.getStringExtra("back");
				addressText.setText(address);
			}else if(resultCode == 2){
				needTitle = data.getStringExtra("back");
				needTitleText.setText(needTitle);
			}else if(resultCode == 3){
				price = data.getStringExtra("back");
				priceText.setText(price);
			}else if(resultCode == 4){
				telValue = data.getStringExtra("back");
				telText.setText(telValue);
			}else if(resultCode == 5){
				extraValue = data.getStringExtra("back");
				extraText.setText(extraValue);
			}else if(resultCode == 6){
				content = data.getStringExtra("back");
				contentText.setText(content);
			}else if(resultCode == 11){
				servicePathName = data.getStringExtra("name");
				servicePath = data.getStringExtra("id");
				skillTypeText.setText(servicePathName);
			}else if(resultCode == 12){
				entrustTypeName = data.getStringExtra("name");
				entrustType = data.getStringExtra("id");
				entrustTypeText.setText(entrustTypeName);
			}else if(resultCode == 7){
				contactName =data.getStringExtra("back");
				contactText.setText(contactName);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so the singleton does not keep calling
		// onAreaSelected on a destroyed activity.
		CustomBroadCast.getInstance().unregister(this);
	}
	@Override
	public void onAreaSelected(Intent intent) {
		selectedName = intent.getStringExtra("selectName");
		areaPath = intent.getStringExtra("areaPath");
		Logger.logInfo(TAG, selectedName+"::"+areaPath);
		serviceAreaText.setText(selectedName);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// AVAnalytics session tracking is paired with onResume so that time on this screen is
		// measured.
		AVAnalytics.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
	
}
