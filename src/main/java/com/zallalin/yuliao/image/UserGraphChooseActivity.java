/*
 * Album list screen that loads image buckets from PhotoRepository on an AsyncTask and hands them
 * to an AlbumAdapter, which also handles item clicks. The image type and maximum count from the
 * intent are passed to the adapter through configure. Results from the screens it opens are
 * relayed: code 1 closes it quietly, RESULT_OK forwards the data intent and closes it. The load
 * task is cancelled in onDestroy.
 */
package com.zallalin.yuliao.image;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.picker.adapter.AlbumAdapter;
import com.zallalin.yuliao.pic.AlbumInfo;
import com.zallalin.yuliao.pic.ImageInfo;
import com.zallalin.yuliao.pic.PhotoRepository;
import com.zallalin.yuliao.view.TitleLayout;

import java.util.List;

/**
 * 图片选择页面
 */
public class UserGraphChooseActivity extends BaseFragmentActivity {
	/**
	 * Nine unless the caller sends "extra_image_count".
	 */
	private int imageCount = 9;
	
	private PhotoRepository photoRepository;
	
	private String imageType;
	
	private List<ImageInfo> photos;
	
	private ListView listView;
	
	private TextView emptyText;
	
	private AlbumAdapter adapter;
	
	private AlbumLoadTask loadTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_graph_list_view);
		
		Intent intent = getIntent();
		imageCount = intent.getIntExtra("extra_image_count", imageCount);
		imageType = intent.getStringExtra("extra_image_type");
		photos = (List<ImageInfo>)intent.getSerializableExtra("extra_image_list");
		
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps onPostExecute from touching views of a destroyed activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes without setting a result of its own, so the caller gets whatever result was set
		// before, by default cancelled.
		if (resultCode == 1) {
			finish();
			
		} else if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * 初始化
	 */
	private void initViews() {
		TitleLayout titleLayout = (TitleLayout)findViewById(R.id.TitleLayout);
		bindTitleLayout(titleLayout);
		listView = (ListView)findViewById(R.id.ListView);
		emptyText = (TextView)findViewById(R.id.TextView_None);
		
		// The repository must be initialised before the task starts, since doInBackground reads it
		// on another thread.
		photoRepository = PhotoRepository.getInstance();
		photoRepository.init(getApplicationContext());
		
		loadTask = new AlbumLoadTask();
		loadTask.execute();
	}
	
	/**
	 * 专辑加载器
	 */
	class AlbumLoadTask extends AsyncTask<Void, Integer, List<AlbumInfo>> {
	    @Override
	    protected List<AlbumInfo> doInBackground(Void... params) {
	    	// Runs off the UI thread; only the list query happens here.
	    	return loadAlbums(params);
	    }
	    
	    @Override
	    protected void onPostExecute(List<AlbumInfo> result) {
	    	showAlbums(result);
	    }
	    
	    /**
	     * 加载专辑列表
	     * @param params
	     * @return
	     */
	    protected List<AlbumInfo> loadAlbums(Void... params) {
			List<AlbumInfo> result = photoRepository.listImageBuckets();
			
			return result;
	    }
	    
	    /**
	     * 显示专辑列表
	     * @param result
	     */
	    protected void showAlbums(List<AlbumInfo> result) {
	    	super.onPostExecute(result);
	    	// isFinishing is the activity's method, reached through the outer class.
	    	if (isCancelled() || isFinishing()) {
	    		return;
	    	}
	    	if (result != null && result.size() > 0) {
	    		// The adapter is built once and configured only then; a later result would reuse
	    		// it.
	    		if (adapter == null) {
	    			adapter = new AlbumAdapter(UserGraphChooseActivity.this, result);
	    			adapter.configure(imageType, imageCount);
	    		}
	    		listView.setAdapter(adapter);
	    		listView.setOnItemClickListener(adapter);
	    		
	    	} else {
	    		// A null or empty bucket list hides the list and shows the empty text instead.
	    		listView.setVisibility(View.GONE);
	    		emptyText.setVisibility(View.VISIBLE);
	    	}
	    }
	}
}
