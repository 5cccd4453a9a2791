package com.zallalin.yuliao.activity.show;

import android.os.Bundle;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;

/**
 * 本地视频列表
 */
public class LocalVideoActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);
    }
}
