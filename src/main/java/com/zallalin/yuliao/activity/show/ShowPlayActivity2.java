/*
 * Shows the same swipeable pager of video shows, but plays the selected show through a
 * TXLivePlayer that renders into one TXCloudVideoView. The list comes from the intent or, given
 * only an id, from a background fetch delivered to the handler. After that, initViews builds the
 * pages, registers a call-state listener, and configures and starts the player. Each page change
 * stops the current stream and starts the next page's age URL, while player events toggle a
 * loading bar and re-hide the page cover. Lifecycle callbacks pause on stop, resume on resume, and
 * release everything on destroy.
 */
package com.zallalin.yuliao.activity.show;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.adapter.FragmentListPagerAdapter;
import com.zallalin.yuliao.api.ShowApi;
import com.zallalin.yuliao.fragment.home.show.ShowPlayFragment;
import com.zallalin.yuliao.model.UserProfile;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.List;

public class ShowPlayActivity2 extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, ShowPlayFragment.CloseListener, ShowPlayFragment.ShowListener, ITXLivePlayListener {

	private ViewPager viewPager;
	private List<UserProfile> showList;
	private List<Fragment> fragments;
	private List<ShowPlayFragment> pageFragments;
	private int currentIndex;
	private String showId;
	private FragmentListPagerAdapter pagerAdapter;
	private TXLivePlayer player = null;
	private TXLivePlayConfig playConfig;
	private TXCloudVideoView videoView;
	private int renderMode;
	private int renderRotation;
	private boolean playing;
	private View videoBar;
	private boolean paused;
	private String streamUrl;

	/**
	 * Message 1 carries a fetched profile that becomes a one-item list; message 0 is the delayed
	 * hide of the current page's cover and bar after playback begins.
	 */
	Handler messageHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1)
			{
				showList = new ArrayList<UserProfile>();
				showList.add((UserProfile) msg.obj);
				initViews();
			}else if(msg.what == 0){
				try {
					pageFragments.get(currentIndex).coverImage.setVisibility(View.GONE);
					pageFragments.get(currentIndex).videoBar.setVisibility(View.GONE);
				} catch (Exception e) {

				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_play2);
		showList = (List<UserProfile>) getIntent().getSerializableExtra("extra_user_show_list");
		showId = getIntent().getStringExtra("extra_user_show_id");
		UserProfile.preloadTags();
		if(hasShowData())
		{
			initViews();
		}
	}

	@Override
	public void finish() {
		setResult(Activity.RESULT_OK);
		super.finish();
	}

	/**
	 * Returns true only for a non-empty list. Otherwise it starts a fetch when an id exists, or
	 * toasts and leaves.
	 */
	private boolean hasShowData() {
		boolean hasList = (showList != null && showList.size() != 0);
		if(!hasList)
		{
			if(!TextUtils.isEmpty(showId))
			{
				fetchShow();
			}else
			{
				showToast("数据异常");
				onBackPressed();
			}
		}
		return hasList;
	}

	private void fetchShow() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null profile posts nothing, which leaves the screen without pages.
				UserProfile profile = ShowApi.getShowDetail(showId);
				if(profile != null)
				{
					messageHandler.sendMessage(messageHandler.obtainMessage(1, profile));
				}
			}
		}).start();;
	}

	private void initViews() {
		// The activity's own loading bar, separate from each fragment's videoBar.
		videoBar = findViewById(R.id.video_bar);
		// The intent position indexes showList, so it must be below the list size; it defaults to
		// 0.
		currentIndex = getIntent().getIntExtra("extra_position", 0);
		viewPager = (ViewPager) findViewById(R.id.View_Pager);
		fragments = new ArrayList<Fragment>();
		pageFragments = new ArrayList<ShowPlayFragment>();
		
		if(showList != null && showList.size() > 0)
		{
			int length = showList.size();
			// fragments feeds the adapter; pageFragments holds the same objects typed for access
			// to cover and bar.
			for (int i = 0; i < length; i++) {
				ShowPlayFragment fragment = new ShowPlayFragment();
				fragment.setCloseListener(ShowPlayActivity2.this);
				fragment.setShowListener(ShowPlayActivity2.this);
				Bundle bundle = new Bundle();
				bundle.putSerializable("extra_obj", showList.get(i));
				fragment.setArguments(bundle);
				fragments.add(fragment);
				pageFragments.add(fragment);
			}
		}

		pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager());
		pagerAdapter.setFragments(fragments);
		viewPager.setAdapter(pagerAdapter);
		ShowApi.incrementShowViews(showList.get(currentIndex).nickname);
		viewPager.setCurrentItem(currentIndex);
		viewPager.addOnPageChangeListener(this);
		
		//电话监听
		TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Service.TELEPHONY_SERVICE);
		// The listener is registered before the player is created below, which is why it checks
		// player for null.
		tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		renderMode = TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN;
		renderRotation = 0;
		playConfig = new TXLivePlayConfig();
		player = new TXLivePlayer(this);
		videoView = (TXCloudVideoView) findViewById(R.id.video_view);
		videoView.disableLog(true);
		
		playing = false;
		// configurePlayer must run before startPlayback, since it binds the view and this listener
		// to the player.
		configurePlayer();
		startPlayback();
	}
	
	private void configurePlayer(){
		player.setPlayerView(videoView);
		player.setPlayListener(this);
		// Decoding runs in software.
		player.enableHardwareDecode(false);
		player.setRenderRotation(renderRotation);
		player.setRenderMode(renderMode);
		player.setConfig(playConfig);
	}
	
	private boolean startPlayback(){
		streamUrl = showList.get(currentIndex).age;
		// startPlay returns 0 on success; any other value leaves the loading bar and the playing
		// flag unchanged and returns false.
		if (player.startPlay(streamUrl, TXLivePlayer.PLAY_TYPE_VOD_MP4) == 0) {
			showLoading();
			// Set on each successful start, so onResume resumes whichever page is playing.
			playing = true;
			return true;
		}
		return false;
	}
	
	private void showLoading(){
		videoBar.setVisibility(View.VISIBLE);
	}
	
	private void hideLoading(){
		videoBar.setVisibility(View.GONE);
	}
	
	private void stopPlayback(){
		if (player != null) {
			player.stopPlay(true); // true代表清除最后一帧画面
		}
	}
	
	@Override
	public void onPlayEvent(int event, Bundle param) {
		// PLAY_BEGIN hides the loading bar and schedules message 0, which hides the page cover
		// half a second later.
		if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
			hideLoading();
			messageHandler.sendEmptyMessageDelayed(0, 500);
		} else if (event == TXLiveConstants.PLAY_EVT_PLAY_PROGRESS) {
			// Progress ticks return early, so they skip the error check below.
			return;
		} else if (event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT || event == TXLiveConstants.PLAY_EVT_PLAY_END){
			// A network drop or the end of play calls resume on the player.
			player.resume();
		} else if (event == TXLiveConstants.PLAY_EVT_PLAY_LOADING) {
			showLoading();
		}
		// Negative event codes are errors, and their description from the bundle is shown as a
		// toast.
		if (event < 0) {
			Toast.makeText(this.getApplicationContext(), param.getString("EVT_DESCRIPTION"), Toast.LENGTH_SHORT).show();
		} else if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN){
			hideLoading();
		}
	}

	@Override
	public void onNetStatus(Bundle status) {
		
	}

	
	@Override
	public void onClose() {
		onBackPressed();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Each selection counts a view and restarts playback with the new page's URL; stopping
		// first with true clears the previous stream's last frame.
		ShowApi.incrementShowViews(showList.get(position).nickname);
		currentIndex = position;
		stopPlayback();
		startPlayback();
		
		// Cover and bar are restored on neighbouring pages. The catches absorb out-of-range
		// indexes at either end and fragments without views.
		try {
			pageFragments.get(position - 1).coverImage.setVisibility(View.VISIBLE);
			pageFragments.get(position - 1).videoBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {

		}
		
		try {
			pageFragments.get(position + 1).coverImage.setVisibility(View.VISIBLE);
			pageFragments.get(position + 1).videoBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}
	
	/**
	 * Kept as a field so that onDestroy can unregister this same instance with LISTEN_NONE.
	 */
	final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:// 空闲状态，恢复声音
				if (player != null) {
					player.setMute(false);
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:// 摘机状态（通话中或正在拨出），静音
				if (player != null) {
					player.setMute(true);
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:// 来电状态，静音
				if (player != null) {
					player.setMute(true);
				}
				break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending delayed hide is dropped, so it cannot run after destruction.
		messageHandler.removeMessages(0);
		((TelephonyManager) getApplicationContext().getSystemService(Service.TELEPHONY_SERVICE))
				.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		if (player != null) {
			// The stream is stopped with its last frame cleared before the player is dropped and
			// the view destroyed.
			player.stopPlay(true);
			player = null;
		}

		if (videoView != null) {
			videoView.onDestroy();
			videoView = null;
		}

		playConfig = null;
	}

	@Override
	public void onStop() {
		super.onStop();
		// On stop the stream is paused rather than stopped, so onResume can continue it.
		if (player != null) {
			player.pause();
		}

		if (videoView != null) {
			videoView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The player is resumed only after a start has succeeded, while videoView is resumed in
		// any case.
		if (playing && !paused) {
			if (player != null) {
				player.resume();
			}
		}

		if (videoView != null) {
			videoView.onResume();
		}
	}

}
