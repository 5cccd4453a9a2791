/*
 * Inflates view_user_sex and fills it through setSexWithAge with a user's age and a sex icon and
 * background. initView, run by each constructor, caches the three children that method writes to.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.model.UserInfo;

public class SexView extends LinearLayout {
    private View sexLayout;
    private ImageView sexImage;
    private TextView ageText;

    public SexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public SexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SexView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_user_sex, this);
        sexLayout = findViewById(R.id.LinearLayout_Sex);
        sexImage = (ImageView) findViewById(R.id.ImageView_Sex);
        ageText = (TextView) findViewById(R.id.TextView_Age);
    }

    /**
     * userInfo must be non-null, as it is read without a check. Only sex "0" selects the female
     * icon and shape; any other value, null included, selects the male ones.
     */
    public void setSexWithAge(UserInfo userInfo) {
        ageText.setText(userInfo.age);
        sexImage.setImageResource("0".equals(userInfo.sex) ? R.drawable.icon_female : R.drawable.icon_male);
        sexLayout.setBackgroundResource("0".equals(userInfo.sex) ? R.drawable.shape_female
                : R.drawable.shape_male);
        invalidate();
    }
}
