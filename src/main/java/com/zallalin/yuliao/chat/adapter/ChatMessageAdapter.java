/*
 * Builds the rows of a chat list from chat-library EMMessage objects, picking one of thirteen row
 * layouts from each message's "ctype" attribute and from whether ChatConstants.selfId sent it.
 * getView asks getItemViewType for the row type, builds the row and its holder with createItemView
 * when no tagged view can be reused, then fills it in bindView. A parallel timeVisible list
 * decides which rows show a timestamp; setMessages and prependMessages rebuild it after changing
 * the messages, and bindView reads it by position, so both lists must have the same length. A
 * received private image whose paid state is not stored locally is checked on a background thread.
 * The answer comes back through handler, which redraws the image if the row still shows it and
 * records the result in PrivatePhotoDb.
 */
package com.zallalin.yuliao.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.privatephoto.PrivatePhotoDb;
import com.zallalin.yuliao.activity.show.ShowPlayActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.PrivatePhotoViewer;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.utils.UserInfoHelper.ChatConstants;
import com.zallalin.yuliao.view.emoji.EmojiHelper;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageAdapter extends BaseAdapter {

	/**
	 * Called by itemClickListener when the text of a video row (types 6 and 7) is tapped; while
	 * null, those taps do nothing.
	 */
	private ItemListener itemListener;

	/**
	 * Local record of which private photos are paid, keyed by selfId, userId and photo id.
	 * bindView reads it for type 1 rows, and handler writes it after each answer from the server.
	 */
	private PrivatePhotoDb photoDb;

	public void setItemListener(ItemListener itemListener) {
		this.itemListener = itemListener;
	}

	/**
	 * Called from the action button of type 12 rows; while null, the button does nothing.
	 */
	private ExchangeListener exchangeListener;
	/**
	 * Screen width in pixels, used to cap the text width of the current user's own text rows (type
	 * 2).
	 */
	private int screenWidth;

	public void setExchangeListener(ExchangeListener exchangeListener) {
		this.exchangeListener = exchangeListener;
	}

	private Context context;
	private LayoutInflater inflater;
	/**
	 * This same list object is returned by getMessages, and setMessages refills it in place.
	 * Changes made through that reference are not reflected in timeVisible until
	 * updateTimeVisibility runs again.
	 */
	private List<EMMessage> messages;
	/**
	 * Holds one flag per message at the same index: true means the row shows its timestamp.
	 */
	private List<Boolean> timeVisible;
	private UserInfo otherUser;
	/**
	 * Only its length is read, in getViewTypeCount. It must cover every value getItemViewType can
	 * return, 0 to 12, because the list recycles row views separately for each type index.
	 */
	private static final int[] viewTypes = new int[] {
			// 0: 左文 1: 左图 2: 右文 3：右图 4: 右礼物 5：左礼物
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 ,12 };

	/**
	 * Id of the other side of the chat. It is the owner id sent in the private photo query, the
	 * second key in photoDb, and the page opened by userClickListener.
	 */
	private String userId;

	/**
	 * A null argument is ignored, so the earlier value is kept.
	 */
	public void setOtherUser(UserInfo otherUser) {
		if (otherUser != null) {
			this.otherUser = otherUser;
		}
	}

	/**
	 * Adds older messages in front of the current ones, keeping their order. Every index shifts,
	 * so all timestamp flags are rebuilt with a 5-minute gap before the list is refreshed. A null
	 * argument changes nothing and does not refresh.
	 */
	public void prependMessages(List<EMMessage> messages) {
		if (messages != null) {
			this.messages.addAll(0, messages);
			updateTimeVisibility(5, 5);
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the contents without replacing the list object. A null argument leaves the list
	 * empty, and the flags and the refresh happen in every case.
	 */
	public void setMessages(List<EMMessage> messages) {
		this.messages.clear();
		if (messages != null) {
			this.messages.addAll(messages);
		}
		updateTimeVisibility(5, 5);
		notifyDataSetChanged();
	}

	public List<EMMessage> getMessages() {
		return messages;
	}

	private String userPic;
	/**
	 * maxWidth and maxHeight form a 200 by 150 dp box that bounds every chat image frame.
	 * imageMargin is the 5 dp gap between the frame and the avatar.
	 */
	int maxWidth;
	int maxHeight;
	int imageMargin;

	/**
	 * userPic, when not empty, is used as the avatar in every row from the other side instead of
	 * each message's "userpic_from". The message list starts empty, so getCount is 0 until
	 * messages are set.
	 */
	public ChatMessageAdapter(Context context, String userPic, String userId) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		timeVisible = new ArrayList<Boolean>();
		this.userPic = userPic;
		maxWidth = CommonUtil.dpToPx(context, 200);
		maxHeight = CommonUtil.dpToPx(context, 150);
		imageMargin = CommonUtil.dpToPx(context, 5);
		messages = new ArrayList<EMMessage>();
		this.userId = userId;
		photoDb = PrivatePhotoDb.getInstance(this.context);
		screenWidth = CommonUtil.getScreenWidth(this.context);
	}

	/**
	 * Returns 13, the size of viewTypes.
	 */
	@Override
	public int getViewTypeCount() {
		return viewTypes.length;
	}

	/**
	 * The types "guard" (8) and "exhangeweixin" (12) are chosen before the sender is checked, so
	 * they use one centered layout whoever sent them. Otherwise the current user's messages get
	 * right-side types 2, 3, 4, 6 and 10, and the other user's get left-side types 0, 1, 5, 7, 9
	 * and 11. A missing or unknown ctype falls back to 2 or 0. For example, a "private_img" from
	 * the other user gives 1, and an "illegal" one from them gives 11, an empty hidden row.
	 */
	@Override
	public int getItemViewType(int position) {
		EMMessage data = messages.get(position);
		String ctype = data.getStringAttribute("ctype", "");
		boolean isSelf = data.getFrom().equals(ChatConstants.selfId);
		/**
		 * 0: 左文 1: 左图 2: 右文 3：右图 4: 右礼物 5：左礼物
		 */
		int ret = 0;
		if ("guard".equals(ctype)) {
			ret = 8;
		} else if("exhangeweixin".equals(ctype)){
			ret = 12;
		}else if (isSelf) {
			if ("img".equals(ctype) || "private_img".equals(ctype)) {
				ret = 3;
			} else if ("gift".equals(ctype)) {
				ret = 4;
			} else if ("video".equals(ctype)) {
				ret = 6;
			} else if ("show".equals(ctype)) {
				ret = 10;
			} else if ("illegal".equals(ctype)) {
				ret = 2;
			} else {
				ret = 2;
			}
		} else {
			if ("img".equals(ctype) || "private_img".equals(ctype)) {
				ret = 1;
			} else if ("gift".equals(ctype)) {
				ret = 5;
			} else if ("video".equals(ctype)) {
				ret = 7;
			} else if ("show".equals(ctype)) {
				ret = 9;
			} else if ("illegal".equals(ctype)) {
				ret = 11;
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * 更新消息时间戳显示
	 * 
	 * @param minGapMinutes
	 *            显示时间的最小间隔（分钟）
	 */
	public void updateTimeVisibility(int delta, int minGapMinutes) {
		// The first message always shows its time. A later one shows its time only when more than
		// minGapMinutes whole minutes have passed since the last message whose time was shown, not
		// since the message just before it. For example, with minGapMinutes 5 and messages at 0, 3
		// and 6 minutes, 6 - 0 = 6 > 5, so the third shows its time while the second does not. A
		// gap of exactly 5 minutes stays hidden, because the division truncates and the comparison
		// is strict.
		try {
			// Clearing first ensures that one flag is added per message, in message order.
			timeVisible.clear();
			int count = messages.size();
			int waiting = 0;
			long pre = 0;
			for (int i = 0; i < count; i++) {
				EMMessage e = messages.get(i);
				// Message time is in milliseconds. dur below turns the difference into whole
				// minutes.
				long cur = e.getMsgTime();
				if (i == 0) {
					timeVisible.add(true);
					pre = cur;
					waiting = 0;
				} else {
					// 消息时间间隔
					long dur = (cur - pre) / 1000l / 60l;
					if (dur > minGapMinutes) {// 超过间隔，显示时间
						timeVisible.add(true);
						pre = cur;
						waiting = 0;
					} else {
						timeVisible.add(false);
					}
				}
				waiting++;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	/**
	 * Both lookups index the list directly, so a position outside 0 to getCount() - 1 throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public Object getItem(int position) {

		return getMessage(position);
	}

	public EMMessage getMessage(int position) {

		return messages.get(position);
	}

	/**
	 * The id is just the position, so prependMessages changes the id of every existing row.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates the layout for the type and finds its child views once into a holder, which is
	 * stored as the view's tag so that bindView can cast it back by type. Type 11 gets a bare
	 * hidden View with no tag. A type outside 0 to 12 returns null.
	 */
	private View createItemView(int viewType) {
		View ret = null;
		if (viewType == 0) {// 文字消息
			ret = inflater.inflate(R.layout.item_msg_left, null);
			TextLeftHolder holder = new TextLeftHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_left);
			holder.content = (TextView) ret.findViewById(R.id.msg_content_left);
			ret.setTag(holder);
		} else if (1 == viewType) {
			ret = inflater.inflate(R.layout.item_msg_left_img, null);
			ImageLeftHolder holder = new ImageLeftHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.imageLayout = ret.findViewById(R.id.msg_img_layout);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_left);
			holder.image = (ImageView) ret.findViewById(R.id.msg_img_left);
			ret.setTag(holder);
		} else if (3 == viewType) {
			ret = inflater.inflate(R.layout.item_msg_right_img, null);
			ImageRightHolder holder = new ImageRightHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.imageLayout = ret.findViewById(R.id.msg_img_layout);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_right);
			holder.image = (ImageView) ret.findViewById(R.id.msg_img_right);
			holder.coinView = (TextView) ret.findViewById(R.id.coin_text);
			ret.setTag(holder);
		} else if (2 == viewType) {// 文字消息
			ret = inflater.inflate(R.layout.item_msg_right, null);
			IllegalRightHolder holder = new IllegalRightHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_right);
			holder.content = (TextView) ret.findViewById(R.id.msg_content_right);
			holder.coinView = (TextView) ret.findViewById(R.id.coin_text);
			holder.illegalIcon = (ImageView) ret.findViewById(R.id.Illegal_Image);
			ret.setTag(holder);
		} else if (4 == viewType) {
			ret = inflater.inflate(R.layout.item_msg_right_gift, null);
			GiftRightHolder holder = new GiftRightHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.giftImage = (ImageView) ret.findViewById(R.id.Gift_Image);
			holder.giftName = (TextView) ret.findViewById(R.id.Title_Text);
			holder.giftCount = (TextView) ret.findViewById(R.id.Count_Text);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_right);
			holder.coinView = (TextView) ret.findViewById(R.id.coin_text);
			ret.setTag(holder);
		} else if (5 == viewType) {
			ret = inflater.inflate(R.layout.item_msg_left_gift, null);
			GiftLeftHolder holder = new GiftLeftHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.giftImage = (ImageView) ret.findViewById(R.id.Gift_Image);
			holder.giftName = (TextView) ret.findViewById(R.id.Title_Text);
			holder.giftCount = (TextView) ret.findViewById(R.id.Count_Text);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_left);
			holder.coinView = (TextView) ret.findViewById(R.id.coin_text);
			ret.setTag(holder);
		} else if (6 == viewType) {
			ret = inflater.inflate(R.layout.item_msg_right_video, null);
			VideoRightHolder holder = new VideoRightHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.content = (TextView) ret.findViewById(R.id.Content_Text);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_right);
			holder.coinView = (TextView) ret.findViewById(R.id.coin_text);
			ret.setTag(holder);
		} else if (7 == viewType) {
			ret = inflater.inflate(R.layout.item_msg_left_video, null);
			VideoLeftHolder holder = new VideoLeftHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.content = (TextView) ret.findViewById(R.id.Content_Text);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_left);
			holder.coinView = (TextView) ret.findViewById(R.id.coin_text);
			ret.setTag(holder);
		} else if (8 == viewType) {
			ret = inflater.inflate(R.layout.item_msg_guard, null);
			GuardHolder holder = new GuardHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.content = (TextView) ret.findViewById(R.id.Content_Text);
			ret.setTag(holder);
		} else if (9 == viewType) {
			ret = inflater.inflate(R.layout.item_msg_left_show, null);
			ShowLeftHolder holder = new ShowLeftHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.content = (TextView) ret.findViewById(R.id.msg_content_left);
			holder.coinView = (TextView) ret.findViewById(R.id.coin_text);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_left);
			holder.showImage = (ImageView) ret.findViewById(R.id.show_img_left);
			holder.typeIcon = (ImageView) ret.findViewById(R.id.item_type_left);
			ret.setTag(holder);
		} else if (10 == viewType) {
			ret = inflater.inflate(R.layout.item_msg_right_show, null);
			ShowRightHolder holder = new ShowRightHolder();
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.content = (TextView) ret.findViewById(R.id.msg_content_right);
			holder.coinView = (TextView) ret.findViewById(R.id.coin_text);
			holder.avatar = (ImageView) ret.findViewById(R.id.head_img_right);
			holder.showImage = (ImageView) ret.findViewById(R.id.show_img_right);
			holder.typeIcon = (ImageView) ret.findViewById(R.id.item_type_right);
			ret.setTag(holder);
		} else if (11 == viewType) {
			// The row has no tag, so getView never binds it and builds a new one each time such a
			// view is offered for reuse.
			ret = new View(context);
			ret.setVisibility(View.GONE);
		}else if(12 == viewType){
			ExchangeWechatHolder holder = new ExchangeWechatHolder();
			ret = inflater.inflate(R.layout.item_msg_exchange_wechat, null);
			holder.timeLayout = ret.findViewById(R.id.datetime_layout);
			holder.timeText = (TextView) ret.findViewById(R.id.datetime_text);
			holder.tipText = (TextView) ret.findViewById(R.id.Content_Text1);
			holder.actionButton = (TextView) ret.findViewById(R.id.Content_Text2);
			ret.setTag(holder);
		}
		return ret;
	}

	/**
	 * The view must come from createItemView with the same viewType; the list's per-type recycling
	 * ensures this, and the casts below depend on it. The timestamp, message text and coin label
	 * are worked out first, because several row types share them.
	 */
	private void bindView(final int position, View view, int viewType,
			final EMMessage data) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// Needs the flags to have been rebuilt for the current message list, or this lookup reads
		// the wrong row or throws.
		if (timeVisible.get(position)) {
			holder.timeLayout.setVisibility(View.VISIBLE);
			holder.timeText.setText(DateUtils.getTimestampString(new Date(data
					.getMsgTime())));

		} else {
			holder.timeLayout.setVisibility(View.GONE);
		}
		String msg = "";
		EMMessageBody body = data.getBody();
		// Non-text bodies leave msg empty, so rows that show it display nothing.
		if (body instanceof EMTextMessageBody) {
			msg = ((EMTextMessageBody) body).getMessage();
		}
		String costCoin = data.getStringAttribute("item_cost_gold_coin", "");
		String earnCoin = data.getStringAttribute("item_earin_y_coin", "");
		String coinText = "";
		// For example, with userType "0" and item_earin_y_coin "12", coinText is "+12" followed by
		// its currency label. With userType "1", item_cost_gold_coin gives a "-" label instead. An
		// empty or "0" amount, or any other userType, leaves it empty.
		if ("0".equals(ChatConstants.userType)) {
			if (!TextUtils.isEmpty(earnCoin) && !"0".equals(earnCoin)) {
				coinText = "+" + earnCoin + "Y币";
			}
		}
		if ("1".equals(ChatConstants.userType)) {
			if (!TextUtils.isEmpty(costCoin) && !"0".equals(costCoin)) {
				coinText = "-" + costCoin + "金币";
			}
		}
		// Built for every row, but only types 0 and 2 use the emoji-formatted text.
		SpannableStringBuilder sbr = EmojiHelper.toEmojiSpannable(msg, context);
		if (viewType == 0) {
			String itemIllegal = data.getStringAttribute("item_illegal", "");
			// Recycled rows may have been hidden before, so visibility is reset first and then
			// hidden again only for flagged messages.
			view.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(itemIllegal)) {
				view.setVisibility(View.GONE);
			}
			TextLeftHolder textLeftHolder = (TextLeftHolder) holder;
			textLeftHolder.content.setText(sbr);
			loadAvatar(data, textLeftHolder.avatar);
		} else if (1 == viewType) {
			String imgUrl = data.getStringAttribute("item_url", "");
			String ctype = data.getStringAttribute("ctype", "");
			final String imgId = data.getStringAttribute("item_id", "");
			ImageLeftHolder imageLeftHolder = (ImageLeftHolder) holder;
			// The frame is resized per image, since recycled rows keep the previous image's size.
			imageLeftHolder.imageLayout
					.setLayoutParams(buildImageLayoutParams(imgUrl, true));
			// The click listener below captures this photo. fetchPrivatePicture may later change
			// its giftIcon from "0" to "1", so a tap after the answer arrives opens the image as
			// paid.
			final Photo photo = new Photo();
			photo.giftName = imgUrl;
			photo.giftIcon = "0";
			photo.giftId = imgId;
			// The row's image view notes the photo it now shows, so a late paid-state answer for
			// the message it showed before is not drawn into it.
			imageLeftHolder.image.setTag(R.id.msg_img_left, imgId);
			// A private image is shown at once if the local store already records it as paid by
			// selfId for this userId. Otherwise the paid state is fetched in the background, and
			// the image is drawn when the answer arrives, if the row still shows this message.
			if ("private_img".equals(ctype)) {
				if (photoDb.isPaid(ChatConstants.selfId, userId, imgId)) {
					photo.giftIcon = "1";// 已支付，不需要支付
					ImageLoader.displayImage(context, imgUrl, imageLeftHolder.image);
				} else {
					// Each bind of a private image not stored as paid starts a new request,
					// including rebinds caused by scrolling.
					fetchPrivatePicture(photo, imgId, imgUrl,
							imageLeftHolder.image, position);
				}
			} else {
				photo.giftIcon = "1";// 不是私照，不需要支付
				ImageLoader.displayChatImage(context, imgUrl, imageLeftHolder.image);
			}
			// Opens the viewer with the captured photo, whose giftIcon shows the paid state known
			// at the moment of the tap.
			imageLeftHolder.image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					PrivatePhotoViewer photoViewer = new PrivatePhotoViewer(
							context);
					List<Photo> privatePics = new ArrayList<Photo>();
					privatePics.add(photo);
					photoViewer.showPhotos(privatePics, 0, userId, false, null);
				}
			});
			loadAvatar(data, imageLeftHolder.avatar);
		} else if (3 == viewType) {
			// The current user's own images are not checked for payment; the viewer always gets
			// giftIcon "1".
			final String imgUrl = data.getStringAttribute("item_url", "");
			final String ctype = data.getStringAttribute("ctype", "");
			ImageRightHolder imageRightHolder = (ImageRightHolder) holder;
			imageRightHolder.coinView.setText(coinText);
			imageRightHolder.imageLayout
					.setLayoutParams(buildImageLayoutParams(imgUrl, false));
			ImageLoader.displayChatImage(context, imgUrl, imageRightHolder.image);
			ImageLoader.displayAvatar(context, ChatConstants.defaultAvatar,
					imageRightHolder.avatar);
			// The avatar on the current user's rows opens their own page through the shared
			// selfClickListener.
			imageRightHolder.avatar.setOnClickListener(selfClickListener);
			imageRightHolder.image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					PrivatePhotoViewer photoViewer = new PrivatePhotoViewer(
							context);
					Photo photo = new Photo();
					photo.giftName = imgUrl;
					photo.giftIcon = "1";
					List<Photo> privatePics = new ArrayList<Photo>();
					privatePics.add(photo);
					photoViewer.showPhotos(privatePics, 0, userId, false, null);
				}
			});
		} else if (2 == viewType) {
			IllegalRightHolder illegalRightHolder = (IllegalRightHolder) holder;
			illegalRightHolder.content.setText(sbr);
			ImageLoader.displayAvatar(context, ChatConstants.defaultAvatar,
					illegalRightHolder.avatar);
			illegalRightHolder.avatar.setOnClickListener(selfClickListener);
			illegalRightHolder.coinView.setText(coinText);
			// The cap depends on whether item_cost_gold_coin is empty, not on coinText. For
			// example, on a 1080 px screen at 3 px per dp, a non-empty cost gives 1080 - 600 = 480
			// px, and an empty one gives 1080 - 390 = 690 px.
			if (!TextUtils.isEmpty(costCoin)) {
				illegalRightHolder.content
						.setMaxWidth(screenWidth - CommonUtil.dpToPx(context, 200));
			} else {
				illegalRightHolder.content
						.setMaxWidth(screenWidth - CommonUtil.dpToPx(context, 130));
			}
			final String itemIllegal = data
					.getStringAttribute("item_illegal", "");

			// Hidden first, because a recycled row may still show the icon from a flagged message.
			illegalRightHolder.illegalIcon.setVisibility(View.GONE);

			if (!TextUtils.isEmpty(itemIllegal)) {
				illegalRightHolder.illegalIcon.setVisibility(View.VISIBLE);
			}
			// The listener is set even while the icon is hidden; tapping shows the "item_illegal"
			// text as a short toast.
			illegalRightHolder.illegalIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(context, itemIllegal, Toast.LENGTH_SHORT)
							.show();
				}
			});
		} else if (4 == viewType) {
			final String imgUrl = data.getStringAttribute("item_url", "");
			String itemName = data.getStringAttribute("item_name", "");
			String itemCount = data.getStringAttribute("item_count", "");

			GiftRightHolder giftRightHolder = (GiftRightHolder) holder;

			ImageLoader.displayAvatar(context, ChatConstants.defaultAvatar,
					giftRightHolder.avatar);
			giftRightHolder.avatar.setOnClickListener(selfClickListener);
			ImageLoader.displayGift(context, imgUrl, giftRightHolder.giftImage);
			giftRightHolder.giftName.setText(itemName);
			// The count is shown with an "x" in front; an empty "item_count" shows just "x".
			giftRightHolder.giftCount.setText("x" + itemCount);
			giftRightHolder.coinView.setText(coinText);
		} else if (5 == viewType) {
			final String imgUrl = data.getStringAttribute("item_url", "");
			String itemName = data.getStringAttribute("item_name", "");
			String itemCount = data.getStringAttribute("item_count", "");

			GiftLeftHolder giftLeftHolder = (GiftLeftHolder) holder;

			loadAvatar(data, giftLeftHolder.avatar);
			ImageLoader.displayGift(context, imgUrl, giftLeftHolder.giftImage);
			giftLeftHolder.giftName.setText(itemName);
			giftLeftHolder.giftCount.setText("x" + itemCount);
			giftLeftHolder.coinView.setText(coinText);
		} else if (6 == viewType) {
			VideoRightHolder videoRightHolder = (VideoRightHolder) holder;
			videoRightHolder.content.setText(msg);
			ImageLoader.displayAvatar(context, ChatConstants.defaultAvatar,
					videoRightHolder.avatar);
			videoRightHolder.avatar.setOnClickListener(selfClickListener);
			// The tap goes to itemListener without saying which message was tapped.
			videoRightHolder.content.setOnClickListener(itemClickListener);
			videoRightHolder.coinView.setText(coinText);
		} else if (7 == viewType) {
			VideoLeftHolder videoLeftHolder = (VideoLeftHolder) holder;
			videoLeftHolder.content.setText(msg);
			loadAvatar(data, videoLeftHolder.avatar);
			videoLeftHolder.content.setOnClickListener(itemClickListener);
			videoLeftHolder.coinView.setText(coinText);
		} else if (8 == viewType) {
			// The message text is built from "username_to" when the current user sent it and from
			// "username_from" otherwise.
			String from = data.getStringAttribute("username_from", "");
			String to = data.getStringAttribute("username_to", "");
			GuardHolder guardHolder = (GuardHolder) holder;
			if (data.getFrom().equals(ChatConstants.selfId)) {
				guardHolder.content.setText("恭喜你成功守护了" + to
						+ ",你们两每天拥有3分钟的免费亲密视频聊天时间");
			} else {
				guardHolder.content.setText(from + "成功守护了你，你们两每天拥有3分钟的免费亲密视频聊天时间");
			}
		} else if (9 == viewType) {
			ShowLeftHolder showLeftHolder = (ShowLeftHolder) holder;
			loadAvatar(data, showLeftHolder.avatar);
			showLeftHolder.coinView.setText(coinText);
			final String itemId = data.getStringAttribute("item_id", "");
			final String itemUrl = data.getStringAttribute("item_url", "");
			final String itemType = data.getStringAttribute("item_type", "");
			ImageLoader.displayImage(context, itemUrl, showLeftHolder.showImage);
			showLeftHolder.content.setText(msg);
			// The icon is made visible again because a recycled row may have hidden it. item_type
			// "1", "2" or "3" chooses the drawable, and any other value hides the icon.
			showLeftHolder.typeIcon.setVisibility(View.VISIBLE);
			if ("1".equals(itemType)) {
				showLeftHolder.typeIcon.setImageResource(R.drawable.icon_show_hg);
			} else if ("2".equals(itemType)) {
				showLeftHolder.typeIcon.setImageResource(R.drawable.icon_show_xin);
			} else if ("3".equals(itemType)) {
				showLeftHolder.typeIcon.setImageResource(R.drawable.icon_show_tao);
			} else {
				showLeftHolder.typeIcon.setVisibility(View.GONE);
			}
			// Tapping the picture opens ShowPlayActivity with this message's "item_id".
			showLeftHolder.showImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startShowPlay(itemId);
				}
			});
		} else if (10 == viewType) {
			ShowRightHolder showRightHolder = (ShowRightHolder) holder;
			ImageLoader.displayAvatar(context, ChatConstants.defaultAvatar,
					showRightHolder.avatar);
			showRightHolder.coinView.setText(coinText);
			final String itemId = data.getStringAttribute("item_id", "");
			final String itemUrl = data.getStringAttribute("item_url", "");
			final String itemType = data.getStringAttribute("item_type", "");
			ImageLoader.displayImage(context, itemUrl, showRightHolder.showImage);
			showRightHolder.content.setText(msg);
			showRightHolder.typeIcon.setVisibility(View.VISIBLE);
			if ("1".equals(itemType)) {
				showRightHolder.typeIcon.setImageResource(R.drawable.icon_show_hg);
			} else if ("2".equals(itemType)) {
				showRightHolder.typeIcon.setImageResource(R.drawable.icon_show_xin);
			} else if ("3".equals(itemType)) {
				showRightHolder.typeIcon.setImageResource(R.drawable.icon_show_tao);
			} else {
				showRightHolder.typeIcon.setVisibility(View.GONE);
			}
			showRightHolder.showImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startShowPlay(itemId);
				}
			});
		} else if(12 == viewType){
			ExchangeWechatHolder exchangeWechatHolder = (ExchangeWechatHolder) holder;
			// The button is visible by default and hidden only for requests the current user sent.
			exchangeWechatHolder.actionButton.setVisibility(View.VISIBLE);
			//自己给别人发送的数据时
			if (data.getFrom().equals(ChatConstants.selfId)) {
				exchangeWechatHolder.tipText.setText("互换微信请求发送成功");
				exchangeWechatHolder.actionButton.setVisibility(View.GONE);
			}else{
				// 自己接收到对方请求的数据时
				exchangeWechatHolder.actionButton.setVisibility(View.VISIBLE);
				if ("0".equals(ChatConstants.userType)) {
					exchangeWechatHolder.tipText.setText("对方请求与你互换微信");
					exchangeWechatHolder.actionButton.setText("立即查看");
					//如果自己没有填写微信号，则提示着立即完善微信号
					if(TextUtils.isEmpty(ChatConstants.wechatId)){
						exchangeWechatHolder.actionButton.setText("立即完善");
					}
				}else{
					exchangeWechatHolder.tipText.setText("对方请求与你互换微信");
					exchangeWechatHolder.actionButton.setText("立即查看");
				}
			}
			// Set on every type 12 row, including ones where the button is hidden.
			exchangeWechatHolder.actionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(exchangeListener != null){
						exchangeListener.onExchangeClick();
					}
				}
			});
		}
	}

	// 私照查询结果：1 已支付，0 未支付
	Handler handler = new Handler() {
		// Built with the no-argument Handler constructor, so it runs on the looper of the thread
		// that created the adapter. Message 1 means paid: the clear image is drawn and the photo
		// is stored in photoDb. Message 0 means not paid: the locked image is drawn and the photo
		// is removed from photoDb. The store is updated even when the row has moved on to another
		// message.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				String imgid = (String) map.get("picid");
				String url = (String) map.get("imgurl");
				ImageView iv = (ImageView) map.get("imageView");
				// For example, if the row was rebound to a message with item_id "b" before the
				// answer for "a" arrived, the tag is "b", nothing is drawn, and only the store
				// changes.
				if (imgid.equals(iv.getTag(R.id.msg_img_left))) {
					ImageLoader.displayImage(context, url, iv);
				}
				// 更新数据库
				photoDb.replacePhoto(ChatConstants.selfId, userId, imgid);
			} else if (msg.what == 0) {
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				String imgid = (String) map.get("picid");
				String url = (String) map.get("imgurl");
				ImageView iv = (ImageView) map.get("imageView");
				if (imgid.equals(iv.getTag(R.id.msg_img_left))) {
					ImageLoader.displayLockedImage(context, url, iv);
				}
				// 更新数据库
				photoDb.deletePhoto(ChatConstants.selfId, userId, imgid);
			}
		}
	};

	/**
	 * Shared by the avatars on the current user's rows; it opens the current user's own page.
	 */
	OnClickListener selfClickListener = new OnClickListener() {
		public void onClick(View v) {
			UserInfoHelper.openUserPageFromChat(ChatConstants.selfId, true, context);
		}
	};

	/**
	 * Opens the show player for the given id, passed as the "extra_user_show_id" extra; context
	 * must be able to start an activity.
	 */
	private void startShowPlay(String showId) {
		Intent intent = new Intent();
		intent.setClass(context, ShowPlayActivity.class);
		intent.putExtra("extra_user_show_id", showId);
		context.startActivity(intent);
	}

	/**
	 * Shared by the text of both video row types.
	 */
	OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (itemListener != null) {
				itemListener.onItemClick();
			}
		}
	};

	/**
	 * Shared by every avatar from the other side that is loaded through loadAvatar.
	 */
	OnClickListener userClickListener = new OnClickListener() {
		public void onClick(View v) {
			UserInfoHelper.openUserPageFromChat(userId, true, context);
		}
	};

	/**
	 * Prefers the adapter-wide userPic over the message's "userpic_from". If both are empty, the
	 * image view is left as it was. Either way, the avatar opens userId's page.
	 */
	private void loadAvatar(EMMessage data, ImageView iv) {
		String avatarUrl = data.getStringAttribute("userpic_from", "");
		if (!TextUtils.isEmpty(userPic)) {
			ImageLoader.displayAvatar(context, userPic, iv);
		} else if (!TextUtils.isEmpty(avatarUrl)) {
			ImageLoader.displayAvatar(context, avatarUrl, iv);
		}
		iv.setOnClickListener(userClickListener);
	}

	/**
	 * Sizes the image frame from the width and height that CommonUtil.parseSize reads from the
	 * URL. The box is maxWidth by maxHeight, whose ratio is the same 4:3. At 3 px per dp the box
	 * is 600 by 450: a 1200x600 image (ratio 2) keeps width 600 and gets height 300, and a 600x900
	 * image gets width 300 and height 450. An image already inside the box, or with an unknown or
	 * zero size, gets the full 600 by 450 frame.
	 */
	private RelativeLayout.LayoutParams buildImageLayoutParams(String imgUrl,
			boolean isLeft) {
		int[] size = CommonUtil.parseSize(imgUrl);
		int width = size[0];
		int height = size[1];
		int finalWidth = maxWidth;
		int finalHeight = maxHeight;
		// 4:3
		double minRatio = 4.0 / 3;
		if (height > 0 && width > 0) {
			double ratio = ((double) width + 0.0) / height;
			if (width > maxWidth || height > maxHeight) {
				if (minRatio < ratio) {// 把宽度调整到最大
					finalHeight = (int) ((height * maxWidth + 0.0)
							/ width);
				} else {// 把高度调整到最大
					finalWidth = (int) ((width * maxHeight + 0.0)
							/ height);
				}
			}
		}
		RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams(
				finalWidth, finalHeight);
		// Places the frame beside the avatar: to its right in left rows, to its left in right
		// rows, with the 5 dp margin on that side.
		if (isLeft) {
			ret.addRule(RelativeLayout.RIGHT_OF, R.id.head_img_left);
			ret.leftMargin = imageMargin;
		} else {
			ret.addRule(RelativeLayout.LEFT_OF, R.id.head_img_right);
			ret.rightMargin = imageMargin;
		}
		return ret;
	}

	/**
	 * A recycled view is reused only if it carries a holder tag; otherwise a new row is built for
	 * this type. Type 11 rows are returned without binding.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (view != null && view.getTag() != null) {
		} else {
			view = createItemView(viewType);
		}

		if (viewType != 11) {// 不为空
			bindView(position, view, viewType, getMessage(position));
		}
		return view;
	}

	/**
	 * The action button is a TextView; bindView gives it its label and its click goes to
	 * exchangeListener.
	 */
	private class ExchangeWechatHolder extends ViewHolder{
		/**
		 * 提示请求
		 */
		TextView tipText;
		/**
		 * 立即查看
		 */
		TextView actionButton;
	}


	private class ShowRightHolder extends ViewHolder {
		// 头像
		ImageView avatar;
		ImageView showImage;
		TextView content;
		ImageView typeIcon;
		TextView coinView;
	}

	private class ShowLeftHolder extends ViewHolder {
		// 头像
		ImageView avatar;
		ImageView showImage;
		TextView content;
		ImageView typeIcon;
		TextView coinView;
	}

	private class GuardHolder extends ViewHolder {
		// 内容
		TextView content;
	}

	private class VideoLeftHolder extends ViewHolder {
		// 内容
		TextView content;
		ImageView avatar;
		TextView coinView;
	}

	private class VideoRightHolder extends ViewHolder {
		// 内容
		TextView content;
		ImageView avatar;
		TextView coinView;
	}

	private class GiftLeftHolder extends ViewHolder {
		ImageView giftImage;
		TextView giftName;
		TextView giftCount;
		ImageView avatar;
		TextView coinView;
	}

	private class GiftRightHolder extends ViewHolder {
		ImageView giftImage;
		TextView giftName;
		TextView giftCount;
		ImageView avatar;
		TextView coinView;
	}

	private class IllegalRightHolder extends ViewHolder {
		ImageView avatar;
		TextView content;
		TextView coinView;
		ImageView illegalIcon;
	}

	private class ImageRightHolder extends ViewHolder {
		View imageLayout;
		ImageView avatar;
		ImageView image;
		TextView coinView;
	}

	private class ImageLeftHolder extends ViewHolder {
		View imageLayout;
		ImageView avatar;
		ImageView image;

	}

	private class TextLeftHolder extends ViewHolder {
		ImageView avatar;
		TextView content;
	}

	/**
	 * Base of every holder. bindView reads the timestamp views through this type before casting to
	 * the row-specific holder.
	 */
	private class ViewHolder {
		View timeLayout;
		TextView timeText;
	}

	/**
	 * Implemented by the screen that owns the list to react to taps on video rows.
	 */
	public static interface ItemListener {
		public void onItemClick();
	}

	/**
	 * Implemented by the screen that owns the list to react to the exchange button.
	 */
	public static interface ExchangeListener {
		public void onExchangeClick();
	}

	/**
	 * Runs on a new raw thread. It posts the owner id and picture id with CommonUtil.postEncrypted
	 * to ApiUrls.isLookUrl, sets photo.giftIcon from the answer, and then sends message 1 or 0 to
	 * handler. The pos argument is not read.
	 */
	private void fetchPrivatePicture(final Photo photo, final String picId,
			final String imgUrl, final ImageView imageView, final int pos) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The image URL, target view and picture id go to handler, so the answer can be
				// matched to the row on the main thread.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("imgurl", imgUrl);
				map.put("imageView", imageView);
				map.put("picid", picId);

				String url = ApiUrls.isLookUrl;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("owneruserid", userId);
				params.put("picid", picId);
				String json = CommonUtil.postEncrypted(url, params);
				ApiResponse result = ApiResponse.fromJson(json);
				// Only response code 1000 with info "1" counts as paid; every other answer,
				// including other codes, is treated as not paid.
				if (result.getCode() == 1000) {
					if ("1".equals(result.getInfo())) {
						photo.giftIcon = "1";// 已支付
						handler.sendMessage(handler.obtainMessage(1, map));
						return;
					}
				}
				photo.giftIcon = "0";// 未支付
				handler.sendMessage(handler.obtainMessage(0, map));
			}
		}).start();

	}
}
