/*
 * Shows a user's private photos in a full-screen dialog pager, where locked pages can be paid for
 * and unlocked, and the logged-in user's own photos can be deleted. Delete and unlock requests run
 * on new threads and report back through Message codes to the handler, which updates photos,
 * currentIndex, the adapter and the position text. showPhotos must run before anything else,
 * because it sets viewPager, pagerAdapter, positionText, photos and userId, which refreshPage, the
 * handler and both request methods read. The adapter holds the same list object as the viewer, so
 * removing or changing a Photo here changes what the pager shows.
 */
package com.zallalin.yuliao.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.privatephoto.PrivatePhotoDb;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.config.GoldConfig;
import com.zallalin.yuliao.model.Photo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;

public class PrivatePhotoViewer {
	private Context context;
	private ViewPager viewPager;
	private PrivatePhotoPagerAdapter pagerAdapter;
	private TextView positionText;
	private List<Photo> photos;
	private PrivatePhotoDb photoPurchaser;
	private OnPhotoUnlockedListener unlockedListener;
	private String userId;
	private TextView sendText;
	private AlertDialog viewerDialog;
	private int currentIndex;
	private AlertDialog moreDialog;//更多
	private AlertDialog goldDialog;
	/**
	 * Distinct what-codes let handleMessage tell results apart; msgNone is received but does
	 * nothing.
	 */
	private int msgNone = 2; // 默认
	private int msgRemovePhoto = 3; // 删除图片成功
	private int msgDeleteFailed = 4; // 删除图片失败
	private int msgPaySuccess = 5; // 付费成功
	private int msgNoPermission = 6; // 没有查看权限
	private int msgError = 7; // 报错
	/**
	 * A Handler built with no Looper argument binds to the thread that creates the viewer, so
	 * results posted from the worker threads are applied on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == msgNone) {
				
			} else if (msg.what == msgRemovePhoto) {
				BroadcastUtils.sendBroadcast(context, "broadcast_user_update_privatephotos");
				showToast("");
				// The adapter shares this list, so the page disappears once refreshPage rebuilds
				// the pages.
				photos.remove(currentIndex);
				if (photos.size() == 0) {
					dismissViewer();
				} else {
					// Keeps the index in range after removal, e.g. viewing index 2 of 3 photos and
					// deleting leaves size 2, so currentIndex becomes 1, the new last page.
					if (photos.size() <= currentIndex) {
						currentIndex = photos.size() - 1;
						if (currentIndex < 0) currentIndex = 0;
					}
					refreshPage();
				}
			} else if (msg.what == msgDeleteFailed || msg.what == msgError) {
				showToast((String)msg.obj);
			} else if (msg.what == msgPaySuccess) {
				MobclickAgent.onEvent(context, "PrivatePhotoPaySuccess");
				String id = (String)msg.obj;
				// Records the unlock in the local store, keyed by the logged-in user, the photo
				// owner and the photo id.
				photoPurchaser.replacePhoto(UserInfoHelper.currentUser.userId, userId, id);
				BroadcastUtils.sendBroadcast(context, "broadcast_user_update_privatephotos");
				// The current page is read again because the user may have swiped while the
				// request was running.
				currentIndex = viewPager.getCurrentItem();
				refreshPage();
				if (unlockedListener != null) unlockedListener.onPhotoUnlocked(currentIndex);
			} else if (msg.what == msgNoPermission) {
				String str;
				if ("".equals(UserInfoHelper.currentUser.permission)) {
					str = "权限不足，查看私照失败";
				} else {
					str = "金币余额不足，查看私照失败，请充值后再试";
				}
				goldDialog = DialogUtils.showRechargeDialog(context, str, "GoldPageFromPrivatePhoto");
			}
		}
	};
	public PrivatePhotoViewer(Context context) {
		this.context = context;
		photoPurchaser = PrivatePhotoDb.getInstance(context);
	}
	public void setOnPhotoUnlockedListener(OnPhotoUnlockedListener listener) {
		unlockedListener = listener;
	}
	/**
	 * Because getItemPosition returns POSITION_NONE, notifyDataSetChanged recreates every page, so
	 * an unlocked photo is redrawn without its lock overlay.
	 */
	private void refreshPage() {
		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(currentIndex);
		positionText.setText((currentIndex + 1) + "/" + pagerAdapter.getCount());
	}
	/**
	 * Does nothing before the first showPhotos, when viewerDialog is still null.
	 */
	private void dismissViewer() {
		if (viewerDialog != null) {
			viewerDialog.cancel();
		}
	}
	public void showPhotos(List<Photo> photos, int currentIndex, String userId, boolean isSelf, OnPhotoSendListener sendListener) {
		// userId is the owner of the photos; without photos, a logged-in user or an owner id,
		// nothing is shown.
		if (photos == null || photos.size() == 0 || UserInfoHelper.currentUser == null || TextUtils.isEmpty(userId)) {
			return;
		}
		// Closes any earlier viewer so only one is open at a time.
		dismissViewer();
		viewerDialog = new AlertDialog.Builder(context).create();
		viewerDialog.setCancelable(true);
		viewerDialog.setCanceledOnTouchOutside(true);
		viewerDialog.show();
		Window window = viewerDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp );
		window.setGravity(Gravity.CENTER);
		// An index past the end falls back to the first photo, e.g. index 5 with 3 photos opens
		// page 0.
		if (currentIndex >= photos.size()) currentIndex = 0;
		this.photos = photos;
		this.userId = userId;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_image_private_layout, null);
		view.findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewerDialog.cancel();
			}
		});
		viewPager = (HackyViewPager) view.findViewById(R.id.ViewPager);
		pagerAdapter = new PrivatePhotoPagerAdapter();
		pagerAdapter.setPhotos(photos);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentIndex);
		sendText = (TextView)view.findViewById(R.id.Send_Text);
		sendText.setVisibility(View.GONE);
		// The send button appears only when isSelf is true; other viewers instead log a page-view
		// event.
		if (isSelf) {
			sendText.setVisibility(View.VISIBLE);
		} else {
			// 私照埋点统计
			MobclickAgent.onEvent(context, "PrivatePhotoPage");
		}
		sendText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes giftId and giftName of the visible page as photoId and photoUrl, then
				// closes the viewer.
				if (sendListener == null) return;
				int pos = viewPager.getCurrentItem();
				sendListener.onPhotoSend(PrivatePhotoViewer.this.photos.get(pos).giftId, PrivatePhotoViewer.this.photos.get(pos).giftName);
				dismissViewer();
			}
		});
		positionText = (TextView)view.findViewById(R.id.position_text);
		ImageView moreImg = (ImageView)view.findViewById(R.id.more_img);
		// The menu with the delete option is shown only when the photos belong to the logged-in
		// user.
		if (userId.equals(UserInfoHelper.currentUser.userId)) {
			moreImg.setVisibility(View.VISIBLE);
			moreImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (moreDialog != null) {
						moreDialog.cancel();
					}
					moreDialog = DialogUtils.showBottomDoubleDialog(context, "", "", "", moreClickListener);
				}
			});
		}
		// Positions are shown 1-based, e.g. index 0 of 4 photos reads "1/4".
		positionText.setText((currentIndex + 1) + "/" + pagerAdapter.getCount());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				positionText.setText((position + 1) + "/" + PrivatePhotoViewer.this.photos.size());
			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
		});
		window.setContentView(view);
	}
	
	/**
	 * Any menu click dismisses and clears the menu; only TextView_Content2 starts a deletion.
	 */
	View.OnClickListener moreClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			moreDialog.dismiss();
			moreDialog = null;
			if (id == R.id.TextView_Content2) {
				deletePhoto();
			}
		}
	};
	
	
	/**
	 * 删除图片
	 */
	private void deletePhoto() {
		// Posts the photo's picid to delPicUrl on a new thread; code 1000 sends msgRemovePhoto,
		// and any other code sends msgDeleteFailed with the server message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The handler later removes the photo at currentIndex, so this value decides which
				// page is dropped on success.
				currentIndex = viewPager.getCurrentItem();
				if (photos == null || currentIndex >= photos.size()) return;
				String picId = photos.get(currentIndex).giftId;
				String url = ApiUrls.delPicUrl;
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("picid", picId);
				ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(url, param));
				if (response.getCode() == 1000) {
					handler.sendEmptyMessage(msgRemovePhoto);
				} else {
					handler.sendMessage(handler.obtainMessage(msgDeleteFailed, response.getMessage()));
				}
			}
		}).start();
	}
	
	/**
	 * Posts the photo id and owner id to lookPicUrl on a new thread. Code 1000 updates the user's
	 * gold coin and level from the response info (each defaulting to "0"), marks the photo
	 * unlocked and sends msgPaySuccess with its id; code 2005 sends msgNoPermission, which opens
	 * the recharge dialog; any other code sends msgError with the server message.
	 */
	private void unlockPhoto(final Photo photo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = ApiUrls.lookPicUrl;
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("picid", photo.giftId);
				param.put("owneruserid", userId);
				ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(url, param));
				if (response.getCode() == 1000) {
					String money;
					try {
						// If the info cannot be parsed, the user fields keep their earlier values
						// and the photo is still marked unlocked.
						JSONObject json = new JSONObject(response.getInfo());
						money = CommonUtil.optString(json, "goldcoin", "0");
						String level = CommonUtil.optString(json, "goldlevel", "0");
						UserInfoHelper.currentUser.goldCoin = money;
						UserInfoHelper.currentUser.vipLevel = level;
					} catch (Exception e) {
					} 
					// Marking the shared Photo object as unlocked is what makes the rebuilt page
					// load the full image.
					photo.giftIcon = "1";
					handler.sendMessage(handler.obtainMessage(msgPaySuccess, photo.giftId));
				} else if (response.getCode() == 2005) {
					handler.sendMessage(handler.obtainMessage(msgNoPermission, response.getMessage()));
				} else {
					handler.sendMessage(handler.obtainMessage(msgError, response.getMessage()));
				}
			}
		}).start();
	}
	
	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Feeds the Photo list to the ViewPager, using each page's root View as its key object.
	 */
	class PrivatePhotoPagerAdapter extends PagerAdapter {
		private List<Photo> photos = new ArrayList<Photo>();
		public void setPhotos(List<Photo> photos) {
			this.photos = photos;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return photos.size();
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and recreate every page on each data change.
			return POSITION_NONE;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		/**
		 * An unlocked photo ("1" in giftIcon) loads the original-size image and hides the overlay;
		 * a locked one shows the overlay with the photoGold price and loads giftName with rounded
		 * corners. When giftName is empty, no image is loaded and the overlay keeps its layout
		 * visibility.
		 */
		public View createPageView(ViewGroup container, int position) {
			final Photo photo = photos.get(position);
			LayoutInflater lf = LayoutInflater.from(context);
			View view = lf.inflate(R.layout.view_image_private_suo_layout, null);
			PhotoView photoView = (PhotoView)view.findViewById(R.id.PhotoView);
			View jiesuoLayout = view.findViewById(R.id.jiesuo_layout);
			TextView jiesuo = (TextView)view.findViewById(R.id.jiesuo_text);
			jiesuo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "PrivatePhotoPay");// 私照埋点统计
					unlockPhoto(photo);
				}
			});
			jiesuoLayout.setOnClickListener(null);
			String url = photo.giftName;
			if (!TextUtils.isEmpty(url)) {
				url = ImageUtils.getOriginalPath(url);
				// 已解锁
				if ("1".equals(photo.giftIcon)) {
					ImageLoader.loadBigImage(context, url, photoView); // 此处使用url
					jiesuoLayout.setVisibility(View.GONE);
				} else {
					jiesuo.setText(   GoldConfig.photoGold +"");
					jiesuoLayout.setVisibility(View.VISIBLE);
					ImageLoader.loadRoundedCorners(context, photo.giftName, photoView);
				}
			}
			// The page view is added to the container and returned as its key, which matches
			// isViewFromObject and destroyItem.
			container.addView(view);
			return view;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position){
			return createPageView(container, position);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}
	public interface OnPhotoSendListener{
		/**
		 * Receives the visible photo's giftId and giftName.
		 */
		void onPhotoSend(String photoId, String photoUrl);
	}
	public interface OnPhotoUnlockedListener {
		/**
		 * Receives the page index after the unlocked page has been refreshed.
		 */
		void onPhotoUnlocked(int position);
	}
}
