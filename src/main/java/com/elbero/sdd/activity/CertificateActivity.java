/*
 * Lets the user add a new engineer certificate or edit or delete an existing one, then reports the
 * outcome to the caller through result code 98. The "from" intent extra picks the mode: 1 hides
 * the delete button and status line, and 2 fills the form from a serialized Article. Saving is a
 * chain of callbacks. save() validates the form, and uploadImage() uploads a local photo first,
 * then saveHandler calls sendCertificateInfo(). When its request succeeds, updateHandler calls
 * onCertificateSaved(), which closes the page. All network work runs on new threads, and each
 * result comes back to a Handler that closes the shared progressDialog.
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.common.ImageFileUtils;
import com.elbero.sdd.common.ImageLoader;
import com.elbero.sdd.model.Article;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.FileUtil;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateActivity extends MyActivity {

	private EditText nameInput;
	private EditText numberInput;
	private EditText organizationInput;
	private TextView endDateText;
	private TextView statusText;
	private ImageView certificateImage;

	private Button submitButton;
	private Button deleteButton;

	private String imagePath;
	private String certificateName;
	private String certificateNumber;
	private String certificateOrganization;
	private String expirationDate;

	/**
	 * Only 1 and 2 change behaviour. The initial value is always replaced in loadCertificateInfo()
	 * by the intent extra, which defaults to 0, and with 0 neither branch runs.
	 */
	private int fromMode = 1;
	private Dialog progressDialog;
	private Article certificateInfo;
	private int certificateStatus;
	private int certificateId;
	/**
	 * Set from an existing certificate. When true, the end-date view shows "长期有效" and
	 * expirationDate is not loaded.
	 */
	private boolean longTerm = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificate);
		initViews();
	}

	private void initViews() {
		certificateImage = (ImageView) findViewById(R.id.iv_certificate);
		nameInput = (EditText) findViewById(R.id.et_cert_name);
		numberInput = (EditText) findViewById(R.id.et_cert_number);
		organizationInput = (EditText) findViewById(R.id.et_cert_organization);
		endDateText = (TextView) findViewById(R.id.tv_end_date);
		statusText = (TextView) findViewById(R.id.tv_status);
		submitButton = (Button) findViewById(R.id.btn_submit);
		deleteButton = (Button) findViewById(R.id.btn_delete);

		loadCertificateInfo();
	}

	/**
	 * 加载证书信息,编辑已有证书时装载数据
	 */
	private void loadCertificateInfo() {
		Intent intent = getIntent();
		fromMode = intent.getIntExtra("from", 0);

		if (certificateInfo == null) {
			certificateInfo = new Article();
		}
		if (fromMode == 1) {
			deleteButton.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);

		} else if (fromMode == 2) {
			deleteButton.setVisibility(View.VISIBLE);
			certificateInfo = (Article) intent.getExtras().getSerializable(
					"certficateInfo");
			if (certificateInfo != null) {
				// Only the first entry of the comma-separated image list is shown and kept as the
				// certificate image.
				imagePath = certificateInfo.getImage().split(",")[0];
				if (imagePath != null) {
					// The image size is only known after layout, so loading waits for the first
					// global layout. The listener removes itself so the image loads once, not on
					// every relayout.
					certificateImage.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									certificateImage.getViewTreeObserver()
									.removeGlobalOnLayoutListener(
											this);
									ImageLoader
									.getInstance(CertificateActivity.this)
									.displayImage(certificateImage,
											imagePath,
											R.drawable.headpic_default,
											certificateImage
											.getWidth(),
											certificateImage
											.getHeight());
								}
							});
				}
				// Used as CertificateId in the mode-2 update request and in the delete request.
				certificateId = certificateInfo.getCertificateId();
				longTerm = certificateInfo.getLongTerm();
				if (longTerm) {
					endDateText.setText("长期有效");
				} else {
					expirationDate = certificateInfo.getExpirationDate();
					endDateText.setText(expirationDate);
				}
				certificateStatus = certificateInfo.getStatus();
				statusText.setVisibility(View.VISIBLE);
				if (certificateStatus == 0) {
					// 待审核
					statusText.setText("工程师证书待审核");
				} else if (1 == certificateStatus) {
					// 审核通过
					statusText.setText("工程师证书审核通过");
				} else if (2 == certificateStatus) {
					// 审核失败
					statusText.setText("工程师证书审核失败");
				}

				certificateName = certificateInfo.getName();
				nameInput.setText(certificateName);

				certificateNumber = certificateInfo.getNumber();
				numberInput.setText(certificateNumber);

				certificateOrganization = certificateInfo.getDepartment();
				organizationInput.setText(certificateOrganization);

				// Puts the cursor after the prefilled text in each field.
				nameInput.setSelection(nameInput.getText().length());
				numberInput.setSelection(numberInput.getText().length());
				organizationInput.setSelection(organizationInput.getText()
						.length());
			}
		}
	}

	/**
	 * 关闭此页面
	 */
	public void cancel(View v) {
		finish();
		this.overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}

	/**
	 * 保存证书信息
	 */
	public void save(View v) {
		certificateName = nameInput.getText().toString().trim();
		certificateNumber = numberInput.getText().toString().trim();
		certificateOrganization = organizationInput.getText().toString().trim();
		// Read from the displayed text, not from the field. Either "长期有效" or an empty text is
		// later sent as IsExpiration true.
		expirationDate = endDateText.getText().toString().trim();
		if (certificateName.isEmpty()) {
			DialogUtil.showToast(this, "请输入证书名称");
			return;
		}
		// Any number shorter than 5 characters, including an empty one, is rejected. For example,
		// "1234" stops here and "12345" passes.
		if (certificateNumber.isEmpty() || certificateNumber.length()< 5) {
			DialogUtil.showToast(this, "证件号码位数不得少于5位");
			return;
		}
		if (certificateOrganization.isEmpty()) {
			DialogUtil.showToast(this, "请填写发证机构");
			return;
		}
		if (imagePath == null || imagePath.isEmpty()) {
			DialogUtil.showToast(this, "请选择证书照片!");
			return;
		}
		// The network chain only starts once every check above has passed, so imagePath is
		// non-empty from here on.
		uploadImage();
	}

	private void uploadImage() {
		// A path starting with "http" is sent as it is, as with a prefilled existing certificate.
		// A local path is first uploaded as Base64 together with its extension.
		if (!imagePath.startsWith("http")) {
			try {
				JSONObject json = new JSONObject();
				json.put("binaryData", FileUtil.readFileAsBase64(imagePath));
				json.put("extName", FileUtil.getFileExtension(imagePath));
				json.put("ImgType", 1);
				json.put("Token", PrefsStore.getInstance(this).getToken());
				// The loading dialog is created after the thread starts. saveHandler dismisses it
				// when the upload result arrives.
				new Thread(new RequestTask(saveHandler, json, "Update_images"))
				.start();
				progressDialog = DialogUtil.createLoadingDialog(this,
						new String[] { "上传证书图片中..." });
				progressDialog.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			submitCertificate();
		}
	}

	private void submitCertificate() {
		sendCertificateInfo();
	}

	/**
	 * Created with the no-argument constructor on the main thread, so handleMessage runs on the UI
	 * thread. what == 1 carries a JSON response string under "data", and any other value is
	 * reported as an upload failure.
	 */
	private Handler saveHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null)
				progressDialog.dismiss();

			Bundle data = msg.getData();
			if (msg.what == 1) {
				JSONObject res;
				try {
					res = new JSONObject(data.getString("data"));
					if ("00000000".equals(res.getString("ResultNo"))) {
						// The local path is replaced by the server's "Result" value, which is what
						// sendCertificateInfo() sends as CertificateImage.
						imagePath = res.getString("Result");
						submitCertificate();
					} else {
						DialogUtil.showMessage(CertificateActivity.this,
								res.getString("ResultNo"),
								res.getString("ResultRemark"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DialogUtil.showToast(CertificateActivity.this, "请求数据过程中有异常");
				}
			} else {
				DialogUtil.showToast(CertificateActivity.this, "身份证上传失败，请重新上传");
			}
		}
	};

	/**
	 * 发送证书信息
	 */
	private void sendCertificateInfo() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MemberID", PrefsStore.getInstance(this)
					.getMemberId());
			jsonObject.put("Token", PrefsStore.getInstance(this).getToken());
			// Only editing sends CertificateId. Without it the request carries no id, which is how
			// the add mode differs.
			if (fromMode == 2) {
				jsonObject.put("CertificateId", certificateId);
			}
			jsonObject.put("CertificateName", certificateName);
			jsonObject.put("CertificateNo", certificateNumber);
			jsonObject.put("CertificateDepartment", certificateOrganization);
			jsonObject.put("CertificateImage", imagePath);
			// For example, "长期有效" or "" gives IsExpiration true with no ExpirationDate. A picked
			// date such as "2030-01-15" is sent as ExpirationDate with IsExpiration false.
			if (expirationDate.isEmpty()|| "长期有效".equals(expirationDate)) {
				jsonObject.put("IsExpiration", true);
			} else {
				jsonObject.put("ExpirationDate", expirationDate);
				jsonObject.put("IsExpiration", false);
			}
			progressDialog = DialogUtil.createLoadingDialog(this,
					new String[] { "正在上传证书信息..." });
			progressDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new RequestTask(updateHandler, jsonObject,
				"UpdateWSHCertificate")).start();
	}

	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog dismissed here is the one shown by sendCertificateInfo().
			progressDialog.dismiss();

			Bundle data = msg.getData();
			if (msg.what == 1) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(data.getString("data"));
					// Only ResultNo "00000000" closes the page. Any other code is shown with its
					// ResultRemark and the form stays open.
					if ("00000000".equals(jsonObject.get("ResultNo"))) {
						// 处理结果成功
						onCertificateSaved();
					} else {
						DialogUtil.showMessage(CertificateActivity.this,
								jsonObject.getString("ResultNo"),
								jsonObject.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					DialogUtil.showToast(CertificateActivity.this, "请求数据过程中有异常");
				}
			} else {
				// 网络失败
				DialogUtil.showToast(CertificateActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	/**
	 * 保存到服务器成功,退出此页面
	 */
	private void onCertificateSaved() {
		if (fromMode == 1) {
			DialogUtil.showToast(this, "添加证书成功!");
		}else {
			DialogUtil.showToast(this, "修改证书成功");
		}
		// Save and delete both return 98, so the caller cannot tell them apart by result code.
		setResult(98);
		// Reuses the close-with-animation path. The View argument is not read.
		cancel(null);
	}

	/**
	 * 删除此证书
	 */
	public void delete(View v) {
		JSONObject json = new JSONObject();
		try {
			json.put("Token", PrefsStore.getInstance(this).getToken());
			// Valid only in mode 2. In other modes certificateId keeps its default of 0.
			json.put("CertificateId", certificateId);
			progressDialog = DialogUtil.createLoadingDialog(this,
					new String[] { "正在删除证书信息..." });
			progressDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new RequestTask(deleteHandler, json,
				"DeleteWSHCertificate")).start();
	}

	private Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			Bundle data = msg.getData();
			if (msg.what == 1) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(data.getString("data"));
					if ("00000000".equals(jsonObject.get("ResultNo"))) {
						// 处理结果成功
						onCertificateDeleted();
					} else {
						DialogUtil.showMessage(CertificateActivity.this,
								jsonObject.getString("ResultNo"),
								jsonObject.getString("ResultRemark"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					DialogUtil.showToast(CertificateActivity.this, "请求数据过程中有异常");
				}
			} else {
				// 网络失败
				DialogUtil.showToast(CertificateActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	public void onCertificateDeleted() {
		DialogUtil.showToast(CertificateActivity.this, "删除证书成功!");
		setResult(98);
		cancel(null);
	}

	/**
	 * 获取证书图片
	 */
	public void select(View v) {
		Intent intent = new Intent(CertificateActivity.this,
				SelectPicPopupWindow.class);
		// The picker gets request code 12 and "from" = 2. onActivityResult branches on resultCode
		// only.
		intent.putExtra("from", 2);
		startActivityForResult(intent, 12);
	}

	/**
	 * 获取证书有效期
	 */
	public void selectCertificateDate(View v) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		// The date-set listener is null, so the chosen date is read only by the button listeners
		// below.
		final DatePickerDialog pickerDialog = new DatePickerDialog(this,
				R.style.MyDatePickerStyle, null, year, month, day);
		pickerDialog.setCancelable(true);
		pickerDialog.setCanceledOnTouchOutside(true);
		// The negative slot is labelled "确认" and writes the picked date as yyyy-MM-dd.
		pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DatePicker dp = pickerDialog.getDatePicker();
						int year = dp.getYear();
						// DatePicker months start at 0. For example, a picked month of 0 becomes 1
						// and is padded to "01", and day 7 becomes "07", while day 15 stays "15".
						int month = dp.getMonth() + 1;
						int day = dp.getDayOfMonth();
						expirationDate = year
								+ "-"
								+ (month > 9 ? month : "0" + month)
								+ "-"
								+ (day > 9 ? day : "0"
										+ day);
						endDateText.setText(expirationDate);
					}
				});
		// Only the displayed text changes here. save() reads it back into expirationDate, so the
		// stale field value does not matter.
		pickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "长期有效",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						endDateText.setText("长期有效");
					}
				});
		// The positive slot is labelled "取消" and does nothing beyond the default closing of the
		// dialog.
		pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		pickerDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 12 returns a content Uri that is resolved to a file path. Result 10 returns a
		// file path string under "image".
		if (resultCode == 12) {
			imagePath = ImageFileUtils.getPathFromUri(this, data.getData());
			Logger.logError("path",imagePath);
			ImageLoader.getInstance(this).displayImage(certificateImage, imagePath,
					R.drawable.headpic_default, certificateImage.getWidth(),
					certificateImage.getHeight());
		} else if (resultCode == 10) {
			final String path = data.getStringExtra("image");
			if (!path.isEmpty()) {
				progressDialog = DialogUtil.createLoadingDialog(this,
						new String[] { "图片处理中,请稍后..." });
				progressDialog.show();
				// Posting with a one-second delay lets the loading dialog appear before
				// processImage() runs on the main thread. The path is shown only after processing.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ImageFileUtils.processImage(CertificateActivity.this, path);
						imagePath = path;
						ImageLoader.getInstance(CertificateActivity.this).displayImage(
								certificateImage, imagePath,
								R.drawable.headpic_default,
								certificateImage.getWidth(),
								certificateImage.getHeight());
						progressDialog.dismiss();
					}
				}, 1000);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to AVAnalytics in pairs for session tracking.
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
}
