/*
 * Lets a user set a new password after phone verification. Two text watchers enable the submit
 * button only while both fields have text. Submit validates the password locally, encodes it, and
 * sends it with the phone number and code from the launching Intent on a background thread. A
 * loading dialog is shown after the request starts. The reply reaches resultHandler, which closes
 * that dialog and either shows a success dialog leading back to login or shows a toast.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.fiker.lib.iphoneDialog.IphoneDialogBuilder;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.common.PasswordEncoder;
import com.elbero.sdd.net.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PwdResetActivity extends MyActivity implements View.OnClickListener {
    private EditText passwordInput, confirmInput;   // 密码  确认密码
    private Dialog loadingDialog;
    private Button btnSubmit;
    private ImageButton btnBack;
    /**
     * Runs on the main thread, where the activity creates it. A message with what == 1 carries the
     * response JSON as a string under "data"; any other what is treated as a network failure.
     * Success means ResultNo is "00000000"; any other code is itself shown as the toast text.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Dismissed before branching, so the dialog created in submit closes on success,
            // server error and network failure alike.
            loadingDialog.dismiss();
            Bundle data = msg.getData();
            if (msg.what == 1) {
                try {
                    JSONObject info = new JSONObject(data.getString("data"));
                    String result = info.getString("ResultNo");
                    if ("00000000".equals(result)) {
                        onResetSuccess(info);
                    } else {
                        DialogUtil.showToast(PwdResetActivity.this, info.getString("ResultNo"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed reply or a missing ResultNo closes this screen without a
                    // message.
                    finish();
                }

            } else {
                DialogUtil.showToast(PwdResetActivity.this, "网络不太好哦，请检查~");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwdreset);
        setUp();
    }

    private void setUp() {
        initViews();
    }

    private void initViews() {
        this.btnSubmit = (Button) super.findViewById(R.id.btn_submit);
        this.btnBack = (ImageButton) super.findViewById(R.id.ib_back);
        this.passwordInput = (EditText) super.findViewById(R.id.edit_account);//密码
        this.confirmInput = (EditText) super.findViewById(R.id.edit_code);//确认密码
        this.btnSubmit.setOnClickListener(this);
        this.btnBack.setOnClickListener(this);
        // The button starts unclickable with the btn_affirm_p drawable; the watchers below switch
        // it to btn_affirm_n once both fields are non-empty.
        btnSubmit.setClickable(false);
        btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_p));

        // Both watchers run the same two-field check, so clearing either field disables the button
        // again even when the other still has text.
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                if (passwordInput.getText().toString().length() > 0 && confirmInput.getText().toString().length() > 0) {
                    btnSubmit.setClickable(true);
                    btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_n));
                } else {
                    btnSubmit.setClickable(false);
                    btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_p));
                }
            }
        });
        confirmInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                if (passwordInput.getText().toString().length() > 0 && confirmInput.getText().toString().length() > 0) {
                    btnSubmit.setClickable(true);
                    btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_n));
                } else {
                    btnSubmit.setClickable(false);
                    btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_affirm_p));
                }
            }
        });

    }

    // 重置密码成功 回到登录界面
    protected void onResetSuccess(JSONObject result) {
        new IphoneDialogBuilder(PwdResetActivity.this).setMessage("密码修改成功")
                .setPositiveButton("我知道了", new android.content.DialogInterface.OnClickListener() {

            // Only dismissing this dialog moves on: it opens the login screen and finishes this
            // one, so back does not return here.
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PwdResetActivity.this,
                        LoginActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.alpha_in,
                        R.anim.alpha_out);

            }
        }).show();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                submit();
                break;
            // Back does the same navigation as a successful reset; as the last case it needs no
            // break.
            case R.id.ib_back:
                Intent intent = new Intent(PwdResetActivity.this,
                        LoginActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.alpha_in,
                        R.anim.alpha_out);
        }
    }

    //设置新密码
    private void submit() {
        String pwd = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();

        // The checks run in order and stop at the first failure, focusing the field to fix. Length
        // is bounded to 6–15 before the pattern, so the pattern's upper limit of 50 is never
        // reached and it only restricts characters to letters, digits and @!#$%^&*.~. For example,
        // "abc 123" has length 7 and passes the length check, but the space fails the pattern.
        if (pwd.isEmpty()) {
            DialogUtil.showToast(PwdResetActivity.this, "密码不能为空！");
            passwordInput.requestFocus();
            return;
        } else if (pwd.length() < 6 || pwd.length() > 15) {
            DialogUtil.showToast(PwdResetActivity.this, "密码位数必须是6-15位！");
            passwordInput.requestFocus();
            return;
        } else if (!pwd.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,50}$")) {
            DialogUtil.showToast(PwdResetActivity.this, "密码中有非法字符，请检查！");
            passwordInput.requestFocus();
            return;
        } else if (!confirm.isEmpty() && !confirm.equals(pwd)) {
            DialogUtil.showToast(PwdResetActivity.this, "两个密码不一致！");
            confirmInput.requestFocus();
            return;
        }

        // 跳转界面传递的参数
        Intent intent = getIntent();
        // These extras must be supplied by the screen that starts this activity; getStringExtra
        // returns null when one is absent.
        String phone = intent.getStringExtra("telephone");
        String code = intent.getStringExtra("checkcode");

        JSONObject params = new JSONObject();
        try {
            params.put("Tel", phone);
            // Only the encoded form of the password is sent, never the raw text.
            params.put("NewPassword", PasswordEncoder.encode(pwd));
            params.put("Code", code);// 验证码
        } catch (JSONException e) {
            // A put failure is only logged, and the request is still sent with whatever fields
            // were added.
            e.printStackTrace();
        }
        // The handler is handed to the task so the reply comes back to handleMessage;
        // "ForgetPassword" names the server operation.
        new Thread(new RequestTask(resultHandler, params, "ForgetPassword")).start();
        loadingDialog = DialogUtil.createLoadingDialog(PwdResetActivity.this);
        loadingDialog.show();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so analytics counts only the time this screen is in the foreground.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}
