/*
 * Settings screen with two on/off switches, audio and shake, stored as preference strings, plus
 * rows that open the about, suggestion and account pages and a help web page. loadSettings reads
 * both keys once and shows the open or closed icon for each. toggleSetting flips the cached value,
 * saves it and swaps the icon, so the cached fields and the stored preferences stay in step.
 */
package com.zallalin.yuliao.activity.leftmenu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.PreferenceUtils;
import com.zallalin.yuliao.view.MoreItemWithLineLayout;
import com.zallalin.yuliao.view.TitleLayout;

public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener {

    private MoreItemWithLineLayout helpItem, accountItem, suggestionItem, aboutItem;

    private ImageView audioImg, shakeImg;


    /**
     * toggleSetting writes "1" for on and "" for off; loadSettings treats any non-empty value as
     * on.
     */
    private String audioSetting;
    private String shakeSetting;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();

        // Must follow initViews, because it sets images on the views found there.
        loadSettings();
    }

    private void initViews() {
        bindTitleLayout((TitleLayout) findViewById(R.id.title_layout));

        audioImg = (ImageView) findViewById(R.id.audio_img);
        shakeImg = (ImageView) findViewById(R.id.shake_img);

        audioImg.setOnClickListener(this);
        shakeImg.setOnClickListener(this);

        accountItem = (MoreItemWithLineLayout) findViewById(R.id.Account_Item);
        helpItem = (MoreItemWithLineLayout) findViewById(R.id.Help_Item);
        aboutItem = (MoreItemWithLineLayout) findViewById(R.id.About_Item);
        suggestionItem = (MoreItemWithLineLayout) findViewById(R.id.Suggestion_Item);


        aboutItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        accountItem.setOnClickListener(this);
        suggestionItem.setOnClickListener(this);
    }

    private void loadSettings() {
        audioSetting = PreferenceUtils.getConfig(this, "set_audio", "");
        shakeSetting = PreferenceUtils.getConfig(this, "set_shake", "");

        // The default of "" means a key that was never saved shows as off.
        if (TextUtils.isEmpty(audioSetting)) {
            audioImg.setImageResource(R.drawable.icon_close);
        } else {
            audioImg.setImageResource(R.drawable.icon_open);
        }

        if (TextUtils.isEmpty(shakeSetting)) {
            shakeImg.setImageResource(R.drawable.icon_close);
        } else {
            shakeImg.setImageResource(R.drawable.icon_open);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.About_Item) {
            openPage(AboutActivity.class);
        } else if (v.getId() == R.id.Suggestion_Item) {
            openPage(SuggestionActivity.class);
        } else if (v.getId() == R.id.Account_Item) {
            openPage(AccountBindActivity.class);
        } else if (v.getId() == R.id.audio_img) {
            toggleSetting(0);
        } else if (v.getId() == R.id.shake_img) {
            toggleSetting(1);
        } else if (v.getId() == R.id.Help_Item) {
            // Opens the help article in the app's web page screen with the given title.
            CommonUtil.openWebPage(this, "用户帮助", "http://app.example/order!h5Article.htm?hid=1");
        }
    }

    // 0 toggles the audio setting, anything else the shake setting
    private void toggleSetting(int which) {
        if (which == 0) {
            // Only exactly "1" counts as on here. Any other value, including a non-empty one
            // loaded from preferences, is switched to "1".
            if ("1".equals(audioSetting)) {
                audioSetting = "";
                PreferenceUtils.saveConfig(this, "set_audio", "");
                audioImg.setImageResource(R.drawable.icon_close);
            } else {
                audioSetting = "1";
                PreferenceUtils.saveConfig(this, "set_audio", "1");
                audioImg.setImageResource(R.drawable.icon_open);
            }
        } else {
            if ("1".equals(shakeSetting)) {
                shakeSetting = "";
                PreferenceUtils.saveConfig(this, "set_shake", "");
                shakeImg.setImageResource(R.drawable.icon_close);
            } else {
                shakeSetting = "1";
                PreferenceUtils.saveConfig(this, "set_shake", "1");
                shakeImg.setImageResource(R.drawable.icon_open);
            }
        }
    }
}
