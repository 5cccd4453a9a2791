/*
 * Single-image picker that shows a grid from a passed-in "extra_image_list", or from every photo
 * in PhotoRepository when that list is missing or empty. A tap opens
 * ChooseSinglePic4SendMsgActivity for type "4", or AvatarEditActivity for any other type. When
 * either returns RESULT_OK, this screen passes the same data intent back and closes. The title's
 * right button closes it with result code 1.
 */
package com.zallalin.yuliao.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.picker.adapter.DisabledImageAdapter;
import com.zallalin.yuliao.pic.AvatarEditActivity;
import com.zallalin.yuliao.pic.ImageInfo;
import com.zallalin.yuliao.pic.PhotoRepository;
import com.zallalin.yuliao.view.TitleLayout;

import java.util.List;

/**
 * 选择图片
 */
public class ChooseSinglePicActivity extends BaseFragmentActivity {
	private TitleLayout titleLayout;
	
	private PhotoRepository photoRepository;
	
	private GridView gridView;
	
	private View emptyView;
	
	private List<ImageInfo> photos;
	
	private String imageType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sel_img_no_btn);
		
		imageType = getIntent().getStringExtra("extra_image_type");
		
		// Unchecked cast; the extra may be absent, which loadPhotos treats like an empty list.
		photos = (List<ImageInfo>) getIntent().getSerializableExtra("extra_image_list");
		
		initViews();
		loadPhotos();
	}
	
	private void initViews() {
		titleLayout = (TitleLayout)findViewById(R.id.TitleLayout);
		
		emptyView = findViewById(R.id.TextView_No_Pic);
		gridView = (GridView)findViewById(R.id.gridview);
		
		bindTitleLayout(titleLayout);
	}

	@Override
	public void onRightClick() {
		// Result code 1 is neither RESULT_OK nor RESULT_CANCELED; UserGraphChooseActivity finishes
		// itself when a child returns 1.
		setResult(1);
		finish();
	}
	
	/**
	 * 加载照片
	 */
	private void loadPhotos() {
		// A caller-supplied list also changes the title; the repository is only initialised on the
		// fallback path.
		if (this.photos == null || this.photos.size() == 0) {
			photoRepository = PhotoRepository.getInstance();
			photoRepository.init(getApplicationContext());
			photos = photoRepository.getPhotos();
		}else{
			this.titleLayout.setTitle("选择照片");
		}
		if (photos == null || photos.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}
		else{
			emptyView.setVisibility(View.GONE);
		}
		// The adapter is set even when the list is empty or null, with the empty view shown over
		// it.
		DisabledImageAdapter adapter = new DisabledImageAdapter(this, photos);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * 单击照片
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, 
				View view, int position, long id) {
			// Guards against a position past the end of the list and against entries without a
			// path.
			if (photos != null && photos.size() > position) {
				ImageInfo info = photos.get(position);
				if (info != null && !TextUtils.isEmpty(info.path)) {
					if("4".equals(imageType)){
                        Intent i = new Intent(ChooseSinglePicActivity.this, ChooseSinglePic4SendMsgActivity.class);
                        i.putExtra("imgpath", info.path);
                        i.putExtra("type",imageType);
                        startActivityForResult(i, 1);
					}else{
						// 设置头像
                        Intent i = new Intent();
                        i.setClass(ChooseSinglePicActivity.this, AvatarEditActivity.class);
                        i.putExtra("extra_image_path", info.path);
                        startActivityForResult(i, 1);
					}
				}
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked because both launches use 1; any non-OK result leaves
		// this grid open for another pick.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
