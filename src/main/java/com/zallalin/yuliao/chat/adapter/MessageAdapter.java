/*
 * Feeds a list of system chat messages, picking one of five row layouts from each message's
 * "ctype" string attribute and binding the message into it. getView asks getItemViewType for the
 * row kind and inflates a fresh row through createView only when no recycled row with a holder tag
 * is offered; bindView then fills the shared date header and the fields of that kind. The messages
 * sit in an internal list that setMessages replaces and addMessagesFirst prepends to, and both
 * refresh the list. Taps on red-packet rows go to an OnHongbaoListener set beforehand, and taps on
 * link rows open a web screen.
 */
package com.zallalin.yuliao.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.web.MakeMomeyWebViewActivity;
import com.zallalin.yuliao.activity.web.SimpleWebViewActivity;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.ShareHelper;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	/**
	 * Only the length of this array is used, as the count of row kinds; every value
	 * getItemViewType returns must lie from 0 to length minus 1, so a new ctype also needs a new
	 * entry here.
	 */
	private static final int[] VIEW_TYPES = {0, 1, 2, 3, 4};

	private Context context;

	private List<EMMessage> messages;

	private LayoutInflater inflater;

	public OnHongbaoListener listener;

	public void setListener(OnHongbaoListener listener) {
		this.listener = listener;
	}

	public MessageAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		// The adapter keeps its own list and copies entries into it, so a caller's list can change
		// later without changing the rows.
		messages = new ArrayList<EMMessage>();
	}

	/**
	 * Prepends in order: holding [c, d] and passing [a, b] gives [a, b, c, d]. A null argument is
	 * ignored and triggers no refresh.
	 */
	public void addMessagesFirst(List<EMMessage> messages) {
		if (messages != null) {
			this.messages.addAll(0, messages);
			notifyDataSetChanged();
		}
	}

	/**
	 * Clearing happens before the null check, so setMessages(null) empties the list and still
	 * refreshes it.
	 */
	public void setMessages(List<EMMessage> messages) {
		this.messages.clear();
		if (messages != null) {
			this.messages.addAll(messages);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	public EMMessage getMessage(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift for every held row when addMessagesFirst prepends.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES.length;
	}

	@Override
	public int getItemViewType(int position) {
		EMMessage message = messages.get(position);
		// A message without "ctype" yields "", which matches no branch and gets the plain text
		// row, type 0.
		String ctype = message.getStringAttribute("ctype", "");
		if ("url".equals(ctype)) {
			return 1;
		} else if ("sysshow".equals(ctype)) {
			return 2;
		} else if ("hongbao".equals(ctype)) {
			return 3;
		} else if ("hongbao_content".equals(ctype)) {
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * Each branch tags the view with the holder class of its viewType; bindView casts the tag on
	 * that basis, so a layout and its holder have to change together.
	 */
	private View createView(int viewType) {
		View view;
		
		if (1 == viewType) {
			// Inflating with a null parent means the list does not apply the layout root's own
			// layout params.
			view = inflater.inflate(R.layout.item_msg_left_url, null);
			UrlHolder holder = new UrlHolder();
			holder.dateLayout = view.findViewById(R.id.datetime_layout);
			holder.dateText = (TextView) view.findViewById(R.id.datetime_text);
			holder.avatar = (ImageView) view.findViewById(R.id.head_img_left);
			holder.titleText = (TextView) view
					.findViewById(R.id.msg_title_left);
			holder.contentText = (TextView) view
					.findViewById(R.id.msg_content_left);
			holder.urlText = (TextView) view.findViewById(R.id.msg_url_left);
			view.setTag(holder);
		} else if (2 == viewType) {
			view = inflater.inflate(R.layout.item_msg_left_sysshow, null);
			SysShowHolder holder = new SysShowHolder();
			holder.dateLayout = view.findViewById(R.id.datetime_layout);
			holder.dateText = (TextView) view.findViewById(R.id.datetime_text);
			holder.avatar = (ImageView) view.findViewById(R.id.head_img_left);
			holder.showImage = (ImageView) view
					.findViewById(R.id.show_img_left);
			holder.contentText = (TextView) view
					.findViewById(R.id.msg_content_left);
			holder.shareText = (TextView) view
					.findViewById(R.id.share_show_left);
			holder.urlText = (TextView) view.findViewById(R.id.msg_url_left);
			view.setTag(holder);
		} else if (3 == viewType) {
			view = inflater.inflate(R.layout.item_msg_hongbao, null);
			HongbaoHolder holder = new HongbaoHolder();
			holder.dateLayout = view.findViewById(R.id.datetime_layout);
			holder.dateText = (TextView) view.findViewById(R.id.datetime_text);
			holder.avatar = (ImageView) view.findViewById(R.id.head_img_left);
			holder.hongbaoImage = (ImageView) view
					.findViewById(R.id.hongbao_image);
			view.setTag(holder);
		} else if (4 == viewType) {
			view = inflater.inflate(R.layout.item_msg_hongbao_content, null);
			HongbaoContentHolder holder = new HongbaoContentHolder();
			holder.dateLayout = view.findViewById(R.id.datetime_layout);
			holder.dateText = (TextView) view.findViewById(R.id.datetime_text);
			holder.avatar = (ImageView) view.findViewById(R.id.head_img_left);
			holder.contentText = (TextView) view
					.findViewById(R.id.msg_content_left);
			view.setTag(holder);
		} else {
			view = inflater.inflate(R.layout.item_msg_left, null);
			DefaultHolder holder = new DefaultHolder();
			holder.dateLayout = view.findViewById(R.id.datetime_layout);
			holder.dateText = (TextView) view.findViewById(R.id.datetime_text);
			holder.avatar = (ImageView) view.findViewById(R.id.head_img_left);
			holder.contentText = (TextView) view
					.findViewById(R.id.msg_content_left);
			view.setTag(holder);
		} 
		
		return view;
	}

	private void bindView(int position, View view, final int viewType, EMMessage message) {
		// Every holder extends BaseHolder, so the date header is filled before the cast to the
		// holder of this row kind.
		BaseHolder baseHolder = (BaseHolder) view.getTag();
		// 显示时间
		baseHolder.dateLayout.setVisibility(View.VISIBLE);
		// getMsgTime is taken as milliseconds for the Date, which DateUtils turns into display
		// text.
		baseHolder.dateText.setText(DateUtils
				.getTimestampString(new Date(message.getMsgTime())));
		
		if (1 == viewType) { // url

			final UrlHolder holder = (UrlHolder) baseHolder;
			holder.avatar.setImageResource(R.drawable.msg_head_sys);

			// A body that is not a text body shows as empty text instead of failing.
			EMMessageBody body = message.getBody();
			String msgContent = "";
			if (body instanceof EMTextMessageBody) {
				EMTextMessageBody textBody = (EMTextMessageBody) body;
				msgContent = textBody.getMessage();
			}
			holder.contentText.setText(msgContent);

			final String itemUrl = message.getStringAttribute("item_url", "");
			final String itemName = message.getStringAttribute("item_name", "");

			holder.titleText.setText(itemName);

			// The listener is set again on every bind, so a recycled row never keeps the previous
			// message's target; the lambda reads the final locals of this bind.
			holder.urlText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A title with this phrase opens the dedicated activity without passing the
					// URL; any other title opens the simple web view with title and URL as extras.
					if (itemName.contains("赚钱秘籍")) {
						Intent intent = new Intent(context, MakeMomeyWebViewActivity.class);
						context.startActivity(intent);
					}else {
						Intent intent = new Intent(context, SimpleWebViewActivity.class);
						intent.putExtra("simple_title", itemName);
						intent.putExtra("simple_url", itemUrl);
						context.startActivity(intent);
					}
				}
			});

		} else if (2 == viewType) { // sysshow

			final SysShowHolder holder = (SysShowHolder) baseHolder;
			holder.avatar.setImageResource(R.drawable.msg_head_sys);
			
			EMMessageBody body = message.getBody();
			String msgContent = "";
			if (body instanceof EMTextMessageBody) {
				EMTextMessageBody textBody = (EMTextMessageBody) body;
				msgContent = textBody.getMessage();
			}
			holder.contentText.setText(msgContent);

			final String itemId = message.getStringAttribute("item_id", "");
			final String itemUrl = message.getStringAttribute("item_url", "");
			final String shareShow = message.getStringAttribute(
					"item_share_show", "");
			final String shareTitle = message.getStringAttribute(
					"item_share_title", "");
			final String shareContent = message.getStringAttribute(
					"item_share_content", "");
			final String shareUrl = message
					.getStringAttribute("item_share_url", "");
			
			// item_url is both the image shown and the last argument to the share dialog.
			ImageLoader.loadNormalImage(context, itemUrl, holder.showImage);
			
			// An empty item_share_show hides both the share text and the link; a listener set in
			// an earlier bind stays on urlText, but the view is gone.
			if (TextUtils.isEmpty(shareShow)) {
				holder.shareText.setVisibility(View.GONE);
				holder.urlText.setVisibility(View.GONE);
			} else {
				holder.shareText.setVisibility(View.VISIBLE);
				holder.urlText.setVisibility(View.VISIBLE);
				holder.shareText.setText(shareShow);
				holder.urlText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ShareHelper.showShareDialog(context, itemId,
								shareTitle, shareContent, shareUrl, itemUrl);
					}
				});
			}

		} else if (3 == viewType) { // hongbao
			final HongbaoHolder holder = (HongbaoHolder) baseHolder;
			holder.avatar.setImageResource(R.drawable.msg_head_sys);

			holder.hongbaoImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is read at tap time, so one set after binding still gets the
					// call.
					if (listener != null) {
						listener.onHongbaoClick();
					}
				}
			});

		} else if (4 == viewType) { // hongbao_content
			// "money" defaults to "0" and is put into the text as given, with no number parsing.
			String money = message.getStringAttribute("money", "0");
			final HongbaoContentHolder holder = (HongbaoContentHolder) baseHolder;
			holder.avatar.setImageResource(R.drawable.msg_head_sys);
			holder.contentText
					.setText("您已经领取了遇聊送出的红包"
							+ money
							+ "元。\n提现方法：\n1.关注微信公众号“遇聊app”\n2.回复“红包”即可提现\n3.需要在24小时内到微信提现,否则视为放弃");
		} else { // default
			final DefaultHolder holder = (DefaultHolder) baseHolder;
			holder.avatar.setImageResource(R.drawable.msg_head_sys);
			
			EMMessageBody body = message.getBody();
			String msgContent = "";
			if (body instanceof EMTextMessageBody) {
				EMTextMessageBody textBody = (EMTextMessageBody) body;
				msgContent = textBody.getMessage();
			}
			holder.contentText.setText(msgContent);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// A recycled row is reused without checking its holder class; this relies on the list only
		// handing back rows of the same view type, which is why getViewTypeCount must cover every
		// type.
		if ((convertView == null) || (convertView.getTag() == null)) {
			convertView = createView(viewType);
		}
		bindView(position, convertView, viewType, getMessage(position));
		return convertView;
	}

	/**
	 * Header fields that every row kind shares.
	 */
	private class BaseHolder {
		View dateLayout;
		TextView dateText;
	}

	private class DefaultHolder extends BaseHolder {
		ImageView avatar;
		TextView contentText;
	}

	private class UrlHolder extends BaseHolder {
		ImageView avatar;
		TextView titleText;
		TextView contentText;
		TextView urlText;
	}

	private class SysShowHolder extends BaseHolder {
		ImageView avatar;
		ImageView showImage;
		TextView contentText;
		TextView shareText;
		TextView urlText;
	}

	private class HongbaoHolder extends BaseHolder {
		ImageView avatar;
		ImageView hongbaoImage;
	}

	private class HongbaoContentHolder extends BaseHolder {
		ImageView avatar;
		TextView contentText;
	}

	/**
	 * Called when the red-packet image in a type 3 row is tapped.
	 */
	public interface OnHongbaoListener {
		public void onHongbaoClick();
	}
}
