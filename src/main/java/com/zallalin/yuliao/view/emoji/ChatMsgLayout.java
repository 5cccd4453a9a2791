/*
 * Implements a chat input bar: a message field, an emoji panel, a "more" panel of gift, video,
 * private photo and photo actions, and the soft keyboard, which take turns in the space below the
 * field. Taps on the buttons toggle between keyboard and panels. While one replaces another, the
 * host's content view is frozen at its current pixel height and its weight is restored 200 ms
 * later, so the layout does not jump. The keyboard height is measured whenever possible and saved,
 * and panels reuse it as their height. Sending a gift runs the network call on a background thread
 * and reports back through the handler with message code 4.
 */
package com.zallalin.yuliao.view.emoji;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.adapter.FragmentListPagerAdapter;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.GiftDialogs;
import com.zallalin.yuliao.utils.PreferenceUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Context passed in must be a FragmentActivity, since it is cast to Activity and
 * FragmentActivity. setUser and setContentView must be called before the buttons are used: onClick
 * ignores taps while user is null, and the weight helpers read contentView.
 */
public class ChatMsgLayout extends LinearLayout implements View.OnClickListener
{
	private ImageButton moreButton;
	private ImageButton emojiButton;
	private EditText msgEdit;
	
	private InputMethodManager imm;
	private View contentView;
	
	private View emojiLayout;
	private ViewPager emojiPager;
	private View bottomView;
	private View moreLayout;
	private View videoChatView;
	private View giftView;
	
	private SendClickListener sendListener;
	private VideoClickListener videoListener;
	private PrivatePhotoClickListener privatePhotoListener;
	private PhotoClickListener photoListener;
	private Context context;
	
	private UserInfo user;
	private String userId;
	private AlertDialog giftDialog;
	private AlertDialog loadingDialog;
	/**
	 * Called by the gift dialog with the chosen gift and count. The choice is kept in selectedGift
	 * and giftCount so that the code-4 reply can show it in the success dialog. The network call
	 * runs off the UI thread, and its response is passed as msg.obj, which is null when the call
	 * returned nothing.
	 */
	GiftDialogs.OnGiftSendListener giftListener = new GiftDialogs.OnGiftSendListener() {
		@Override
		public void onGiftSend(final Gift gift, final int count) {
			selectedGift = gift;
			giftCount = count;
    		giftDialog.dismiss();
    		loadingDialog = DialogUtils.showTextDialog((FragmentActivity)context, "请稍候...");
    		new Thread(new Runnable() {
				@Override
				public void run() {
		    		ApiResponse res = GiftApi.sendGift(context, userId, gift.id, count+"");
		    		Bundle data = new Bundle();
		    		data.putString("extra_gift_id", gift.id);
		    		data.putString("extra_gift_count", count+"");
		    		Message msg = new Message();
		    		msg.setData(data);
		    		msg.obj = res;
		    		msg.what = 4;
		    		handler.sendMessage(msg);
				}
			}).start();
		}
	};
	private Gift selectedGift;
	private int giftCount;
	
	/**
	 * Created with no Looper argument, so it runs messages on the thread that built the layout.
	 * Both branches dismiss loadingDialog, so a loading dialog must have been shown before each
	 * request.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reply to GiftDialogs.refreshGiftCache(handler, 3). Code 1000 means the list loaded
			// into GiftDialogs.gifts.
			if (msg.what == 3) { // 获取礼物列表
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse res = (ApiResponse) msg.obj;
					if (res.getCode() == 1000) {
   	 		    		GiftDialogs.selectedGift = null;
   	 					giftDialog = GiftDialogs.showGiftDialog(context, GiftDialogs.gifts, giftListener);
					} else {
						Toast.makeText(context, res.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "连接服务器失败", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 4) {	// 赠送礼物
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse res = (ApiResponse) msg.obj;
					if (res.getCode() == 1000) {
						com.umeng.analytics.MobclickAgent.onEvent(context, "GiftFromMsgPageSuccess");
						GiftDialogs.showGiftSuccessDialog(context, selectedGift, giftCount, user, res.getInfo());
					} else if (res.getCode() == 2005) {
						String failText = "0".equals(UserInfoHelper.currentUser.permission)?"权限不足，赠送礼物失败":"金币余额不足，赠送礼物失败，请充值后再试";
						DialogUtils.showRechargeDialog(context, failText, "GoldPageFromGift");
					} else {
						Toast.makeText(context, res.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "连接服务器失败", Toast.LENGTH_SHORT).show();
				}
				// The pending gift is cleared after every reply, whether it succeeded or failed.
				selectedGift = null;
				giftCount = 0;
			}
		}
	};
	
	public ChatMsgLayout(Context context) 
	{
		super(context);
		this.context = context;
		this.initViews();
	}
	
	public ChatMsgLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		this.initViews();
	}
	
	public ChatMsgLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.context = context;
		this.initViews();
	}
	
	public void setOnClickVideoListener(VideoClickListener listener) 
	{
		videoListener = listener;
	}
	
	public void setOnClickSendListener(SendClickListener listener) 
	{
		sendListener = listener;
	}
	
	public void setOnPrivatePhotoClickListener(PrivatePhotoClickListener listener) 
	{
		privatePhotoListener = listener;
	}
	
	public void setOnPhotoClickListener(PhotoClickListener listener) 
	{
		photoListener = listener;
	}

	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates into this layout itself, so the child views below can be found with
		// findViewById on this.
		inflater.inflate(R.layout.chatmsg_layout, this);
		
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		moreButton = (ImageButton) findViewById(R.id.more_btn);
		emojiButton = (ImageButton) findViewById(R.id.emoji_btn);
		msgEdit = (EditText) findViewById(R.id.msg_edit);
		// Must run after msgEdit and moreButton are found, because the listeners attach to them.
		// bottomView is only read later, inside the touch callback.
		initListeners();
		
		emojiLayout = findViewById(R.id.emoji_layout);
		emojiPager = (ViewPager) findViewById(R.id.emoji_pager);
		
		bottomView = findViewById(R.id.Bottom_View);
		moreLayout = findViewById(R.id.View2);
		// ImageView1 to ImageView4 are routed in onClick to gift, video chat, private photo and
		// photo in that order.
		findViewById(R.id.ImageView1).setOnClickListener(this);
		findViewById(R.id.ImageView2).setOnClickListener(this);
		findViewById(R.id.ImageView3).setOnClickListener(this);
		findViewById(R.id.ImageView4).setOnClickListener(this);
		videoChatView = findViewById(R.id.Video_Chat_View);
		giftView = findViewById(R.id.Gift_View);
		
		initEmojiPager();
		
		moreButton.setOnClickListener(this);
		emojiButton.setOnClickListener(this);
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Dims the video chat entry to 0.6 alpha under the same condition that makes startVideoChat do
	 * nothing: permission "0" and videoChatFlag "0".
	 */
	public void setUser(UserInfo user) {
		this.user = user;
		if ("0".equals(this.user.permission) && "0".equals(user.videoChatFlag)) {
			videoChatView.setAlpha((float) 0.6);
		} else {
			videoChatView.setAlpha((float) 1);
		}
	}

    private void initEmojiPager()
    {
        List<Fragment> list = new ArrayList<Fragment>();
    	// A single emoji page of face_type "1" is built, so the pager holds exactly one fragment.
    	EmojiPanelFragment fmt = new EmojiPanelFragment();
    	Bundle b = new Bundle();
    	b.putString("face_type", "1");
    	fmt.setArguments(b);
		fmt.setOnEmojiActionListener(new EmojiPanelFragment.OnEmojiActionListener() {
			@Override
			public void onEmojiSelected(EmojiItem item) {
    			if (item != null) {
    				// Caps the field at 45 characters, counting each emoji code by its raw length.
    				// For example, with 40 characters typed, a 6-character code gives 46 and is
    				// dropped.
    				if (msgEdit.getText().toString().length()+item.getCode().length() > 45)
    					return;
    				int index = msgEdit.getSelectionStart();
    				Editable editable = msgEdit.getEditableText();
    				// A negative selection start means there is no cursor, so the code is appended
    				// instead.
    				if (index < 0) {
    					editable.append(item.getCode());
    				} else {
    					editable.insert(index, item.getCode());
    				}
    				// Re-renders the whole text so codes show as images, then moves the cursor to
    				// the end rather than to just after the inserted code.
    				EmojiHelper.setEmojiText(msgEdit, msgEdit.getText().toString(), context);
    				msgEdit.setSelection(msgEdit.getText().toString().length());
    			}
			}

			@Override
			public void onDelete() {
				// With "hi[smile]" and the cursor at 9, codeStart is 2 and codeEnd is 9. No "]"
				// lies between them, so the whole seven-character code is deleted.
				String text = msgEdit.getText().toString();
				int index = msgEdit.getSelectionStart();
				if (index > 0) {
					String lastChar = text.substring(index-1, index);
					if ("]".equals(lastChar)) {
						// remove the whole emoji code that ends at the cursor
						int codeStart = text.lastIndexOf("[", index-1);
						int codeEnd = text.lastIndexOf("]", index-1)+1;
						// Deletes the code only when a "[" is found before the closing "]" with no
						// other "]" between them. Otherwise only the stray "]" is deleted.
						if (codeEnd > codeStart && codeStart != -1 && text.lastIndexOf("]", codeEnd - 2) < codeStart) {
							msgEdit.getText().delete(codeStart, codeEnd);
						} else {
							msgEdit.getText().delete(index-1, index);
						}
					} else {
						msgEdit.getText().delete(index-1, index);
					}
				}
			}
		});
		list.add(fmt);

    	FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(((FragmentActivity)context).getSupportFragmentManager());
    	adapter.setFragments(list);
    	emojiPager.setAdapter(adapter);
    }
	
	public void setContentView(View contentView) 
	{
		this.contentView = contentView;
	}
	
	private void initListeners()
	{
		msgEdit.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Tapping the field while a panel is open swaps the panel for the keyboard.
				// Returning false still lets the EditText place the cursor.
				if (event.getAction() == MotionEvent.ACTION_UP) 
				{
					if (bottomView.isShown())
					{
						resetContentWeight();
						setInputFocus(true);
						restoreContentWeight();
					}
				}
				return false;
			}
		});
		
		msgEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The more button doubles as the send button. Its icon shows send whenever the
				// field has text, matching the empty-text test in onClick.
				if (s.toString().length()>0) {
					moreButton.setImageResource(R.drawable.msg_s_send);
				} else {
					moreButton.setImageResource(R.drawable.msg_s_more);
				}
			}
		});
	}
	
	@Override
	public void onClick(View view) 
	{
		if (user == null)
			return;
		
		int id = view.getId();
		// Four cases: an open panel switches to the keyboard, an open keyboard is swapped for the
		// panel while the content is frozen, and a saved height lets the panel open directly. With
		// no known height, the keyboard is opened first so its height can be measured and saved.
		if (id == R.id.emoji_btn)
		{
			if (emojiLayout.isShown())
			{
				resetContentWeight();
				setInputFocus(true);
				restoreContentWeight();
			} 
			else if (isKeyboardShown())
			{
				resetContentWeight();
				showEmojiPanel();
				restoreContentWeight();
			} 
			else if (getKeyboardHeight() > 0)
			{
				showEmojiPanel();
			} 
			else
			{
				setInputFocus(true);
				restoreContentWeight();
			}
		} 
		else if (id == R.id.more_btn)
		{
			// Empty text toggles the more panel, using the same four cases as the emoji button.
			// Any text is handed to sendListener instead. The field is not cleared here;
			// clearInput exists for that.
			String content = msgEdit.getText().toString();
			if (TextUtils.isEmpty(content))
			{
				if (moreLayout.isShown())
				{
					resetContentWeight();
					setInputFocus(true);
					restoreContentWeight();
				} 
				else if (isKeyboardShown())
				{
					resetContentWeight();
					showMorePanel();
					restoreContentWeight();
				} 
				else if (getKeyboardHeight() > 0)
				{
					showMorePanel();
				} 
				else
				{
					setInputFocus(true);
					restoreContentWeight();
				}
			}
			else if (sendListener != null)
			{
				sendListener.onSend(content);
			}
		} 
		else if (id == R.id.ImageView1) // 礼物
		{
			showGiftDialog();
		}
		else if (id == R.id.ImageView2) // 视频聊天
		{
			startVideoChat();
		}
		else if (id == R.id.ImageView3) // 私密照
		{
			if (privatePhotoListener != null)
				privatePhotoListener.onPrivatePhotoClick();
		}
		else if (id == R.id.ImageView4) // 照片
		{
			if (photoListener != null)
				photoListener.onPhotoClick();
		}
	}
	
	public void showGiftDialog() {
		com.umeng.analytics.MobclickAgent.onEvent(context, "GiftFromMsgPage");
  		if (GiftDialogs.gifts == null) {	// 如果没有获取过礼物列表
  			loadingDialog = DialogUtils.showTextDialog((FragmentActivity)context, "请稍候...");
  			GiftDialogs.refreshGiftCache(handler, 3); 	// 获取礼物列表
  		} else {
  			GiftDialogs.selectedGift = null;
			giftDialog = GiftDialogs.showGiftDialog(context, GiftDialogs.gifts, giftListener);
  		}
	}
	
	public void startVideoChat() {
		if ("0".equals(user.permission) && "0".equals(user.videoChatFlag)) {
			return;
		}
		
		if (videoListener != null)
			videoListener.onVideoClick();
	}
	
	public void clearInput()
	{
		msgEdit.setText("");
	}
	
	public void setContent(String text) 
	{
		msgEdit.setText(text);
	}
	
	/**
	 * State 0 hides the whole bottom area, 1 shows the emoji panel and 2 shows the more panel. Any
	 * other value changes nothing.
	 */
	private void setPanelState(int state) 
	{
		if (state == 0) 
		{
			bottomView.setVisibility(View.GONE);
		} 
		else if (state == 1) 
		{
			bottomView.setVisibility(View.VISIBLE);
			emojiLayout.setVisibility(View.VISIBLE);
			moreLayout.setVisibility(View.GONE);
		} 
		else if (state == 2) 
		{
			bottomView.setVisibility(View.VISIBLE);
			emojiLayout.setVisibility(View.GONE);
			moreLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideInputPanel() 
	{
		setInputFocus(false);
	}
	
	/**
	 * Returns true only when no panel is visible, meaning the caller should go ahead with its
	 * normal back handling. Otherwise the panel is closed and the back press is consumed.
	 */
	public boolean handleBackPressed()
	{
		boolean back = false;
		if (emojiLayout.isShown() || bottomView.isShown()) 
		{
			setInputFocus(false);
		} 
		else 
		{
			back = true;
		}
		return back;
	}
	
	/**
	 * Pins contentView to its current pixel height with weight 0, so it keeps its size while the
	 * keyboard and panel swap. Assumes contentView's layout params are LinearLayout.LayoutParams.
	 */
	private void resetContentWeight() 
	{
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.height = contentView.getHeight();
		lp.weight = 0;
	}
	
	private void restoreContentWeight() 
	{
		// The 200 ms delay gives the keyboard or panel time to settle before weight 1 lets the
		// content share space again.
		msgEdit.postDelayed(new Runnable() 
		{
			@Override
			public void run() {
				LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
				lp.weight = 1;
			}
		}, 200);
	}
	
	private void showEmojiPanel()
	{
		// Height order: the currently measured keyboard, then the saved value, then 770 pixels.
		// The panel then fills the space the keyboard used.
		int height = getSupportSoftInputHeight();
		if (height == 0)
		{
			height = getKeyboardHeight();
		}
		if (height == 0)
		{
			height = 770;
		}
		
		// Focus is kept on the field so the cursor stays visible while the keyboard is hidden.
		msgEdit.requestFocus();
		hideKeyboard();
		bottomView.getLayoutParams().height = height;
		setPanelState(1);
	}
	
	private void showMorePanel()
	{
		int height = getSupportSoftInputHeight();
		if (height == 0)
		{
			height = getKeyboardHeight();
		}
		if (height == 0)
		{
			height = 770;
		}
		
		msgEdit.requestFocus();
		hideKeyboard();
		bottomView.getLayoutParams().height = height;
		setPanelState(2);
	}
	
	public void setInputFocus(boolean focus)
	{
		setPanelState(0);
		if(focus)
		{
			showKeyboard();
		}
		else
		{
			hideKeyboard();
		}
	}
	
	private void showKeyboard() 
	{
		msgEdit.requestFocus();
		// Posted so the request runs after the focus change has been applied.
		msgEdit.post(new Runnable() {
			@Override
			public void run() 
			{
				imm.showSoftInput(msgEdit, 0);
			}
		});
	}

	private void hideKeyboard()
	{
		imm.hideSoftInputFromWindow(msgEdit.getWindowToken(), 0);
	}
	
	private boolean isKeyboardShown() 
	{
		int softInputHeight = getSupportSoftInputHeight();
		return (softInputHeight != 0);
	}
	
	/**
	 * Keyboard height is the root view height minus the bottom of the visible frame, less the
	 * navigation bar on API 20 and above. For example, 1920 minus 1080 minus 0 gives 840. Positive
	 * results are also saved, so isKeyboardShown updates the stored height as a side effect.
	 */
	private int getSupportSoftInputHeight() 
	{
		Rect r = new Rect();
		((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		int screenHeight = ((Activity)context).getWindow().getDecorView().getRootView().getHeight();
		int softInputHeight = screenHeight - r.bottom;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) 
		{
			softInputHeight = softInputHeight - getSoftButtonsBarHeight();
		}
		
		if (softInputHeight > 0)
			PreferenceUtils.saveConfig(context, "keyboard_height", String.valueOf(softInputHeight));
		return softInputHeight;
	}
	
    private int getKeyboardHeight()
    {
    	// Parses the value stored under "keyboard_height", which defaults to "0" before any
    	// measurement.
    	return Integer.parseInt(PreferenceUtils.getConfig(context, "keyboard_height", "0"));
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private int getSoftButtonsBarHeight() 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int usableHeight = metrics.heightPixels;
		((Activity)context).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		int realHeight = metrics.heightPixels;
		if (realHeight > usableHeight) 
		{
			return realHeight - usableHeight;
		} 
		else 
		{
			return 0;
		}
	}

	/**
	 * Receives the non-empty text when the send button is tapped.
	 */
	public interface SendClickListener
	{
		void onSend(String text);
	}
	
	/**
	 * Called only when the video chat permission check in startVideoChat passes.
	 */
	public interface VideoClickListener
	{
		void onVideoClick();
	}
	
	public interface PrivatePhotoClickListener
	{
		void onPrivatePhotoClick();
	}
	
	public interface PhotoClickListener
	{
		void onPhotoClick();
	}
}
