/*
 * Shows a real-name verification form (name, ID number and three ID photos) together with the
 * user's certificate list. The form is pre-filled from the JSON passed in the intent extra "data".
 * Save checks the fields, then uploads the front, back and hand-held photos strictly one after
 * another: each upload's Handler, on success, calls the next step, and the last step submits the
 * identity record. The three path fields are shared by the picker results, the upload chain and
 * the submit request. A local path is replaced by the server's "http" value once its upload
 * succeeds. The certificate list is fetched on start and fetched again whenever the certificate
 * screen returns result code 0x62.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.CertificateAdapter;
import com.elbero.sdd.model.Article;
import com.elbero.sdd.common.ActivityStack;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.common.ImageFileUtils;
import com.elbero.sdd.common.ImageLoader;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.FileUtil;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealNameActivity extends UserInfoBaseActivity implements View.OnClickListener {
	private Dialog progressDialog;
	private ImageView frontImageView, backImageView, personImageView;
	/**
	 * Each path holds either a local file path chosen on this screen or a value from the server
	 * starting with "http". The upload chain uses that prefix to decide whether a photo still
	 * needs sending.
	 */
	private String frontImagePath, backImagePath, handImagePath;
	
	private EditText nameEdit, idCardEdit;
	private String trueName, personalId;
	private Button addCertificateButton;
	private ListView certificateListView;
	// 用户类型
	private int sessionRole = 0;
	/**
	 * The adapter is built over this same list instance, so it is cleared and refilled in place
	 * and never replaced. Otherwise the adapter would keep showing a stale list.
	 */
	private List<Article> certificateList;
	private CertificateAdapter certificateAdapter;
	private int selectedPosition;

	private TextView statusText;
	private JSONObject userInfo;
	
	/**
	 * Read from the intent JSON in initData. For identityAudit, -1 skips pre-filling the form, and
	 * 0, 1 and 2 each select a status text.
	 */
	private int engineerAudit, identityAudit;
	
	/**
     * 上传正面照
     */
    private Handler frontUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// uploadImage assigns a new dialog to progressDialog for every upload. Dismissing the
        	// current one here, before the next step runs, keeps it from being orphaned on screen
        	// when the field is overwritten.
        	if (progressDialog != null) {
            	progressDialog.dismiss();
            }
            Bundle bundle = msg.getData();
            // what == 1 means a response arrived; "00000000" is the success code. The returned
            // Result, an http URL, replaces the local path, so a repeated
            // save skips this upload. Any failure ends the chain; the user must tap save again.
            if (msg.what == 1) {
                try {
                    JSONObject job = new JSONObject(bundle.getString("data"));
                    if ("00000000".equals(job.getString("ResultNo"))) {
                        frontImagePath = job.getString("Result");
                        onFrontImageUploaded();
                    } else {
                        DialogUtil.showMessage(RealNameActivity.this, job.getString("ResultNo"), job.getString("ResultRemark"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
            	DialogUtil.showToast(RealNameActivity.this, "身份证上传失败，请重新上传");
            }
        }
    };
    /**
     * 上传背面照
     */
    private Handler backUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (progressDialog != null) {
            	progressDialog.dismiss();
            }
            Bundle bundle = msg.getData();
            if (msg.what == 1) {
                try {
                    JSONObject job = new JSONObject(bundle.getString("data"));
                    if ("00000000".equals(job.getString("ResultNo"))) {
                    	backImagePath = job.getString("Result");
                        onBackImageUploaded();
                        
                    } else {
                        DialogUtil.showMessage(RealNameActivity.this, job.getString("ResultNo"), job.getString("ResultRemark"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
            	DialogUtil.showToast(RealNameActivity.this, "身份证上传失败，请重新上传");
            }
        }
    };
    /**
     * 上传手持照
     */
    private Handler handUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (progressDialog != null) {
            	progressDialog.dismiss();
            }
            Bundle bundle = msg.getData();
            if (msg.what == 1) {
                try {
                    JSONObject job = new JSONObject(bundle.getString("data"));
                    if ("00000000".equals(job.getString("ResultNo"))) {
                    	handImagePath = job.getString("Result");
                        onHandImageUploaded();
                        
                    } else {
                        DialogUtil.showMessage(RealNameActivity.this, job.getString("ResultNo"), job.getString("ResultRemark"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
            	DialogUtil.showToast(RealNameActivity.this, "身份证上传失败，请重新上传");
            }
        }
    };

    /**
     * 提交认证信息
     */
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// No null check here: this handler is only reached after submitIdentity has shown a
        	// loading dialog for this request.
        	progressDialog.dismiss();
            Bundle bundle = msg.getData();
            
            if (msg.what == 1) {
                try {
                	JSONObject jsonObject = new JSONObject(bundle.getString("data"));
                    // get returns an Object, but equals still matches when the value is the string
                    // "00000000".
                    if ("00000000".equals(jsonObject.get("ResultNo"))) {
                        onSubmitSuccess();

                    } else {
                        DialogUtil.showMessage(RealNameActivity.this, jsonObject.getString("ResultNo"), jsonObject.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                DialogUtil.showToast(RealNameActivity.this, "网络不太好哦，请检查~");
            }
        }
    };
	
	/**
	 * No loading dialog is used for this background fetch. A success response is handed whole to
	 * parseCertificateList.
	 */
	private Handler certificateListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle = msg.getData();

            if (msg.what == 1) {
                try {
                	JSONObject jsonObject = new JSONObject(bundle.getString("data"));
                    if ("00000000".equals(jsonObject.get("ResultNo"))) {
                        parseCertificateList(jsonObject); 
                    } else {
                        DialogUtil.showMessage(RealNameActivity.this, jsonObject.getString("ResultNo"), jsonObject.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                DialogUtil.showToast(RealNameActivity.this, "网络不太好哦，请检查~");
            }

        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name);

		// initViews must run first, because initData writes into the views it looks up.
		initViews();
		initData();

	}

	private void initViews() {
		frontImageView = (ImageView) findViewById(R.id.iv_front);
		backImageView = (ImageView) findViewById(R.id.iv_back);
		personImageView = (ImageView) findViewById(R.id.iv_person);
		
		nameEdit = (EditText) findViewById(R.id.et_real_name);
		idCardEdit = (EditText) findViewById(R.id.et_ID_card);
		addCertificateButton = (Button) findViewById(R.id.btn_add_certificate);
		certificateListView = (ListView) findViewById(R.id.lv_certificate);
		statusText = (TextView) findViewById(R.id.tv_status);
		
		frontImageView.setOnClickListener(this);
		backImageView.setOnClickListener(this);
		personImageView.setOnClickListener(this);
		
		addCertificateButton.setOnClickListener(this);
	}
	
	/**
	 * The null checks let this run without rebuilding the list or adapter if they already exist. A
	 * JSONException from the intent data skips the rest of the form pre-fill, but the list setup
	 * and fetch below still run.
	 */
	private void initData() {
		if (certificateList == null) {
            certificateList = new ArrayList<Article>();
        }
        if (certificateAdapter == null) {
        	certificateAdapter = new CertificateAdapter(this, certificateList);
        }
		
        try {
			userInfo = new JSONObject(getIntent().getStringExtra("data"));
			engineerAudit = userInfo.getInt("EngineerAudit");
			identityAudit = userInfo.getInt("IdentityAudit");
			
			if (identityAudit != -1) {
				nameEdit.setText(userInfo.getString("TrueName"));
				idCardEdit.setText(userInfo.getString("PersonalID"));
				
				// Puts the cursor after the pre-filled text instead of at the start.
				nameEdit.setSelection(nameEdit.getText().toString().length());
				idCardEdit.setSelection(idCardEdit.getText().toString().length());
				
				// These are stored server paths. Save uploads them again only if they are not
				// http URLs.
				frontImagePath = userInfo.getString("IDImage");
				backImagePath = userInfo.getString("BackIDImage");
				handImagePath = userInfo.getString("HandIdImage");
				ImageLoader.getInstance(this).displayImage(frontImageView, frontImagePath, R.drawable.id_card_front);
				ImageLoader.getInstance(this).displayImage(backImageView, backImagePath, R.drawable.id_card_back);
				ImageLoader.getInstance(this).displayImage(personImageView, handImagePath, R.drawable.id_card_person);
			}
			
			// Any other value, such as -1, leaves the status text as the layout defines it.
			if (identityAudit == 0) {
	        	statusText.setText("实名认证正在审核");
	        } else if (identityAudit == 1) {
	        	statusText.setText("实名认证已通过审核");
	        } else if (identityAudit == 2) {
	        	statusText.setText("实名认证审核失败");
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		sessionRole = PrefsStore.getInstance(this).getUserType();

		certificateListView.setAdapter(certificateAdapter);
		certificateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position;
				// "from" 2 opens the tapped certificate for editing.
				openCertificate(2, certificateList.get(position));
			}
		});
		
        loadCertificateList();
	}

	public void cancel(View view) {
		finish();
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}

	/**
	 * Checks run in order and the first failure shows a toast and returns, so only one problem is
	 * reported per tap. Name and ID are trimmed first, so a name of only spaces counts as empty.
	 * When every check passes, the upload chain starts with the front photo.
	 */
	public void save(View view) {
		trueName = nameEdit.getText().toString().trim();
		personalId = idCardEdit.getText().toString().trim();
		
		if (trueName.isEmpty()) {
			DialogUtil.showToast(this, "请输入真实姓名!");
			return;
		}
		// Only the length is checked. For example, a 14-character ID is rejected, while 15 or 18
		// characters pass, whatever the characters are.
		if (personalId.isEmpty() || personalId.length() < 15) {
			DialogUtil.showToast(this, "身份证号码位数不得少于15位!");
			return;
		}
		if (frontImagePath == null || frontImagePath.isEmpty()) {
			DialogUtil.showToast(this, "请选择身份证正面照片!");
			return;
		}
		if (backImagePath == null || backImagePath.isEmpty()) {
			DialogUtil.showToast(this, "请选择身份证反面照片!");
			return;
		}
		if (handImagePath == null || handImagePath.isEmpty()) {
			DialogUtil.showToast(this, "请选择手持身份证正面照片!");
			return;
		}
		
        uploadFrontImage();
	}
	
	
	private void uploadFrontImage() {
    	// An http URL is already on the server, so this step is skipped
    	// synchronously.
    	if (!frontImagePath.startsWith("http")) {
    		uploadImage(frontImagePath, frontUploadHandler);
    		
    	} else {
    		onFrontImageUploaded();
    	}
    }
    
    /**
     * Reached either synchronously, when the front photo is already on the server, or from
     * frontUploadHandler after a successful upload. Both paths continue with the back photo.
     */
    private void onFrontImageUploaded() {
    	uploadBackImage();
    }
    
    private void uploadBackImage() {
    	if (!backImagePath.startsWith("http")) {
    		uploadImage(backImagePath, backUploadHandler);
    		
    	} else {
    		onBackImageUploaded();
    	}
    }
    
    /**
     * Like onFrontImageUploaded, reached synchronously or from backUploadHandler. It continues
     * with the hand-held photo.
     */
    private void onBackImageUploaded() {
    	uploadHandImage();
    }
    
    private void uploadHandImage() {
    	if (!handImagePath.startsWith("http")) {
    		uploadImage(handImagePath, handUploadHandler);
    		
    	} else {
    		onHandImageUploaded();
    	}
    }
    
    /**
     * By this point all three path fields hold server values, which submitIdentity sends as they
     * are.
     */
    private void onHandImageUploaded() {
    	submitIdentity();
    }
    
    /**
     * The request body carries the file contents as Base64, the file extension, ImgType 1 and the
     * session token. RequestTask runs on a new thread and reports back through the given Handler.
     * A JSONException while building the body skips both the request and the dialog, so the chain
     * simply stops.
     */
    private void uploadImage(String path, Handler handler) {
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("binaryData", FileUtil.readFileAsBase64(path));
			jsonObject.put("extName", FileUtil.getFileExtension(path));
			jsonObject.put("ImgType", 1);
			jsonObject.put("Token", PrefsStore.getInstance(this).getToken());

			new Thread(new RequestTask(handler, jsonObject, "Update_images")).start();

			progressDialog = DialogUtil.createLoadingDialog(this, new String[]{"上传身份证照片中..."});
			progressDialog.show();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Sends the trimmed name and ID that save stored, plus the three image values left by the
     * upload chain.
     */
    private void submitIdentity() {
    	JSONObject jsonObject = new JSONObject();
        try {
        	jsonObject.put("MemberId", PrefsStore.getInstance(this).getMemberId());
            jsonObject.put("Token", PrefsStore.getInstance(this).getToken());
        	
            jsonObject.put("TrueName", trueName);
            jsonObject.put("PersonalID", personalId);
            jsonObject.put("IDImage", frontImagePath);
            jsonObject.put("BackIDImage", backImagePath);
            jsonObject.put("HandIdImage", handImagePath);

            progressDialog = DialogUtil.createLoadingDialog(this, new String[]{"正在上传认证信息..."});
            progressDialog.show();
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new RequestTask(submitHandler, jsonObject, "UpdateCheckIdentity")).start();
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, closes the activities above
     * it and reuses it. The "userinfoupdate" extra is set to true for MainActivity.
     */
    private void onSubmitSuccess() {
    	DialogUtil.showToast(this, "提交成功，请等待审核...");
    	
    	Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("userinfoupdate", true);
        startActivity(intent);
        
        ActivityStack.finishActivity(this);
        overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
    }
	

	/**
	 * The response goes to certificateListHandler, which refills certificateList.
	 */
	private void loadCertificateList() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MemberId", PrefsStore.getInstance(this).getMemberId());
			jsonObject.put("Token", PrefsStore.getInstance(this).getToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new RequestTask(certificateListHandler, jsonObject, "GetWSHCertificateList")).start();
	}

	/**
	 * 解析证书列表
	 * 
	 * @param jsonObject
	 */
	private void parseCertificateList(JSONObject jsonObject) {
		try {
		    if (!jsonObject.isNull("wshCertificateList")) {
		    	JSONArray certList = jsonObject.getJSONArray("wshCertificateList");
		    	
		    	Logger.logInfo("RealNameActivity", "certList: " + certList);
		    	
		    	if (certificateList != null) {
		    		certificateList.clear();
		    	}
				// A missing field ends parsing, keeping only the entries added so far.
				for (int i = 0; i < certList.length(); i++) {
					JSONObject obj = (JSONObject) certList.get(i);
					Article cer = new Article();
					
					cer.setName(obj.getString("CertificateName"));
					cer.setNumber(obj.getString("CertificateNo"));
					cer.setDepartment(obj.getString("CertificateDepartment"));
					cer.setImage(obj.getString("CertificateImage"));
					cer.setExpirationDate(DateUtil.formatIsoDate(obj.getString("ExpirationDate"), 1));
					cer.setCertificateId(obj.getInt("CertificateId"));
					cer.setLongTerm(obj.getBoolean("IsExpiration"));
					cer.setStatus(obj.getInt("Audit"));

					certificateList.add(cer);
				}
				certificateAdapter.notifyDataSetChanged();
		    }

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The request code passed in comes back unchanged in onActivityResult, where it tells which of
	 * the three photos the pick is for. The picker is always started with "from" set to 2.
	 */
	public void pickImage(int requestCode) {
    	Intent intent = new Intent(this, SelectPicPopupWindow.class);
    	intent.putExtra("from", 2);
        startActivityForResult(intent, requestCode);
    }
	

	/**
	 * A from of 1 opens an empty certificate screen, and 2 passes the tapped Article under the key
	 * "certficateInfo". Both use request code 0x62. Any other value starts nothing but still plays
	 * the transition animation.
	 */
	private void openCertificate(int from, Article certificateInfo) {
		Intent intent = new Intent(this, CertificateActivity.class);
		intent.putExtra("from", from);
		if (from == 1) {
			startActivityForResult(intent, 0x62);
		} else if (from == 2) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("certficateInfo", certificateInfo);
			intent.putExtras(bundle);

			startActivityForResult(intent, 0x62);
		}
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	@Override
	public void onClick(View v) {
		// Request codes 0x29, 0x2a and 0x2b stand for the front, back and hand-held photo slots
		// throughout this class.
		switch (v.getId()) {
		case R.id.btn_add_certificate:
			openCertificate(1, null);
			break;
		case R.id.iv_front:
	    	pickImage(0x29);
			break;
		case R.id.iv_back:
			pickImage(0x2a);
			break;
		case R.id.iv_person:
			pickImage(0x2b);
			break;
		default:
			break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Result code 12 carries a content Uri in data. Result code 10 carries a file path in the
        // "image" extra. Result code 0x62 is matched whatever the request code was.
        if (data != null || resultCode == 0x62) {
        	if (resultCode == 12) {
	        	if (requestCode == 0x29) {
	        		// The Uri is turned into a file path, so the upload chain sees a local path
	        		// without the "http" prefix and uploads it.
	        		frontImagePath = ImageFileUtils.getPathFromUri(this, data.getData());
	        		Logger.logError("pathFront :: ", frontImagePath);
	        		// Passes the view's current width and height as the display size.
	        		ImageLoader.getInstance(this).displayImage(frontImageView, frontImagePath, R.drawable.id_card_front, frontImageView.getWidth(), frontImageView.getHeight());
	        	} else if (requestCode == 0x2a) {
	        		backImagePath = ImageFileUtils.getPathFromUri(this, data.getData());
	        		Logger.logError("pathBack :: ", backImagePath);
	        		ImageLoader.getInstance(this).displayImage(backImageView, backImagePath, R.drawable.id_card_back, backImageView.getWidth(), backImageView.getHeight());
	        	} else if (requestCode == 0x2b) {
	        		handImagePath = ImageFileUtils.getPathFromUri(this, data.getData());
	        		Logger.logError("pathPerson :: ", handImagePath);
	        		ImageLoader.getInstance(this).displayImage(personImageView, handImagePath, R.drawable.id_card_person, personImageView.getWidth(), personImageView.getHeight());
	        	}
	        	
	        } else if (resultCode == 10) {
	        	final String imagePath = data.getStringExtra("image");
	            // An empty path is ignored, and the photo slot keeps its previous value.
	            if (!imagePath.isEmpty()) {
	            	progressDialog = DialogUtil.createLoadingDialog(this, new String[]{"图片处理中,请稍后..."});
		        	progressDialog.show();
	            	if (requestCode == 0x29) {
	            		
	            		// The Runnable runs on the main thread after 1000 ms. Until it runs, the
	            		// path field still holds the earlier value, so a save within that second
	            		// uses the old photo.
	            		new Handler().postDelayed(new Runnable() {
	    					public void run() {
	    					    ImageFileUtils.processImage(RealNameActivity.this, imagePath);
	    					    
	    					    frontImagePath = imagePath;
	    					    ImageLoader.getInstance(RealNameActivity.this).displayImage(frontImageView, frontImagePath, R.drawable.id_card_front, frontImageView.getWidth(), frontImageView.getHeight());
	    					    progressDialog.dismiss();
	    					}
	    				}, 1000);

	            	} else if (requestCode == 0x2a) {
	            		
	            		new Handler().postDelayed(new Runnable() {
	    					public void run() {
	    					    ImageFileUtils.processImage(RealNameActivity.this, imagePath);
	    					    
	    					    backImagePath = imagePath;
	    					    ImageLoader.getInstance(RealNameActivity.this).displayImage(backImageView, backImagePath, R.drawable.id_card_back, backImageView.getWidth(), backImageView.getHeight());
	    					    progressDialog.dismiss();
	    					}
	    				}, 1000);

	            	} else if (requestCode == 0x2b) {
	    				
	    				new Handler().postDelayed(new Runnable() {
	    					public void run() {
	    					    ImageFileUtils.processImage(RealNameActivity.this, imagePath);
	    					    
	    					    handImagePath = imagePath;
	    					    ImageLoader.getInstance(RealNameActivity.this).displayImage(personImageView, handImagePath, R.drawable.id_card_person, personImageView.getWidth(), personImageView.getHeight());
	    					    progressDialog.dismiss();
	    					}
	    				}, 1000);

	            	}
	            }
	            
	        }else if (resultCode == 0x62) {
	        	certificateList.clear();
	        	certificateAdapter.notifyDataSetChanged();
	        	loadCertificateList();
	        }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the AVAnalytics call in onResume, so the analytics library sees each time
		// this screen leaves and regains the foreground.
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
}
