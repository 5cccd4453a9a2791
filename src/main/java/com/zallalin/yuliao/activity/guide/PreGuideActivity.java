/*
 * Lets the user choose the male or female guide by tapping one of two images. It then starts
 * GuideActivity with "1" for male or "0" for female in "extra_sex" and finishes itself. Back is
 * ignored, so making a choice is the only way forward.
 */
package com.zallalin.yuliao.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;

public class PreGuideActivity extends BaseFragmentActivity implements View.OnClickListener{


    private ImageView maleImage;
    private ImageView femaleImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preguide);

        initViews();
    }

    private void initViews() {
        maleImage = (ImageView) findViewById(R.id.Male_Image);
        femaleImage = (ImageView) findViewById(R.id.Female_Image);

        maleImage.setOnClickListener(this);
        femaleImage.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks from any other view match no case and do nothing.
        switch (id){
            case R.id.Male_Image:
                startGuide("1");
                break;
            case R.id.Female_Image:
                startGuide("0");
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back is disabled until a guide is chosen
    }

    private void startGuide(String sex) {
        Intent intent = new Intent(this, GuideActivity.class);
        intent.putExtra("extra_sex", sex);
        startActivity(intent);
        // Finishing right after startActivity drops this screen from the back stack, so leaving
        // the guide does not return here.
        finish();
    }
}
