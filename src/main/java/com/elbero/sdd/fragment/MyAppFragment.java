/*
 * Shows the current user's engineer profile and a menu of account screens, and reloads the profile
 * from the server method GetEngineerInfo on a swipe or on the first lazy load. sendRequest starts
 * a RequestTask thread whose reply reaches infoHandler; a successful one is kept in infoJson, and
 * applyEngineerInfo fills the header, saves area and verification fields to PrefsStore and calls
 * MainActivity.instance.refreshPushFragment(). Menu rows open other activities through onClick.
 * The exit row asks for confirmation and sends logout; logoutHandler unsubscribes from push on
 * success and goes to the login screen whatever the reply.
 */
package com.elbero.sdd.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.IphoneDialogBuilder;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.elbero.sdd.MyApplication;
import com.elbero.sdd.R;
import com.elbero.sdd.activity.AboutActivity;
import com.elbero.sdd.activity.FeedbackActivity;
import com.elbero.sdd.activity.LoginActivity;
import com.elbero.sdd.activity.MainActivity;
import com.elbero.sdd.activity.MyWalletActivity;
import com.elbero.sdd.activity.OrderRecordActivity;
import com.elbero.sdd.activity.UserInfoUpdateActivity;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.common.ImageLoader;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.DensityUtil;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.NetworkUtil;
import com.elbero.sdd.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MyAppFragment extends LazyFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener{

	private RelativeLayout userInterfaceLayout,walletLayout,exitLayout, aboutLayout,recordLayout, feedbackLayout;
	private RelativeLayout orderLayout, topLayout;
    private Context context;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Created and shown only by the confirm button in exit, and dismissed by logoutHandler, so a
	 * logout reply is expected only after exit has run.
	 */
	Dialog progressDialog;
	/**
	 * Copy of infoJson taken in applyEngineerInfo; the header is filled from it.
	 */
	JSONObject engineerInfo;
	/**
	 * Last successful GetEngineerInfo reply; while it is null, update refuses to open the edit
	 * screen.
	 */
	JSONObject infoJson;
	/**
	 * Read from PrefsStore in onCreateView; update checks it on each click.
	 */
	private int userType;
	/**
	 * Becomes true in onActivityCreated(). lazyLoad needs this flag, visible and !infoRequested
	 * before it sends the first info request.
	 */
	private boolean dataLoaded;
	/**
	 * Set on the first lazy load so later lazyLoad calls send nothing; a swipe still sends through
	 * onRefresh.
	 */
	private boolean infoRequested;

	public MyAppFragment() {

	}

	/**
	 * Keeps the given context; without one, onStart falls back to MainActivity.instance.
	 */
	public MyAppFragment(Context context) {
		this.context = context;
	}

	/**
	 * Marks the fragment ready and tries the lazy first load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dataLoaded = true;
		lazyLoad();
	}
	
	/**
	 * Receives each GetEngineerInfo reply and stops the refresh spinner first. what 1 carries the
	 * JSON under data; anything else shows a network toast. Parse errors are only printed, and
	 * dialogs go to MainActivity.instance rather than context.
	 */
	private Handler infoHandler = new Handler(){
    	public void handleMessage(Message msg)
		{
    		refreshLayout.setRefreshing(false);
			Bundle bundle = msg.getData();
			if(msg.what == 1){
				try {
					JSONObject json = new JSONObject( bundle.getString("data"));
					// Only the exact string "00000000" counts as success, and only then is infoJson
					// replaced. Any other ResultNo is shown together with its ResultRemark.
					if("00000000".equals(json.get("ResultNo"))){
						infoJson = json;
						applyEngineerInfo();
					} else {
						DialogUtil.showMessage(MainActivity.instance, json.getString("ResultNo"), json.getString("ResultRemark"));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				DialogUtil.showToast( MainActivity.instance, "网络不太好哦，请检查~" );
			}
		}
    };
	
	/**
	 * Sends the stored member id and token to the given server method. The reply always goes to
	 * infoHandler, which treats it as engineer info. With no network it shows a toast and stops
	 * the spinner instead.
	 */
	public void sendRequest (String method ){
		if(NetworkUtil.isNetworkAvailable(context)) {
		    try {
		    	JSONObject json = new JSONObject();
		    	json.put("MemberID", PrefsStore.getInstance(context).getMemberId());
		    	json.put("Token", PrefsStore.getInstance(context).getToken());
		    	new Thread(new RequestTask(infoHandler, json, method )).start();
		    	// A swipe has already shown the spinner; a lazy load has not, so it is turned on
		    	// here.
		    	if (!refreshLayout.isRefreshing()) {
		    		refreshLayout.setRefreshing(true);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				DialogUtil.showToast( context, "请求数据过程中有异常" );
			}
	    } else {
	        DialogUtil.showToast( context, "没有可用网络" );
	        refreshLayout.setRefreshing(false);
	    }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.myapp, container,false);

		userInterfaceLayout = (RelativeLayout)rootView.findViewById(R.id.rl_userinterface);
		walletLayout = (RelativeLayout)rootView.findViewById(R.id.rl_mywallet);
        orderLayout = (RelativeLayout)rootView.findViewById(R.id.rl_myorder);
        exitLayout = (RelativeLayout)rootView.findViewById(R.id.rl_exit);
        aboutLayout = (RelativeLayout)rootView.findViewById(R.id.rl_about);
        recordLayout = (RelativeLayout)rootView.findViewById(R.id.rl_record);
        feedbackLayout = (RelativeLayout)rootView.findViewById(R.id.rl_feedback);
        topLayout = (RelativeLayout)rootView.findViewById(R.id.rl_top);
        ImageView headPicView = (ImageView)rootView.findViewById(R.id.iv_headpic);
        headPicView.setOnClickListener(this);
		userType = PrefsStore.getInstance(context).getUserType();
        
        userInterfaceLayout.setOnClickListener(this);
        walletLayout.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_ly);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        return rootView;
	}
	
	/**
	 * Saves the reply to PrefsStore along with the service area, area path and real-name flag,
	 * then fills the header. The area prefs are written before refreshPushFragment is called, so
	 * anything it reads from PrefsStore sees the new values. A missing field throws JSONException
	 * and skips the steps after it.
	 */
	protected void applyEngineerInfo() throws JSONException {
		engineerInfo = infoJson;
		Logger.logInfo("MyAppActivity", "engInfo == "+engineerInfo.toString());
		PrefsStore.getInstance(context).setEngineerInfo(engineerInfo.toString());
		ImageView imageView = (ImageView) topLayout.findViewById(R.id.iv_headpic);
		TextView nickNameText = (TextView) topLayout.findViewById(R.id.tv_nickname);
		TextView serviceAreaText = (TextView) topLayout.findViewById(R.id.tv_servicearea);
		TextView serviceTypeText = (TextView) topLayout.findViewById(R.id.tv_serviceType);
		TextView enginnerTypeText = (TextView) topLayout.findViewById(R.id.tv_enginnertype);

		nickNameText.setText(engineerInfo.getString("FullName"));
		String areaPath = engineerInfo.getString("AreaPath");
		String areaText = engineerInfo.getString("AreaText");
		serviceAreaText.setText(engineerInfo.getString("AreaText"));
		PrefsStore.getInstance(context).setServiceArea( areaText );
		PrefsStore.getInstance(context).setAreaPath( areaPath );
		PrefsStore.getInstance(context).setRealNameAuthentication( engineerInfo.getInt("RealNameAuthentication") );
		MainActivity.instance.refreshPushFragment();
		String pathName = engineerInfo.getString("EngineerPathName");
		// A trailing comma is dropped, so A,B, shows as A,B; only one comma is removed.
		if(pathName.endsWith(",")){
			pathName = pathName.substring(0, pathName.length()-1);
			serviceTypeText.setText(pathName);
		}else{
			serviceTypeText.setText(engineerInfo.getString("EngineerPathName"));
		}
		String typeName = engineerInfo.getString("EngineerTypeName");
		if(typeName.endsWith(",")){
			typeName = typeName.substring(0, typeName.length()-1);
			enginnerTypeText.setText(typeName);
		}else{
			enginnerTypeText.setText(engineerInfo.getString("EngineerTypeName"));
		}
		String avatar = engineerInfo.getString("Avatar");
		Logger.logInfo("MyAppActivity", "avatar == "+avatar);
		// The avatar is requested at 82dp converted to pixels, for both width and height.
		int headSize = DensityUtil.dip2px(context, 82f);
		ImageLoader.getInstance(context).displayImage(imageView, avatar, R.drawable.headpic_default, headSize, headSize);
		// The profile row is enabled here after each successful info load.
		userInterfaceLayout.setEnabled(true);
	}

	/**
	 * 停止接收推送消息
	 */
	protected void unsubscribePush() {
		PushService.unsubscribe(context, "public");
		PushService.unsubscribe(context, "private");
		PushService.unsubscribe(context, "protected");
		AVInstallation installation = AVInstallation.getCurrentInstallation();
		installation.add("valid", false);
		installation.saveInBackground();
	}

	/**
	 * Clears the stored token, opens the login screen and finishes MainActivity.instance. context
	 * has to be an Activity here and in onClick, or the cast throws.
	 */
	private void navigateToLogin() {
		PrefsStore.getInstance(context).setToken("");
		startActivity(new Intent(context, LoginActivity.class));
		MainActivity.instance.finish();
		((Activity) context).overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}
    
    @Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.rl_userinterface:
			update();
			break;
		case R.id.rl_mywallet:
			intent = new Intent(context, MyWalletActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		case R.id.rl_myorder:
			intent = new Intent(context, OrderRecordActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		case R.id.rl_record:
			intent = new Intent(context, OrderRecordActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		case R.id.rl_about:
			try {
				intent = new Intent(context, AboutActivity.class);
				startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.rl_feedback:
			intent = new Intent(context, FeedbackActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		case R.id.rl_exit:
			exit();
			break;
			
		default:
			break;
		}
		
	}
	
	private void update() {
		// User types 2 and 3 are stopped with a toast before any other check.
		if(userType == 2 || userType == 3){
			DialogUtil.showToast(context, getString(R.string.info_click_error));
			return;
		}
		// The edit screen gets the last successful info response as a string. It opens only when
		// that JSON is present and the network is up.
		if(infoJson != null && NetworkUtil.isNetworkAvailable(context)){
			Intent intent = new Intent(context, UserInfoUpdateActivity.class);
			intent.putExtra("data", infoJson.toString());
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		}else{
			// The same toast covers both a missing info reply and a missing network.
			DialogUtil.showToast( context, "网络不给力哦，请检查~" );
		}
	}

	/**
	 * Only the positive button sends logout, with just the stored token, and shows the progress
	 * dialog that logoutHandler later dismisses; the negative button only closes the dialog.
	 */
	public void exit(){
		new IphoneDialogBuilder(context)
		.setTitle(getString(R.string.logout_title))
		.setMessage(getString(R.string.logout))
		.setPositiveButton( "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					JSONObject json = new JSONObject();
					json.put("Token", PrefsStore.getInstance(MyApplication.getInstance()).getToken());
					new Thread(new RequestTask(logoutHandler, json, "logout")).start();
					progressDialog = DialogUtil.createLoadingDialog(context, new String[] { "退出中..." });
					progressDialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} )
		.setNegativeButton( "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		} )
		.show();
	}
	
	/**
	 * Handles the logout reply: the dialog closes, push subscriptions end only on ResultNo
	 * 00000000, a failure code is shown, and the user is sent to the login screen in every case,
	 * so a failed logout still clears the local token.
	 */
	private Handler logoutHandler = new Handler(){
    	public void handleMessage(Message msg)
		{
			progressDialog.dismiss();
			Bundle bundle = msg.getData();
			if(msg.what == 1){
				try {
					JSONObject json = new JSONObject( bundle.getString("data"));
					if("00000000".equals(json.getString("ResultNo"))){
						unsubscribePush();
					} else {
						DialogUtil.showMessage(context, json.getString("ResultNo"), json.getString("ResultRemark"));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			navigateToLogin();
		}
    };

    @Override
	public void onRefresh() {
	    sendRequest("GetEngineerInfo");
	}

	@Override
	protected void lazyLoad() {
		if (dataLoaded && visible && !infoRequested) {
			infoRequested = true;
			sendRequest("GetEngineerInfo");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// With no constructor context, MainActivity.instance becomes the context for prefs,
		// dialogs and the Activity casts.
		if(context == null) {
			context = MainActivity.instance;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The page name has to match the one given to onFragmentStart in onResume().
		AVAnalytics.onFragmentEnd("my-app-fragment");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AVAnalytics.onFragmentStart("my-app-fragment");
	}
}
