/*
 * Shows local videos in a three-column grid and lets the user pick one to preview and then
 * publish. The list loads on a worker thread and is handed to the adapter on the UI thread. Next
 * reads the adapter's selection into chosenVideo and opens TCVideoPreviewActivity. When the
 * preview replies with type 2, the same video and cover go on to ShowSubmitActivity.
 */
package com.zallalin.yuliao.activity.show;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.show.media.VideoAdapter;
import com.zallalin.yuliao.activity.show.media.VideoFileInfo;
import com.zallalin.yuliao.activity.show.media.VideoListLoader;

import java.util.ArrayList;

/**
 * 本地视频列表: 选中一个视频后预览, 预览中选择使用则进入发布
 */
public class TCVideoChooseActivity extends BaseFragmentActivity implements View.OnClickListener {

    private VideoAdapter adapter;
    /**
     * Kept between onClick and onActivityResult so the submit step uses the same video that was
     * previewed.
     */
    private VideoFileInfo chosenVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);
        RecyclerView videoList = (RecyclerView) findViewById(R.id.video_list);
        videoList.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new VideoAdapter(this);
        videoList.setAdapter(adapter);
        findViewById(R.id.next_text).setOnClickListener(this);
        // The MediaStore queries run off the main thread; only setVideos touches the adapter, back
        // on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<VideoFileInfo> videos = VideoListLoader.getInstance(TCVideoChooseActivity.this).loadVideos();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setVideos(videos);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        chosenVideo = adapter.getSelectedVideo();
        if (chosenVideo == null) {
            showToast("请选择视频");
            return;
        }
        Intent intent = new Intent(this, TCVideoPreviewActivity.class);
        intent.putExtra("path", chosenVideo.getFilePath());
        intent.putExtra("coverpath", coverPath());
        intent.putExtra("extra_type", 2);
        // Request code 1 is what onActivityResult matches the preview's reply against.
        startActivityForResult(intent, 1);
    }

    // 没有缩略图时以视频文件本身作封面(按视频帧显示)
    private String coverPath() {
        return chosenVideo.getThumbPath() != null ? chosenVideo.getThumbPath() : chosenVideo.getFilePath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the preview's use choice (type 2) continues; redo (type 1), cancel or an empty
        // reply keep this list open for another pick.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getIntExtra("type", 1) == 2) {
            Intent intent = new Intent(this, ShowSubmitActivity.class);
            intent.putExtra("extra_video_path", chosenVideo.getFilePath());
            intent.putExtra("extra_cover_path", coverPath());
            // The type extra this screen was started with is passed on unchanged.
            intent.putExtra("type", getIntent().getStringExtra("type"));
            startActivity(intent);
            finish();
        }
    }
}
