/*
 * Feedback form. The title's right button checks that the text is not empty, then submits it on a
 * background thread while a loading dialog is shown. The response returns through a Handler as
 * message 1 with the ApiResponse as its object. Code 1000 shows a success toast and closes the
 * screen; other codes show the server's message, and a null response reports a connection failure.
 */
package com.zallalin.yuliao.activity.leftmenu;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

public class SuggestionActivity extends BaseFragmentActivity {

    /**
     * Created on the first submit and reused by later ones.
     */
    private AlertDialog loadingDialog;

    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        initViews();
    }

    private void initViews() {
        bindTitleLayout((TitleLayout) findViewById(R.id.Title_Layout));
        contentEdit = (EditText) findViewById(R.id.Content_Edit);
    }

    @Override
    public void onRightClick() {
        // Only an empty field is rejected; text made only of spaces is still submitted.
        if (TextUtils.isEmpty(contentEdit.getText())) {
            showToast("内容不能为空");
        } else {
            submitSuggestion();
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {

                // The dialog is closed before the result is examined, so it closes on success,
                // error and null alike.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // A null response from submitFeedback is reported as a failure to reach the
                // server.
                if (msg.obj != null) {
                    ApiResponse mData = (ApiResponse) msg.obj;

                    // Success closes the form; any other code leaves it open so the text can be
                    // sent again.
                    if (mData.getCode() == 1000) {
                        showToast("提交成功");
                        finish();
                    } else {
                        showToast(mData.getMessage());
                    }
                } else {
                    showToast("连接服务器失败");
                }
            }

        }
    };

    private void submitSuggestion() {
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.showTextDialog(this, "请稍候...");
        } else {
            loadingDialog.show();
        }

        new Thread() {
            @Override
            public void run() {
                super.run();
                // Runs on the worker thread and reads the EditText's text there.
                ApiResponse mData = ApiService.submitFeedback(
                        UserInfoHelper.currentUser.userId, contentEdit.getText()
                                .toString());
                // Sends message 1 with the response as its object; the handler runs it on the main
                // thread, where the dialog and toasts can be used.
                handler.sendMessage(handler.obtainMessage(1, mData));
            }

        }.start();
    }

}
