/*
 * Shows a user's badges in one row: a sex-and-age badge, a level icon and a selfie-verification
 * icon. Each constructor runs initView, which caches the child views that bindUser later fills
 * from a UserInfo. The level icon comes from gradeLevel when sex is "0" and from vipLevel
 * otherwise. Depending on isAuth and on whether the bound user is UserInfoHelper.currentUser,
 * tapping the selfie icon plays the verified user's selfie video, opens SelfieCheckActivity for
 * the current user, or shows a toast.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;
import com.zallalin.yuliao.activity.info.SelfieVideoPlayActivity;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.UserInfoHelper;

public class SexGradeSelfieView extends LinearLayout {
    private Context context;
    private View sexLayout;
    private ImageView sexImage;
    private TextView ageText;
    private ImageView gradeImage;
    private ImageView selfieImage;

    public SexGradeSelfieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public SexGradeSelfieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SexGradeSelfieView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * A later bindUser call with hideAll false makes the icon visible again.
     */
    public void hideSelfieImage() {
        if (selfieImage != null) {
            selfieImage.setVisibility(View.GONE);
        }
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_user_sex_grade_selfie, this);
        sexLayout = findViewById(R.id.sex_layout);
        sexImage = (ImageView) findViewById(R.id.sex_img);
        ageText = (TextView) findViewById(R.id.age_text);
        gradeImage = (ImageView) findViewById(R.id.grade_image);
        selfieImage = (ImageView) findViewById(R.id.selfie_image);
    }

    /**
     * A null userInfo leaves every child unchanged. With hideAll true, the sex badge and selfie
     * icon are hidden and left unfilled, while the level icon is always set.
     */
    public void bindUser(UserInfo userInfo, boolean hideAll) {
        if (userInfo != null) {
            String sex = userInfo.sex;
            // Any sex value other than "0", null included, takes the VIP branch; for example, sex
            // "1" with vipLevel "3" shows icon_v3.
            if ("0".equals(sex)) {
                gradeImage.setImageResource(getGradeIconRes(userInfo));
            } else {
                gradeImage.setImageResource(getVipIconRes(userInfo));
            }
            if (hideAll) {
                sexLayout.setVisibility(View.GONE);
                selfieImage.setVisibility(View.GONE);
            } else {
                sexLayout.setVisibility(View.VISIBLE);
                selfieImage.setVisibility(View.VISIBLE);
                String age = userInfo.age;
                ageText.setText(age);
                // Again, only "0" selects the female drawables, and every other value, null
                // included, gets the male ones.
                sexImage.setImageResource("0".equals(sex) ? R.drawable.icon_female : R.drawable.icon_male);
                sexLayout.setBackgroundResource("0".equals(sex) ? R.drawable.shape_female : R.drawable.shape_male);
                // Verified wins over pending: isAuth "1" shows the verified icon even if
                // videoAuthStatus is also "0".
                if ("1".equals(userInfo.isAuth)) {
                    selfieImage.setImageResource(R.drawable.icon_is_renzheng);
                } else if ("0".equals(userInfo.videoAuthStatus)) {
                    selfieImage.setImageResource(R.drawable.icon_renzhenging);
                } else {
                    // Reached for any videoAuthStatus other than "0", null included, when isAuth
                    // is not "1".
                    selfieImage.setImageResource(R.drawable.icon_no_renzheng);
                }
                // Each bind replaces the previous listener, and the one set here reads this
                // userInfo's fields when the tap happens, not when it was bound.
                selfieImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("1".equals(userInfo.isAuth)) {
                            // A verified user without a video path does nothing on tap.
                            if (!TextUtils.isEmpty(userInfo.selfieVideoPath)) {
                                Intent intent = new Intent(context, SelfieVideoPlayActivity.class);
                                intent.putExtra("path", userInfo.selfieVideoPath);
                                context.startActivity(intent);
                            }
                        } else {
                            // Requires userInfo.userId and UserInfoHelper.currentUser to be
                            // non-null. The pending check below reads the current user's own
                            // videoAuthStatus.
                            if (userInfo.userId.equals(UserInfoHelper.currentUser.userId)) {
                                if ("0".equals(UserInfoHelper.currentUser.videoAuthStatus)) {
                                    Toast.makeText(context, "您已提交认证，等待系统审核", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Any status other than "0", null included, opens
                                    // SelfieCheckActivity instead of showing the pending toast.
                                    Intent intent = new Intent(context, SelfieCheckActivity.class);
                                    context.startActivity(intent);

                                }

                            } else {
                                // Tapping an unverified user other than oneself only shows a toast
                                // saying they have not passed selfie verification.
                                Toast.makeText(context, "该用户未通过自拍认证", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
            }
            invalidate();
        }
    }

    /**
     * Shows only the level icon, since hideAll is true; the sex badge and selfie icon are hidden.
     */
    public void setData(UserInfo userInfo) {
        bindUser(userInfo, true);
    }

    /**
     * Maps gradeLevel "1" through "8" to icon_m1 through icon_m8; anything else, such as null, "0"
     * or "9", stays at icon_m0.
     */
    private int getGradeIconRes(UserInfo userInfo) {
        int res = R.drawable.icon_m0;
        if ("1".equals(userInfo.gradeLevel)) {
            res = R.drawable.icon_m1;
        } else if ("2".equals(userInfo.gradeLevel)) {
            res = R.drawable.icon_m2;
        } else if ("3".equals(userInfo.gradeLevel)) {
            res = R.drawable.icon_m3;
        } else if ("4".equals(userInfo.gradeLevel)) {
            res = R.drawable.icon_m4;
        } else if ("5".equals(userInfo.gradeLevel)) {
            res = R.drawable.icon_m5;
        } else if ("6".equals(userInfo.gradeLevel)) {
            res = R.drawable.icon_m6;
        } else if ("7".equals(userInfo.gradeLevel)) {
            res = R.drawable.icon_m7;
        } else if ("8".equals(userInfo.gradeLevel)) {
            res = R.drawable.icon_m8;
        }
        return res;
    }

    /**
     * Same mapping over vipLevel: "1" to "8" give icon_v1 to icon_v8, and any other value gives
     * icon_v0.
     */
    private int getVipIconRes(UserInfo userInfo) {
        int res = R.drawable.icon_v0;
        if ("1".equals(userInfo.vipLevel)) {
            res = R.drawable.icon_v1;
        } else if ("2".equals(userInfo.vipLevel)) {
            res = R.drawable.icon_v2;
        } else if ("3".equals(userInfo.vipLevel)) {
            res = R.drawable.icon_v3;
        } else if ("4".equals(userInfo.vipLevel)) {
            res = R.drawable.icon_v4;
        } else if ("5".equals(userInfo.vipLevel)) {
            res = R.drawable.icon_v5;
        } else if ("6".equals(userInfo.vipLevel)) {
            res = R.drawable.icon_v6;
        } else if ("7".equals(userInfo.vipLevel)) {
            res = R.drawable.icon_v7;
        } else if ("8".equals(userInfo.vipLevel)) {
            res = R.drawable.icon_v8;
        }
        return res;
    }
}
