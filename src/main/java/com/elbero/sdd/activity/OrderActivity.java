/*
 * Shows one service order, fetched by the id passed in the starting intent, and lets the user act
 * on it according to its status: send a reminder, start work, confirm with a secret key, upload
 * report photos and confirm them, cancel, or apply for acceptance. Each server call builds a JSON
 * body carrying the stored token, runs a RequestTask on a new thread, and handles the reply in a
 * main-thread Handler. That Handler dismisses the shared loading dialog, checks ResultNo, and on
 * success sets an activity result code and finishes. The fields status and haveSecretKey, filled
 * by fillDetail, decide what applyStatus shows, what submit and cancelOrder do, and whether the
 * photo list can be edited. When editable, picPaths holds a placeholder entry at index 0, followed
 * by local file paths or http URLs.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.IphoneDialogBuilder;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.MyApplication;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.PictureAdapter;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.common.ImageFileUtils;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.DensityUtil;
import com.elbero.sdd.util.DateUtil;
import com.elbero.sdd.util.FileUtil;
import com.elbero.sdd.util.IpUtils;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;
import com.elbero.sdd.views.HtmlTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvanix.ui.HorizontalListView;

public class OrderActivity extends MyActivity {

    private TextView titleView, timeView, priceView;
    private HtmlTextView contentView;
    private HorizontalListView imageListView;
    private Button submitButton, cancelButton;
    private EditText keyEdit;
    private LinearLayout undoneLayout, factoryLayout, installLayout, reasonLayout;
    private TextView reasonView;
    /**
     * Read from the "orderid" intent extra; 0 when the extra is absent.
     */
    private long orderId;
    /**
     * Server status code as an int; the code compares it against -1 and 1 through 8 to pick
     * labels, buttons and actions.
     */
    private int status;
    /**
     * Shared with imageAdapter, so changes show after notifyDataSetChanged. When photos are
     * editable, index 0 holds the "default" placeholder and real photos start at index 1.
     */
    private ArrayList<String> picPaths = new ArrayList<>();
    private boolean haveSecretKey;
    /**
     * One dialog field reused by every request, so each reply handler dismisses whichever loading
     * dialog is current.
     */
    private Dialog progressDialog;
    /**
     * Comma-joined server paths collected during one upload round; uploadImages replaces it with a
     * fresh builder each time.
     */
    private static StringBuilder uploadedPaths;
    private PictureAdapter imageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);
        initialize();
        requestOrderDetail();
    }

    private void initialize() {
        // The order id has to be loaded before requestOrderDetail puts it in the request body.
        loadOrderId();
        bindViews();
    }

    private void loadOrderId() {
        orderId = this.getIntent().getLongExtra("orderid", 0);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        timeView = (TextView) findViewById(R.id.tv_time);
        contentView = (HtmlTextView) findViewById(R.id.tv_content);
        priceView = (TextView) findViewById(R.id.tv_price);

        reasonLayout = (LinearLayout) findViewById(R.id.ll_reason);
        reasonView = (TextView) findViewById(R.id.tv_reason);
        undoneLayout = (LinearLayout) findViewById(R.id.ll_undone);

        installLayout = (LinearLayout) findViewById(R.id.ll_install);
        factoryLayout = (LinearLayout) findViewById(R.id.ll_factory);

        keyEdit = (EditText) findViewById(R.id.edit_key);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        submitButton = (Button) findViewById(R.id.btn_submit);

        imageListView = (HorizontalListView) findViewById(R.id.hlv_update);


        // The adapter gets the picPaths list itself, and 120 dp is converted to pixels for the
        // current screen density.
        imageAdapter = new PictureAdapter(this, picPaths, DensityUtil.dip2px(this, 120.0F));
        imageListView.setAdapter(imageAdapter);
        setListListeners();
    }

    /**
     * Sends Id and Token to GetWSHSerOrderDetail on a background thread; the reply arrives in
     * detailHandler. A failure while building the body only shows a toast.
     */
    private void requestOrderDetail() {
        try {
            JSONObject body = new JSONObject();
            body.put("Id", orderId);
            body.put("Token", PrefsStore.getInstance(this).getToken());
            new Thread(new RequestTask(detailHandler, body, "GetWSHSerOrderDetail")).start();
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.showToast(this, "请求数据过程有异常");
        }
    }

    /**
     * Created during activity construction without an explicit looper, so it binds to the main
     * thread's looper and may touch views directly.
     */
    private Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle data = msg.getData();
            // what == 1 means a reply string arrived under "data"; any other value is treated as a
            // network problem.
            if (msg.what == 1) {
                JSONObject result = null;
                try {
                    result = new JSONObject(data.getString("data"));
                    // Only this exact ResultNo counts as success; any other code is shown in a
                    // dialog with the server's ResultRemark.
                    if ("00000000".equals(result.getString("ResultNo"))) {
                        fillDetail(result);
                    } else {
                        DialogUtil.showMessage(OrderActivity.this,
                                result.getString("ResultNo"),
                                result.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    // Unparseable data or a missing key, including any JSONException thrown from
                    // fillDetail, closes the screen.
                    e.printStackTrace();
                    finish();
                }

            } else {
                DialogUtil.showToast(OrderActivity.this, "网络不太好哦，请检查~");
            }
        }
    };

    /**
     * Reads the nested SerOrder object. A missing key throws JSONException to detailHandler, which
     * finishes the activity. haveSecretKey and status are set before applyStatus because
     * applyStatus reads both.
     */
    protected void fillDetail(JSONObject result) throws JSONException {
        JSONObject serOrder = result.getJSONObject("SerOrder");
        titleView.setText(serOrder.getString("ProTitle"));
        timeView.setText(DateUtil.formatIsoDate(serOrder.getString("FinishTime"), 1));
        contentView.setHtmlFromString(serOrder.getString("Content"));
        // String concatenation uses Java's default double text, so a TotalAmount of 120 shows as
        // "120.0".
        priceView.setText("" + (serOrder.getDouble("TotalAmount")));
        haveSecretKey = serOrder.getBoolean("HaveSecretkey");
        status = serOrder.getInt("Status");
        applyStatus(serOrder);
    }


    /**
     * 根据订单状态不同显示不同的视觉定义
     */
    private void applyStatus(JSONObject serOrder) throws JSONException {
        // Secret-key orders never show the factory layout and show the install layout only below
        // status 6. For example, with haveSecretKey false and status 4, install is hidden, the
        // factory layout is shown, and the placeholder is added.
        if (haveSecretKey) {
            factoryLayout.setVisibility(View.GONE);
            if (status >= 6)
                installLayout.setVisibility(View.GONE);
            else
                installLayout.setVisibility(View.VISIBLE);
        } else {
            installLayout.setVisibility(View.GONE);
            if (status >= 4)
                factoryLayout.setVisibility(View.VISIBLE);
            else
                factoryLayout.setVisibility(View.GONE);
            // The placeholder becomes the add-photo cell at position 0, and the click listeners
            // check this same condition (status below 5, or 8).
            if (status < 5 || status == 8) {
                picPaths.add("default");
            }
            String pathList = serOrder.getString("PathList");
            pathList = pathList.replace("[", "").replace("]", "");
            pathList = pathList.replaceAll("\"", "");
            pathList = pathList.replaceAll("\\\\", "");
            // An empty string after stripping means there are no stored photos, so no empty entry
            // is added.
            if (!"".equals(pathList)) {
                String[] pathArray = pathList.split(",");
                for (int i = 0; i < pathArray.length; i++) {
                    picPaths.add(pathArray[i]);
                    Logger.logInfo("dataListhttp", pathArray[i]);
                }
                imageAdapter.notifyDataSetChanged();
            }

        }
        // Sets the submit label per status. For -1, 5, 6 and 7 both buttons are hidden; other
        // values keep the layout's defaults.
        if (status == 1) {
            submitButton.setText("未接受");
        } else if (status == 2) {
            submitButton.setText("提醒托管赏金");
        } else if (status == 3) {
            submitButton.setText("开始工作");
        } else if (status == 4 || status == 8) {
            submitButton.setText("提交");
            // Without a secret key the cancel button becomes "apply for acceptance", which matches
            // the branch cancelOrder takes for statuses above 3.
            if (!haveSecretKey)
                cancelButton.setText("申请验收");
        } else if (status == -1 || status == 5 || status == 6 || status == 7) {
            submitButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reply to BuyerRemind; success returns result code 11 with an empty intent.
     */
    private Handler remindHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle data = msg.getData();
            if (msg.what == 1) {
                JSONObject result = null;
                try {
                    result = new JSONObject(data.getString("data"));
                    if ("00000000".equals(result.getString("ResultNo"))) {
                        setResult(11, new Intent());
                        finish();
                    } else {
                        DialogUtil.showMessage(OrderActivity.this,
                                result.getString("ResultNo"),
                                result.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }

            } else {
                DialogUtil.showToast(OrderActivity.this, "网络不太好哦，请检查~");
            }
        }
    };
    /**
     * Reply to WorkingRemind; success returns result code 12.
     */
    private Handler workingRemindHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle data = msg.getData();
            if (msg.what == 1) {
                JSONObject result = null;
                try {
                    result = new JSONObject(data.getString("data"));
                    if ("00000000".equals(result.getString("ResultNo"))) {
                        setResult(12, new Intent());
                        finish();
                    } else {
                        DialogUtil.showMessage(OrderActivity.this,
                                result.getString("ResultNo"),
                                result.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }

            } else {
                DialogUtil.showToast(OrderActivity.this, "网络不太好哦，请检查~");
            }
        }
    };

    /**
     * Reply to ConfirmBySecretKey; success returns result code 9. A parse error is only logged
     * here and the screen stays open.
     */
    private Handler secretKeyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle data = msg.getData();
            if (msg.what == 1) {
                JSONObject result = null;
                try {
                    result = new JSONObject(data.getString("data"));
                    if ("00000000".equals(result.getString("ResultNo"))) {
                        setResult(9);
                        finish();
                    } else {
                        DialogUtil.showMessage(OrderActivity.this,
                                result.getString("ResultNo"),
                                result.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                DialogUtil.showToast(OrderActivity.this, "网络不太好哦，请检查~");
            }
        }
    };
    /**
     * Reply to Cancel; success returns result code 10 with the extra isCancel set to true.
     */
    private Handler cancelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle data = msg.getData();
            if (msg.what == 1) {
                JSONObject result = null;
                try {
                    result = new JSONObject(data.getString("data"));
                    if ("00000000".equals(result.getString("ResultNo"))) {
                        Intent intent = new Intent();
                        intent.putExtra("isCancel", true);
                        setResult(10, intent);
                        finish();
                    } else {
                        DialogUtil.showMessage(OrderActivity.this,
                                result.getString("ResultNo"),
                                result.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }

            } else {
                DialogUtil.showToast(OrderActivity.this, "网络不太好哦，请检查~");
            }
        }
    };

    /**
     * The status checks run first, so statuses -1, 1, 2 and 3 are handled before haveSecretKey is
     * looked at. The secret-key path and the photo path are reached only for other statuses.
     */
    public void submit(View v) {
        if (status == -1) {
            DialogUtil.showToast(this, "交易已关闭");
        } else if (status == 1) {
            DialogUtil.showToast(this, "未被接受");
        } else if (status == 2) {//提醒托管
            JSONObject body = new JSONObject();
            try {
                body.put("Token", PrefsStore.getInstance(this).getToken());
                body.put("Id", orderId);
                body.put("IP", IpUtils.getIpAddress(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The body is sent even if a put failed, because the JSONException is only logged.
            new Thread(new RequestTask(remindHandler, body, "BuyerRemind")).start();
            // The dialog is created after the thread starts. This still works because the reply is
            // posted to the main thread, which is busy in this method until the dialog is assigned
            // and shown.
            progressDialog = DialogUtil.createLoadingDialog(OrderActivity.this, new String[]{"上传中..."});
            progressDialog.show();
        } else if (status == 3) {//开始工作
            JSONObject body = new JSONObject();
            try {
                body.put("Token", PrefsStore.getInstance(this).getToken());
                body.put("Id", orderId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new Thread(new RequestTask(workingRemindHandler, body, "WorkingRemind")).start();
            progressDialog = DialogUtil.createLoadingDialog(OrderActivity.this, new String[]{"上传中..."});
            progressDialog.show();
        } else if (haveSecretKey) {
            String key = keyEdit.getText().toString().trim();
            // The trimmed key must have at least 4 characters, or a toast is shown and nothing is
            // sent.
            if (key == null || key.length() < 4) {
                DialogUtil.showToast(OrderActivity.this, "您输入的秘钥有误！");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("SecretKey", key);
                body.put("Id", orderId);
                body.put("Token", PrefsStore.getInstance(this).getToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new Thread(new RequestTask(secretKeyHandler, body, "ConfirmBySecretKey")).start();
            progressDialog = DialogUtil.createLoadingDialog(OrderActivity.this, new String[]{"上传中..."});
            progressDialog.show();
        } else {
            // A size of 1 means only the placeholder is present, so at least one real photo is
            // required.
            if (picPaths.size() <= 1) {
                DialogUtil.showToast(OrderActivity.this, "请先上传报告单后再提交！");
                return;
            }
            // Disabled so the upload cannot start twice; uploadImageHandler re-enables it on each
            // reply, and uploadImages does so on an exception.
            submitButton.setEnabled(false);
            uploadImages();
        }
    }


    /**
     * Opens the picker with request code 8 and from=1; onActivityResult looks only at the result
     * code, not the request code.
     */
    public void selectpic(View v) {
        Intent intent = new Intent(this, SelectPicPopupWindow.class);
        intent.putExtra("from", 1);
        startActivityForResult(intent, 8);
    }

    /**
     * Reply to UploadConfirmFiles; success ends the screen through finishAndReturn with result
     * code 8. A parse error is only logged.
     */
    private Handler uploadConfirmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle data = msg.getData();
            if (msg.what == 1) {
                JSONObject result = null;
                try {
                    result = new JSONObject(data.getString("data"));
                    if ("00000000".equals(result.getString("ResultNo"))) {
                        finishAndReturn();
                    } else {
                        DialogUtil.showMessage(OrderActivity.this,
                                result.getString("ResultNo"),
                                result.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                DialogUtil.showToast(OrderActivity.this, "网络不太好哦，请检查~");
            }
        }
    };

    protected void finishAndReturn() {
        setResult(8);
        finish();
    }

    /**
     * Receives one message per local photo uploaded. Each success appends the returned server path
     * from Result, and paths are joined in the order replies arrive. Once the count reaches
     * picPaths.size() - 1, the full list is confirmed.
     */
    private Handler uploadImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Re-enabled on every reply, success or not.
            submitButton.setEnabled(true);
            Bundle data = msg.getData();
            if (msg.what == 1) {
                JSONObject result = null;
                try {
                    result = new JSONObject(data.getString("data"));
                    if ("00000000".equals(result.getString("ResultNo"))) {
                        StringBuilder serverPath = new StringBuilder(result.getString("Result"));
                        if ("".equals(uploadedPaths.toString())) {
                            uploadedPaths.append(serverPath);
                        } else {
                            uploadedPaths.append("," + serverPath);
                        }
                        Logger.logInfo("orderActivity", "sb: " + uploadedPaths.toString());
                        String[] uploadedEntries = uploadedPaths.toString().split(",");
                        // Example: placeholder, one http photo and two local photos give size 4.
                        // The loop adds the URL first, and after the second upload reply there are
                        // 3 entries, so the confirm request is sent.
                        if (uploadedEntries.length == picPaths.size() - 1) {
                            JSONObject body = new JSONObject();
                            body.put("Token", PrefsStore.getInstance(OrderActivity.this).getToken());
                            body.put("Id", orderId);
                            body.put("Paths", uploadedPaths.toString());
                            new Thread(new RequestTask(uploadConfirmHandler, body, "UploadConfirmFiles")).start();
                        }
                    } else {
                        // On success the dialog stays up until uploadConfirmHandler dismisses it;
                        // on failure it is dismissed here.
                        progressDialog.dismiss();
                        DialogUtil.showMessage(OrderActivity.this,
                                result.getString("ResultNo"),
                                result.getString("ResultRemark"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    DialogUtil.showToast(OrderActivity.this, "任务单上传失败，请重新上传任务单");
                }
            } else {
                progressDialog.dismiss();
                DialogUtil.showToast(OrderActivity.this, "任务单上传失败，请重新上传任务单");
            }
        }
    };


    private void setListListeners() {
        imageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // Position 0 acts as the add-photo cell only while photos are editable.
                if (position == 0 && (status < 5 || status == 8)) {
                    // Free slots out of 6 photos, with the placeholder not counted. For example,
                    // placeholder plus 3 photos gives size 4, so 6 - 4 + 1 = 3; with 6 photos the
                    // size is 7 and the result is 0.
                    int remind = 6 - picPaths.size() + 1;
                    if (remind != 0) {
                        Intent intent = new Intent(OrderActivity.this, SelectPicPopupWindow.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("remind", remind);
                        bundle.putInt("from", 1);
                        intent.putExtras(bundle);
                        // Request code 0; the picked list is handled in onActivityResult under
                        // result code 12.
                        startActivityForResult(intent, 0);
                    } else {
                        DialogUtil.showToast(OrderActivity.this, "对不起，最多只能上传6张照片了");
                    }
                }
            }
        });

        imageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A long press on a real photo asks before removing it; the placeholder cannot be
                // removed.
                if (position != 0 && (status < 5 || status == 8)) {
                    new IphoneDialogBuilder(OrderActivity.this).setMessage("确定删除吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (position != 0) {
                                        // Removes by position, which lines up with picPaths
                                        // because the adapter shows that same list.
                                        picPaths.remove(position);
                                        imageAdapter.notifyDataSetChanged();
                                    }
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
                // Returning false does not consume the event, but the item click listener only
                // acts on position 0, which is excluded here.
                return false;
            }
        });
    }

    /**
     * Starts a new round. Entries that already start with "http" are reused as they are. Each
     * local file is sent as base64 with its extension and ImgType 10 to Update_images, and the
     * loop skips the placeholder at index 0.
     */
    private void uploadImages() {
        uploadedPaths = new StringBuilder();
        try {
            // Keeps an already visible dialog instead of stacking a second one.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = DialogUtil.createLoadingDialog(OrderActivity.this, new String[]{"上传中..."});
                progressDialog.show();
            }
            Logger.logInfo("base64", picPaths.toString());
            for (int i = 1; i < picPaths.size(); i++) {
                if (picPaths.get(i).startsWith("http")) {
                    /**
                     * 图片已上传，则不再上传
                     */
                    if ("".equals(uploadedPaths.toString())) {
                        uploadedPaths.append(picPaths.get(i));
                    } else {
                        uploadedPaths.append("," + picPaths.get(i));
                    }
                    // The confirm request is sent from the loop only when the last entry is a URL
                    // and every entry before it was a URL too. For example, placeholder plus 2
                    // URLs gives size 3 and 2 entries, so it is sent. If any local file is
                    // present, the count is short here and uploadImageHandler sends it later.
                    if (i == picPaths.size() - 1) {
                        String[] uploadedEntries = uploadedPaths.toString().split(",");
                        if (uploadedEntries.length == picPaths.size() - 1) {
                            JSONObject body = new JSONObject();
                            body.put("Token", PrefsStore.getInstance(OrderActivity.this).getToken());
                            body.put("Id", orderId);
                            body.put("Paths", uploadedPaths.toString());
                            new Thread(new RequestTask(uploadConfirmHandler, body, "UploadConfirmFiles")).start();
                        }
                    }
                } else {
                    JSONObject body = new JSONObject();
                    body.put("Token", PrefsStore.getInstance(OrderActivity.this).getToken());
                    body.put("binaryData", FileUtil.readFileAsBase64(picPaths.get(i)));
                    body.put("extName", FileUtil.getFileExtension(picPaths.get(i)));
                    body.put("ImgType", 10);
                    // Each photo has its own body and upload thread, and the loop does not wait
                    // for it; the replies come back to uploadImageHandler on the main thread.
                    new Thread(new RequestTask(uploadImageHandler, body, "Update_images")).start();
                }
            }
        } catch (Exception e) {
            // An error, such as a file read or JSON failure, stops the remaining iterations.
            // Uploads already started still reply to uploadImageHandler.
            e.printStackTrace();
            progressDialog.dismiss();
            submitButton.setEnabled(true);
        }
    }

    public void exit(View v) {
        finish();
    }

    /**
     * 取消订单或申请验收
     */
    public void cancelOrder(View v) {
        // Secret-key orders and statuses up to 3 get a cancel confirmation; other orders apply for
        // acceptance unless the status is already 5.
        if(haveSecretKey || status <= 3){
            new IphoneDialogBuilder(this).setMessage(getString(R.string.cancel_order))
                    .setPositiveButton("确定取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                JSONObject json = new JSONObject();
                                // Uses the application instance for the token store, since this
                                // code runs inside a dialog callback.
                                json.put("Token", PrefsStore.getInstance(MyApplication.getInstance()).getToken());
                                json.put("SerOrderId", orderId);
                                // The cancel reason is a fixed text, not user input.
                                json.put("Content", "就是想取消");
                                new Thread(new RequestTask(cancelHandler, json, "Cancel")).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                DialogUtil.showToast(OrderActivity.this, "请求删除失败");
                            }
                        }
                    }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }else{
            if(status == 5){
                DialogUtil.showToast(OrderActivity.this, "您已处于待验收状态!");
            }else{
                try {
                    JSONObject json = new JSONObject();
                    json.put("Token", PrefsStore.getInstance(MyApplication.getInstance()).getToken());
                    json.put("Id", orderId);
                    // No loading dialog is shown for this request; applyCheckHandler dismisses
                    // progressDialog only if an earlier one exists.
                    new Thread(new RequestTask(applyCheckHandler, json, "ApplyCheck")).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Reply to ApplyCheck; success returns result code 13.
     */
    private Handler applyCheckHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Bundle data = msg.getData();
            if (msg.what == 1) {
                JSONObject result = null;
                try {
                    result = new JSONObject(data.getString("data"));
                    if ("00000000".equals(result.getString("ResultNo"))) {
                        setResult(13);
                        finish();
                    } else {
                        DialogUtil.showMessage(OrderActivity.this,
                                result.getString("ResultNo"),
                                result.getString("ResultRemark"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            } else {
                DialogUtil.showToast(OrderActivity.this, "网络不太好哦，请检查~");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 12) {
            Bundle extras = data.getExtras();
            @SuppressWarnings("unchecked")
            ArrayList<String> dataList = (ArrayList<String>) extras.getSerializable("dataList");
            if (dataList != null) {
                // Inserts the list at index 1, right after the placeholder, so new picks appear
                // before older photos.
                picPaths.addAll(1, dataList);
                imageAdapter.notifyDataSetChanged();
            }
        }else if(resultCode == 10){
            final String imagePath = data.getStringExtra("image");
            if (!imagePath.isEmpty()) {
                progressDialog = DialogUtil.createLoadingDialog(OrderActivity.this, new String[]{"图片处理中,请稍后..."});
                progressDialog.show();
                // After a one-second delay on the main thread, the image is saved to the gallery
                // and then inserted at index 1, and the dialog is closed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImageFileUtils.saveImageToGallery(OrderActivity.this, imagePath);
                        picPaths.add(1, imagePath);
                        imageAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }
                }, 1000);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // AVAnalytics pause and resume calls are made in matching lifecycle callbacks so the
        // analytics session stays paired.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }

}
