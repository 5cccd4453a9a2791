/*
 * Lets the user report another user: seven reason rows allow one selection at a time, plus free
 * text, and the title's right button submits the report. The request runs on a background thread,
 * and its ApiResponse comes back through resultHandler, which closes the wait dialog and shows the
 * outcome. selectReason sets the chosen reason in reasonType, and submitReport reads it.
 */
package com.zallalin.yuliao.activity.info;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.view.TitleLayout;

public class ReportedActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TitleLayout titleLayout;
    private ImageView iconReason0, iconReason1, iconReason2, iconReason3, iconReason4, iconReason5, iconReason6;
    private EditText contentEdit;

    private String userId;
    /**
     * Server code of the chosen reason; -1 means none has been chosen, and submission is refused
     * while it stays negative.
     */
    private int reasonType = -1;
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reported);
        userId = getIntent().getStringExtra("extra_user_id");

        initViews();
    }

    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);

        iconReason0 = (ImageView) findViewById(R.id.Image0);
        iconReason1 = (ImageView) findViewById(R.id.Image1);
        iconReason2 = (ImageView) findViewById(R.id.Image2);
        iconReason3 = (ImageView) findViewById(R.id.Image3);
        iconReason4 = (ImageView) findViewById(R.id.Image4);
        iconReason5 = (ImageView) findViewById(R.id.Image5);
        iconReason6 = (ImageView) findViewById(R.id.Image6);
        contentEdit = (EditText) findViewById(R.id.Content_Edit);

        findViewById(R.id.View0).setOnClickListener(this);
        findViewById(R.id.View1).setOnClickListener(this);
        findViewById(R.id.View2).setOnClickListener(this);
        findViewById(R.id.View3).setOnClickListener(this);
        findViewById(R.id.View4).setOnClickListener(this);
        findViewById(R.id.View5).setOnClickListener(this);
        findViewById(R.id.View6).setOnClickListener(this);

        // With -1, every tick is hidden, so the screen opens with nothing selected.
        selectReason(reasonType);
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        submitReport();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.View0) {
            selectReason(0);
        } else if (id == R.id.View1) {
            selectReason(1);
        } else if (id == R.id.View2) {
            selectReason(2);
        } else if (id == R.id.View3) {
            selectReason(3);
        } else if (id == R.id.View4) {
            selectReason(4);
        } else if (id == R.id.View5) {
            selectReason(5);
        } else if (id == R.id.View6) {
            selectReason(6);
        }
    }

    /**
     * Hides all seven ticks, then shows the one for the tapped row; any other value leaves every
     * tick hidden and reasonType unchanged.
     */
    private void selectReason(int reason){
        iconReason0.setVisibility(View.GONE);
        iconReason1.setVisibility(View.GONE);
        iconReason2.setVisibility(View.GONE);
        iconReason3.setVisibility(View.GONE);
        iconReason4.setVisibility(View.GONE);
        iconReason5.setVisibility(View.GONE);
        iconReason6.setVisibility(View.GONE);

        // Rows 0 to 5 map to codes 1 to 6 and row 6 maps to 0, so tapping View6 sends "0".
        if (reason == 0) {
            reasonType = 1;
            iconReason0.setVisibility(View.VISIBLE);
        } else if (reason == 1) {
            reasonType = 2;
            iconReason1.setVisibility(View.VISIBLE);
        } else if (reason == 2) {
            reasonType = 3;
            iconReason2.setVisibility(View.VISIBLE);
        } else if (reason == 3) {
            reasonType = 4;
            iconReason3.setVisibility(View.VISIBLE);
        } else if (reason == 4) {
            reasonType = 5;
            iconReason4.setVisibility(View.VISIBLE);
        } else if (reason == 5) {
            reasonType = 6;
            iconReason5.setVisibility(View.VISIBLE);
        } else if (reason == 6) {
            reasonType = 0;
            iconReason6.setVisibility(View.VISIBLE);
        }
    }

    private void submitReport() {
        // A showing dialog also acts as a guard, so a second tap while a request is in flight is
        // ignored.
        if (reasonType >= 0 && (loadingDialog == null || !loadingDialog.isShowing())) {
            loadingDialog = DialogUtils.showTextDialog(this, "请稍候...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The result, which may be null, is posted to resultHandler with what 0 so it
                    // is handled on the main thread.
                    ApiResponse res = ApiService.submitReport(userId, contentEdit.getText().toString(), reasonType + "");
                    resultHandler.sendMessage(resultHandler.obtainMessage(0, res));
                }
            }).start();
        }
    }

    /**
     * A null result means the server gave no response and shows a connection error. Code 1000
     * shows a success dialog whose button leaves the screen; any other code shows the server's
     * message.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // The dialog is dismissed before the result is checked, so it closes whatever the
                // outcome.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (msg.obj != null) {
                    ApiResponse res = (ApiResponse) msg.obj;
                    if (res.getCode() == 1000) {
                        DialogUtils.showSingleButtonDialog(ReportedActivity.this, true, "提示", "提交成功", "确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onBackPressed();
                            }
                        });
                    } else {
                        showToast(res.getMessage());
                    }
                } else {
                    showToast("连接服务器失败");
                }
            }
        }
    };
}
