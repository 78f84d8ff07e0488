/*
 * Shows one text field for a single publish-form value and hands the edited text back to the
 * caller. The caller passes the current text in the "value" extra and a field code in "from";
 * initContent uses that code to set the title, input type and filters. update checks the price and
 * phone codes, then returns the trimmed text in the "back" extra with the same code as result
 * code. bindViews must run before initContent, because initContent writes to the bound views.
 */
package com.elbero.sdd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;

/**
 * 发布委托时各项内容的输入界面
 *
 */
public class PublishInputActivity extends PublishBaseActivity implements
		View.OnClickListener {
	/**
	 * Starting text; initContent replaces it with the "value" extra before it is placed in the
	 * field.
	 */
	String value = "";
	ImageButton backButton, okButton;
	private EditText contentEdit;
	private TextView titleView;
	/**
	 * Field code from the "from" extra, 0 when absent; it picks the title and input rules and is
	 * reused as the result code in update.
	 */
	private int fromType;


	private void bindViews() {
		backButton = (ImageButton) this.findViewById(R.id.ib_back);
		okButton = (ImageButton) this.findViewById(R.id.ib_ok);
		contentEdit = (EditText) this.findViewById(R.id.et_content);
		titleView = (TextView) this.findViewById(R.id.tv_title);
		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	private void initContent() {
		value = getIntent().getStringExtra("value");
		fromType = getIntent().getIntExtra("from", 0);
		if (fromType == 1) {
			titleView.setText("详细地址");
		} else if (fromType == 2) {
			titleView.setText("委托标题");
		} else if (fromType == 3) {
			titleView.setText("价格");
			// Number keyboard with the decimal point allowed; the filter below further limits what
			// may be typed.
			contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			InputFilter filter = new InputFilter(){

				// Returning null keeps the typed text and "" drops it. Example: with "12.5"
				// already entered, ".5" has length 2 and the next digit is accepted. With "12.50",
				// ".50" has length 3 and further input after the point is dropped.
				@Override
				public CharSequence filter(CharSequence source, int start, int end,
						Spanned dest, int dstart, int dend) {
					// A leading "." or "0" becomes "0."
					if ((source.equals(".") || source.equals("0"))
							&& dest.toString().length() == 0) {
						return "0.";
					}
					// At most two decimal places
					if (dest.toString().contains(".")) {
						int index = dest.toString().indexOf(".") ;
						// The dstart > index check limits the two-decimal rule to edits after the
						// point, so digits can still be inserted before the point once two
						// decimals exist.
						if (dest.toString().substring(index).length() == 3 && dstart > index){
							return "";
						}
					}
					return null;
				}

			};
			contentEdit.setFilters(new InputFilter[] { filter});
		}else if (fromType == 4) {
			titleView.setText("联系电话");
			contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Phone input is capped at 11 characters, the same length the pattern in update
			// requires.
			contentEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11) });
		}else if (fromType == 5) {
			titleView.setText("QQ");
			contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (fromType == 6) {
			titleView.setText("工作内容");
		} else if (fromType == 7) {
			titleView.setText("联系人");
		}



		contentEdit.setText(value);
		// Puts the cursor after the existing text so typing appends to it.
		contentEdit.setSelection(value.length());
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_input);
		bindViews();
		initContent();
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			closeWithAnim();
			break;
		case R.id.ib_ok:
			update();
			break;
		default:
			break;
		}
	}

	public void update() {
		String backString = contentEdit.getText().toString().trim();
		// An empty or non-positive price keeps the screen open with a toast; for example "0.00"
		// parses to 0 and is rejected.
		if (fromType == 3 && (backString.isEmpty() || Double.parseDouble(backString) <= 0) ){
			DialogUtil.showToast(this, "价格须大于0元");

		}else  if (fromType == 4 && !backString.matches("^1[345789]\\d{9}$") ){
			DialogUtil.showToast(this, "请输入正确的手机号");

		}else{
		Intent back = new Intent();
		back.putExtra("back", backString);
		// The result code equals fromType, so the caller can tell which field the "back" extra
		// belongs to; codes outside 1 to 7 set no result but still close.
		if (fromType == 1) {
			setResult(1, back);
		} else if (fromType == 2) {
			setResult(2, back);
		} else if (fromType == 3) {
			setResult(3, back);
		} else if (fromType == 4) {
			setResult(4, back);
		} else if (fromType == 5) {
			setResult(5, back);
		} else if (fromType == 6) {
			setResult(6, back);
		} else if (fromType == 7) {
			setResult(7, back);
		}
		closeWithAnim();
		}
	}

	/**
	 * The exit animation is set right after finish so it applies to that closing transition.
	 */
	private void closeWithAnim() {
		finish();
		overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closeWithAnim();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

}
