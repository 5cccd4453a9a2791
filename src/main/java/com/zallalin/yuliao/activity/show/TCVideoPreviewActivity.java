/*
 * Reuses the selfie player screen and adds two buttons, each ending it with an OK result; the
 * caller reads the type extra to decide what to do, as TCVideoChooseActivity does with type 2.
 */
package com.zallalin.yuliao.activity.show;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.SelfieVideoPlayActivity;

/**
 * 录制或选择后的视频预览: 重录返回 type 1, 使用返回 type 2, 都带回 path 和 coverpath
 */
public class TCVideoPreviewActivity extends SelfieVideoPlayActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View redo = findViewById(R.id.preview_redo);
        View use = findViewById(R.id.preview_use);
        redo.setVisibility(View.VISIBLE);
        use.setVisibility(View.VISIBLE);
        redo.setOnClickListener(this);
        use.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.preview_redo) {
            finishWithType(1);
        } else if (v.getId() == R.id.preview_use) {
            finishWithType(2);
        } else {
            // Clicks on the player's own views keep their inherited behaviour.
            super.onClick(v);
        }
    }

    private void finishWithType(int type) {
        Intent data = new Intent();
        data.putExtra("type", type);
        // Both paths are copied from the starting intent, so the caller gets back exactly what it
        // sent; missing extras come back null.
        data.putExtra("path", getIntent().getStringExtra("path"));
        data.putExtra("coverpath", getIntent().getStringExtra("coverpath"));
        setResult(RESULT_OK, data);
        finish();
    }
}
