/*
 * Shows a swipeable pager of private video shows and plays the selected one full screen through a
 * MediaPlayer drawn on one shared SurfaceView. The show list comes from the intent or, given only
 * an id, is fetched on a worker thread and handed to the handler, which then builds the pages.
 * Playback is driven by the surface: whenever the surface is created, surfaceCreated plays the
 * current page's video, so page changes, unlocks and resumes hide and reshow the surface to
 * restart it. A show whose birthday field is "0" gets no player until it is unlocked for coins,
 * through a background request whose answer the handler applies.
 */
package com.zallalin.yuliao.activity.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.adapter.FragmentListPagerAdapter;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ShowApi;
import com.zallalin.yuliao.fragment.home.show.ShowPlayFragment;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.List;

public class ShowPlayActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, SurfaceHolder.Callback, View.OnClickListener, ShowPlayFragment.CloseListener, ShowPlayFragment.ShowListener {

	private ViewPager viewPager;
	private List<UserProfile> showList;
	private List<Fragment> fragments;
	private List<ShowPlayFragment> pageFragments;
	private int currentIndex;
	private String showId;
	private FragmentListPagerAdapter pagerAdapter;
	public MediaPlayer player;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private int videoWidth;
	int screenWidth;
	int screenHeight;
	private int videoHeight;
	private TextView unlockText;
	private boolean paused = false;
	private AlertDialog unlockDialog;
	
	/**
	 * Runs on the main thread and dispatches by what: 1 carries a fetched profile, 0 is the
	 * delayed hide of the current page's cover and bar after playback starts, and 2 carries the
	 * unlock response or null.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1)
			{
				showList = new ArrayList<UserProfile>();
				showList.add((UserProfile) msg.obj);
				initViews();
			}else if(msg.what == 0){
				// Any exception is swallowed, such as one from a page whose views are not created
				// yet.
				try {
					pageFragments.get(currentIndex).coverImage.setVisibility(View.GONE);
					pageFragments.get(currentIndex).videoBar.setVisibility(View.GONE);
				} catch (Exception e) {

				}
			}else if(msg.what == 2){
				if(msg.obj != null)
				{
					ApiResponse response = (ApiResponse) msg.obj;
					// Codes 1000 and 2004 both mark the current show unlocked by setting its
					// birthday to "1". Toggling the surface recreates it, so surfaceCreated now
					// starts the video instead of showing the cover.
					if(response.getCode() == 1000 || response.getCode() == 2004){
						showList.get(currentIndex).birthday = "1";
						pagerAdapter.notifyDataSetChanged();
						unlockText.setVisibility(View.GONE);
						surfaceView.setVisibility(View.GONE);
						surfaceView.setVisibility(View.VISIBLE);
						BroadcastUtils.sendBroadcast(ShowPlayActivity.this, "action_user_delet_show");
						if(response.getCode() == 2004){
							showToast(response.getMessage());
						}
					}else if(response.getCode() == 2005){
						// Any open recharge dialog is dismissed before a new one is shown, so at
						// most one is visible; the wording depends on whether the balance is
						// exactly "0".
						if(unlockDialog != null && unlockDialog.isShowing()){
							unlockDialog.dismiss();
						}
						String message = "0".equals(UserInfoHelper.currentUser.goldCoin) ? "金币余额不足，解锁失败" : "解锁失败，请充值金币后再试";
						unlockDialog = DialogUtils.showRechargeDialog(ShowPlayActivity.this, message, "GoldPageFromShow");
					}else{
						showToast(response.getMessage());
					}
				}else{
					// A null response means the request itself failed.
					showToast("连接服务器失败");
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_play);
		// Either extra may be absent; hasShowData decides how to proceed.
		showList = (List<UserProfile>) getIntent().getSerializableExtra("extra_user_show_list");
		showId = getIntent().getStringExtra("extra_user_show_id");
		UserProfile.preloadTags();
		// When only an id is given, initViews runs later from the handler instead.
		if(hasShowData())
		{
			initViews();
		}
	}
	
	@Override
	public void finish() {
		// Every exit reports RESULT_OK to the caller.
		setResult(Activity.RESULT_OK);
		super.finish();
	}

	/**
	 * Returns true only for a non-empty list. Otherwise it starts the fetch when an id exists, or
	 * toasts and leaves when there is neither a list nor an id.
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
				// Network call off the main thread; a null profile posts nothing, so the screen
				// stays without pages.
				UserProfile profile = ShowApi.getShowDetail(showId);
				if(profile != null)
				{
					handler.sendMessage(handler.obtainMessage(1, profile));
				}
			}
		}).start();;
	}

	
	private void initViews() {
		screenWidth = CommonUtil.getScreenWidth(this);
		screenHeight = CommonUtil.getScreenHeight(this);
		
		// The starting page comes from the intent and defaults to 0; it indexes showList, so it
		// must be below the list size.
		currentIndex = getIntent().getIntExtra("extra_position", 0);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		// Registering this callback is what starts playback, because surfaceCreated fires once the
		// surface exists.
		surfaceHolder.addCallback(ShowPlayActivity.this);
		viewPager = (ViewPager) findViewById(R.id.View_Pager);
		unlockText = (TextView) findViewById(R.id.Unlock_Text);
		unlockText.setOnClickListener(this);
		fragments = new ArrayList<Fragment>();
		pageFragments = new ArrayList<ShowPlayFragment>();
		
		if(showList != null && showList.size() > 0)
		{
			int length = showList.size();
			// Each fragment goes into both lists: fragments feeds the adapter, and pageFragments
			// gives typed access to coverImage and videoBar.
			for (int i = 0; i < length; i++) {
				ShowPlayFragment fragment = new ShowPlayFragment();
				fragment.setCloseListener(ShowPlayActivity.this);
				fragment.setShowListener(ShowPlayActivity.this);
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
		// The unlock button is shown unless the birthday field is "1".
		unlockText.setVisibility("1".equals(showList.get(currentIndex).birthday) ? View.GONE : View.VISIBLE);
		viewPager.setCurrentItem(currentIndex);
		viewPager.addOnPageChangeListener(this);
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
		// Each selection counts a view for the show's nickname, including a return to an earlier
		// page.
		ShowApi.incrementShowViews(showList.get(position).nickname);
		currentIndex = position;
		unlockText.setVisibility("1".equals(showList.get(position).birthday) ? View.GONE : View.VISIBLE);
		// Hiding and then showing the surface destroys and recreates it, so surfaceCreated plays
		// the newly selected show.
		surfaceView.setVisibility(View.GONE);
		surfaceView.setVisibility(View.VISIBLE);
		// Neighbouring pages get their cover and bar back, so they look idle when swiped into. The
		// catches absorb index -1 on the first page, an index equal to the size on the last page,
		// and fragments without views.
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

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}
	
	/**
	 * The previous player is always released first, so only one MediaPlayer exists at a time.
	 */
	public void playVideo(String url,final SurfaceHolder sHolder) {
		if(player != null)
		{
			if(player.isPlaying())
			{
				player.stop();
			}
			player.release();
			player = null;
		}
		// Here only the exact value "0" counts as locked, while the unlock button checks for "1".
		// A locked show gets its cover and no player.
		if("0".equals(showList.get(currentIndex).birthday)){
			pageFragments.get(currentIndex).coverImage.setVisibility(View.VISIBLE);
		}else{
			player = new MediaPlayer();
			try {
				player.setDataSource(url);
				player.setDisplay(sHolder);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.prepareAsync();
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(final MediaPlayer mp) {
						int width = mp.getVideoWidth();
						int height = mp.getVideoHeight();
						videoWidth = screenWidth;
						videoHeight = videoWidth * height / width;
						// Scales the video to cover the screen while keeping its aspect ratio.
						// With a 1080x1920 screen and a 1280x720 video, 1920/1080 ≈ 1.78 exceeds
						// 720/1280 = 0.5625, so height fills: videoWidth = 1280*1920/720 = 3413
						// and videoHeight = 1920. A 720x1280 video gives equal ratios and takes
						// the else branch: 1080 wide and 1280*1080/720 = 1920 high.
						if((screenHeight + 0.0) / screenWidth > (height + 0.0) / width)
						{
							videoWidth = width * screenHeight / height;
							videoHeight = screenHeight;
						}else
						{
							videoWidth = screenWidth;
							videoHeight = (int) (height * ((screenWidth + 0.0) / width));
						}
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(videoWidth, videoHeight);
						surfaceView.setLayoutParams(lp);
						pageFragments.get(currentIndex).coverImage.setVisibility(View.GONE);
						mp.start();
						// Handler message 0 hides the page's cover and bar half a second after the
						// start.
						handler.sendEmptyMessageDelayed(0, 500);
					}
				});
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						if(player != null)
						{
							ShowPlayActivity.this.player.start();
						}
					}
				});
			} catch (Exception e) {

			}
		}	
	}

	@Override
	public void onDestroy() {
		// A pending delayed hide is dropped, so it cannot touch fragments after destruction.
		handler.removeMessages(0);
		if(player != null){
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The player is released rather than paused; paused records that onResume must rebuild
		// playback by recreating the surface.
		if(player != null)
		{
			if(player.isPlaying())
			{
				player.stop();
			}
			player.release();
			player = null;
			paused = true;
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// After a pause released the player, the surface is hidden and shown again, so
		// surfaceCreated builds a new one.
		if(paused)
		{
			paused = false;
			surfaceView.setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder sHolder) {
		// The age field holds the URL handed to playVideo.
		String url = showList.get(currentIndex).age;
		playVideo(url, sHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.Unlock_Text){
			// Confirmation comes first; only the confirm button calls unlockShow.
			DialogUtils.showDoubleButtonDialog(ShowPlayActivity.this, true, null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					unlockShow();
				}
			}, "提示", "是否支付1500金币解锁该私密秀", "取消", "确定");
		}
	}

	private void unlockShow() {
		// The show is captured at the moment of the tap, so its city and nickname are the values
		// sent even if the page changes during the request.
		final UserProfile show = showList.get(currentIndex);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiResponse response = ShowApi.queryShowOwner(show.city, show.nickname);
				// The response, possibly null, reaches handler case 2 on the main thread.
				handler.sendMessage(handler.obtainMessage(2, response));
			}
		}).start();
    }

}
