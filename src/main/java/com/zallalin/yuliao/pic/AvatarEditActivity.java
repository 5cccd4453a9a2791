/*
 * Shows an image, read from the path passed in the launching intent, in a clipping layout where
 * the user can rotate it in 90-degree steps, cancel, or confirm. On load the bitmap is decoded
 * downsampled and turned by its EXIF rotation. Each rotate tap replaces the shared bitmap field
 * with the rotated result and shows it. Confirming starts a background task that clips on the UI
 * thread, saves the clip under a name made from the current time, and returns the saved result to
 * the caller under extra_image_name before finishing.
 */
package com.zallalin.yuliao.pic;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.ImageUtils;
import com.zallalin.yuliao.view.avater.ClipImageLayout;

import java.io.File;
import java.io.IOException;

/**
 * 头像编辑
 */
public class AvatarEditActivity extends FragmentActivity implements View.OnClickListener {

    private ClipImageLayout clipLayout;
    private TextView rotateButton;
    private TextView cancelButton;
    private TextView okButton;

    private String imagePath;
    private Bitmap bitmap;
    private boolean rotating;
    /**
     * Each rotate tap turns the current bitmap by this many degrees; the turns add up because the
     * result replaces the bitmap field.
     */
    private int rotateAngle = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_avatar);
        //取得图片
        imagePath = getIntent().getStringExtra("extra_image_path");

        // initViews must run before initData, which sets the image and click listeners on the
        // views found here.
        initViews();
        initData();
    }

    private void initViews() {
        clipLayout = (ClipImageLayout) findViewById(R.id.ClipImageLayout);
        rotateButton = (TextView) findViewById(R.id.TextView_Revolve);
        cancelButton = (TextView) findViewById(R.id.TextView_Cancel);
        okButton = (TextView) findViewById(R.id.TextView_Ok);
    }

    private void initData() {
        bitmap = loadBitmap(imagePath);
        // loadBitmap returns null when decoding fails; the layout is then left without an image.
        if (bitmap != null) {
            clipLayout.setImageBitmap(bitmap);
        }
        //点击事件处理
        rotateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    /**
     * 根据文件路径，读取并旋转相应角度的bitmap
     */
    private Bitmap loadBitmap(String imagePath) {
        // The EXIF rotation is read first so the decoded, downsampled bitmap can be turned by it
        // before display.
        int rotation = ImageUtils.getExifRotation(new File(imagePath).getAbsolutePath());
        Bitmap bitmap = null;
        try {
            bitmap = ImageUtils.rotateBitmap(rotation, BitmapCache.decodeSampledBitmap(imagePath));
        } catch (IOException e) {
            // An IOException from opening or decoding is only printed, so the method returns null.
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.TextView_Cancel) {// 取消
            onBackPressed();
        } else if (viewId == R.id.TextView_Ok) {// 确定
            new SaveAvatarTask().execute();
        } else if (viewId == R.id.TextView_Revolve) {// 旋转
            // The flag is set and cleared within this same call, so the early return only applies
            // if this branch is entered again before it finishes.
            if (rotating) {
                return;
            }
            rotating = true;
            bitmap = ImageUtils.rotateBitmap(rotateAngle, bitmap);
            // Only a bitmap that is non-null and not recycled is handed to the layout.
            if (bitmap != null && !bitmap.isRecycled()) {
                clipLayout.setImageBitmap(bitmap);
            }
            rotating = false;
        }
    }

    /** 保存头像任务 */
    private class SaveAvatarTask extends AsyncTask<Void, Void, String> {

        private Bitmap clipBitmap;
        private AlertDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogUtils.showTextDialog(AvatarEditActivity.this, "图片处理中...");
            // clip() is called here on the UI thread, so doInBackground only has to save the
            // already clipped bitmap.
            clipBitmap = clipLayout.clip();// 得到要裁剪的图片
        }

        @Override
        protected String doInBackground(Void... params) {
            return saveClippedBitmap(params);
        }

        private String saveClippedBitmap(Void[] params) {
            // The file is named by the current time in milliseconds as a decimal string. With no
            // clipped bitmap the result is the empty string.
            String fileName = System.currentTimeMillis() + "";
            return clipBitmap != null ? CommonUtil.saveBitmap(clipBitmap, fileName) : "";
        }

        @Override
        protected void onPostExecute(String result) {
            finishWithResult(result);
        }

        protected void finishWithResult(String result) {
            // finishWithResult is reached from onPostExecute, so this super call is the one
            // onPostExecute itself would make.
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Intent data = new Intent();
            data.putExtra("extra_image_name", result);
            // RESULT_OK is set even when the result is the empty string, so the caller has to
            // check extra_image_name itself.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
