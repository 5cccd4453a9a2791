/*
 * Shows the selfie-verification intro screen. The text and background are picked by the current
 * user's sex, and the button's label and clickability follow the user's verification state. A tap
 * on the enabled button asks for camera, microphone and storage permissions under request code
 * 101. Only when all three come back granted does it open the recording screen and close this one.
 */
package com.zallalin.yuliao.activity.info;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

public class SelfieCheckActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageView backgroundImage;
    private TextView selfieButton, introduceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfiecheck);
        setupViews();
    }

    private void setupViews() {
        TitleLayout titleLayout = (TitleLayout) findViewById(R.id.title_layout);
        bindTitleLayout(titleLayout);
        selfieButton = (TextView) findViewById(R.id.selfie_text);
        selfieButton.setOnClickListener(this);
        introduceText = (TextView) findViewById(R.id.Introduce_Text);
        backgroundImage = (ImageView) findViewById(R.id.selfie_bg_img);
        // Only sex "0" picks the first text and background; any other value, null included, takes
        // the second branch.
        if ("0".equals(UserInfoHelper.currentUser.sex)) {
            introduceText.setText("自拍认证通过后才能赚取更多的Y币和提现");
            backgroundImage.setImageResource(R.drawable.video_selfie_bg);
        } else {
            introduceText.setText("自拍认证通过可以获得更多女性用户的青睐");
            backgroundImage.setImageResource(R.drawable.video_selfie_bg_male);
        }
        // Pink is the default background, and the three locked branches below switch it to gray.
        selfieButton.setBackgroundResource(R.drawable.bg_pink_44);
        // isAuth "1" wins over videoAuthStatus. Of that status, "0" means under review and "1"
        // means passed; any other value leaves the button clickable.
        if ("1".equals(UserInfoHelper.currentUser.isAuth)) {
            selfieButton.setClickable(false);
            selfieButton.setText("已通过认证");
            selfieButton.setBackgroundResource(R.drawable.bg_gray_44);
        } else if ("0".equals(UserInfoHelper.currentUser.videoAuthStatus)) {
            selfieButton.setClickable(false);
            selfieButton.setText("正在审核中");
            selfieButton.setBackgroundResource(R.drawable.bg_gray_44);
        } else if ("1".equals(UserInfoHelper.currentUser.videoAuthStatus)) {
            selfieButton.setClickable(false);
            selfieButton.setText("已通过认证");
            selfieButton.setBackgroundResource(R.drawable.bg_gray_44);
        } else {
            selfieButton.setClickable(true);
            selfieButton.setText("马上认证");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selfie_text) {
            // Request code 101 ties this request to the check in onPermissionResult, and the
            // results come back in the order of this array.
            requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        }

    }

    @Override
    public void onPermissionResult(int requestCode, int[] grantResults) {
        super.onPermissionResult(requestCode, grantResults);
        // All three permissions must be granted. The length check guards the indexing when fewer
        // results arrive, such as an empty array from a cancelled request. Any denial leaves the
        // user on this screen with no message.
        if (requestCode == 101 && grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            openPage(SelfieRecordActivity.class);
            // Finishing here means that backing out of the recording screen does not return to
            // this intro.
            finish();
        }
    }


}
