/*
 * Multi-select photo grid limited to maxCount picks, fed by the intent's "extra_image_list" or,
 * when that extra is null, by a background load of all repository photos. ImageChooseAdapter
 * reports selection counts to updateCount, which enables or dims the submit and preview controls.
 * Preview opens ImagePreviewDialog on the selected photos and copies check changes back by path.
 * Submitting appends selected items to the shared static BitmapCache.images list and finishes with
 * RESULT_OK and no data intent; the title's right button finishes with code 1.
 */
package com.zallalin.yuliao.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.picker.adapter.ImageChooseAdapter;
import com.zallalin.yuliao.pic.BitmapCache;
import com.zallalin.yuliao.pic.ImageInfo;
import com.zallalin.yuliao.pic.PhotoRepository;
import com.zallalin.yuliao.utils.ImagePreviewDialog;
import com.zallalin.yuliao.view.TitleLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片选择页面
 */
public class UserImageChooseActivity extends BaseFragmentActivity 
		implements View.OnClickListener {
	/**
	 * Nine unless the caller sends "extra_image_count"; passed to both the adapter and the preview
	 * dialog.
	 */
	private int maxCount = 9;
	
	private PhotoRepository photoRepository;
	
	private List<ImageInfo> photos;
	private List<ImageInfo> previewList;
	
	private TitleLayout titleLayout;
	
	private GridView gridView;
	private TextView noneText;
	private TextView previewText;
	private TextView submitText;
	private TextView countText;
	private View submitLayout;
	
	/**
	 * Set on the first submit and never cleared in this class, so the selection scan runs at most
	 * once per screen.
	 */
	private boolean submitted;
	private ImagePreviewDialog previewer;
	private PhotoLoadTask loadTask;
	private ImageChooseAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_images_choose_view);
		
		Intent intent = getIntent();
		maxCount = intent.getIntExtra("extra_image_count", maxCount);
		// Only null triggers loading; a non-null empty list skips the load and shows an empty
		// grid.
		photos = (List<ImageInfo>)intent.getSerializableExtra("extra_image_list");
		
		initViews();
		setupViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	/**
	 * 初始化视图
	 */
	private void initViews() {
		titleLayout = (TitleLayout)findViewById(R.id.TitleLayout);
		gridView = (GridView)findViewById(R.id.GridView);
		noneText = (TextView)findViewById(R.id.TextView_None);
		previewText = (TextView)findViewById(R.id.TextView_Preview);
		submitText = (TextView)findViewById(R.id.TextView_Submit);
		countText = (TextView)findViewById(R.id.TextView_Count);
		submitLayout = findViewById(R.id.RelativeLayout_Submit);
	}
	
	/**
	 * 设置视图
	 */
	private void setupViews() {
		bindTitleLayout(titleLayout);
		photoRepository = PhotoRepository.getInstance();
		photoRepository.init(getApplicationContext());
		// Preview is always clickable, while the submit area gets its listener only once
		// updateCount sees a count above zero.
		previewText.setOnClickListener(this);
		if (photos == null) {
			loadTask = new PhotoLoadTask();
			loadTask.execute();
		} else {
			titleLayout.setTitle("选择照片");
			showPhotos(photos);
		}
	}

	/**
	 * 显示照片列表
	 * @param photos
	 */
	private void showPhotos(List<ImageInfo> photos) {
		adapter = new ImageChooseAdapter(this, photos, maxCount);
		adapter.setSelectionListener(adapterListener);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(adapter);
	}

	/**
	 * 照片选择器监听
	 */
	private ImageChooseAdapter.SelectionListener adapterListener = 
			new ImageChooseAdapter.SelectionListener() {
		@Override
		public void onSelectionCountChanged(int count) {
			updateCount(count);
		}
		
		@Override
		public void onSelectionCleared() {
			submitSelection();
		}
	};
	
	/**
	 * 更新选中的照片数
	 * @param count
	 */
	private void updateCount(int count) {
		// For count 3 the badge shows "3" and both controls use full colours; for 0 the badge
		// hides, the colours take a 0x77 alpha and submit clicks are removed.
		if (count > 0) {
			countText.setText(count + "");
			countText.setVisibility(View.VISIBLE);
			submitText.setTextColor(Color.parseColor("#F47281"));
			submitLayout.setOnClickListener(this);
			previewText.setTextColor(Color.parseColor("#141414"));
		} else {
			countText.setText("0");
			countText.setVisibility(View.GONE);
			submitText.setTextColor(Color.parseColor("#77F47281"));
			submitLayout.setOnClickListener(null);
			previewText.setTextColor(Color.parseColor("#77141414"));
		}
	}
	
	/**
	 * 选择照片完成
	 */
	private void submitSelection() {
		if (photos == null || photos.size() == 0) {
			return;
		}
		if (submitted) {
			return;
		}
		submitted = true;
		for (ImageInfo info : photos) {
			if (info.selected) {
				// Selections are added to the shared BitmapCache.images list, which the
				// caller reads; this screen returns no data intent.
				BitmapCache.images.add(info);
			}
		}
		// Uses the size of the whole shared list, so entries already in it also let the screen
		// finish; if it stays empty the screen stays open.
		if (BitmapCache.images.size() > 0) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * 加载相册图片
	 */
	class PhotoLoadTask extends AsyncTask<Void, Integer, List<ImageInfo>> {
		@Override
		protected List<ImageInfo> doInBackground(Void... params) {
			return loadPhotos(params);
		}
		
		@Override
		protected void onPostExecute(List<ImageInfo> result) {
			showPhotos(result);
		}
		
		protected List<ImageInfo> loadPhotos(Void... params) {
			List<ImageInfo> result = photoRepository.getPhotos();
			return result;
		}
		
		protected void showPhotos(List<ImageInfo> result) {
			super.onPostExecute(result);
			if (isCancelled() || isFinishing()) {
				return;
			}
			if (result != null && result.size() > 0) {
				// Stored so that submit and preview work on the loaded list.
				photos = result;
				UserImageChooseActivity.this.showPhotos(photos);
				
			} else {
				// Hides the grid and submit text, leaving only the empty notice.
				gridView.setVisibility(View.GONE);
				submitText.setVisibility(View.GONE);
				noneText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 点击页面按钮时
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// 选择照片
		if (id == R.id.RelativeLayout_Submit) {
			submitSelection();
			
		// 预览照片
		} else if (id == R.id.TextView_Preview) {
			if (photos == null || photos.size() == 0) {
				return;
			}
			if (previewList == null) {
				previewList = new ArrayList<ImageInfo>();
			}
			// The list is reused and refilled so each preview shows only the current selection.
			previewList.clear();
			for (ImageInfo info : photos) {
				if (info.selected) {
					previewList.add(info);
				}
			}
			if (previewList.size() == 0) {
				// 没有照片选中
				return;
			}
			previewer = new ImagePreviewDialog(this);
			previewer.setListener(previewListener);
			// Preview opens at the first selected photo.
			previewer.show(previewList, 0, maxCount);
		}
	}
	
	/**
	 * 预览监听
	 */
	private ImagePreviewDialog.PreviewListener previewListener = 
			new ImagePreviewDialog.PreviewListener() {
		@Override
		public void onCheckChanged() {
			// Matches by path, stopping at the first match; 2 previewed photos among 50 take at
			// most 100 comparisons.
			for (ImageInfo pInfo : previewList) {
				for (ImageInfo tInfo : photos) {
					if (pInfo.path.equals(tInfo.path)) {
						if (pInfo.selected) {
							tInfo.selected = true;
						} else {
							tInfo.selected = false;
						}
						break;
					}
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Recounts over all photos so the badge matches the flags just copied back.
			int count = 0;
			for (ImageInfo info : photos) {
				if (info.selected) {
					count++;
				}
			}
			updateCount(count);
		}
		
		@Override
		public void onSubmit() {
			submitSelection();
		}
	};

	/**
	 * 点击标题栏右侧按钮时
	 */
	@Override
	public void onRightClick() {
		setResult(1);
		finish();
	}
}
