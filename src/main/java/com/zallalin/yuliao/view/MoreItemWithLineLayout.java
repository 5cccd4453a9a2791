/*
 * Builds a settings-style row by inflating R.layout.layout_more_item_with_line into this
 * RelativeLayout: left icon and title, subtitle, centre title, right image, arrow, and top and
 * bottom divider lines. When inflated from XML, the attribute constructor only stores the styled
 * attributes. onFinishInflate then looks up the child views and applies those values, so the
 * setters work only after that step. The setters change text, colours, images and arrow layout at
 * run time.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;

public class MoreItemWithLineLayout extends RelativeLayout {

	private Context context;
	private TextView itemText;
	private TextView subTitleView;
	private TextView centerTitleView;
	private ImageView arrowImage;
	private ImageView itemImage;//左侧图片
    /**
     * Kept so the XML value is applied in applyAttributes; setItemImage replaces it.
     */
    private Drawable itemDrawable;//左侧图片

	private ImageView avatarImage;//右侧图片
    private Drawable rightImageDrawable;

	private View topLine;
	private View bottomLine;
	private String itemTitle;
	private String subTitleText;
	private String centerTitleText;


	private boolean arrowVisible;//是否显示箭头
	private boolean topLineVisible;//是否显示顶部直线
	private boolean bottomLineVisible;//是否显示底部直线
	/**
	 * Zero means the layout's own params are kept; a non-zero value makes applyAttributes rebuild
	 * them with that margin.
	 */
	private int topLineMarginLeft;//顶部直线左边距
	private int bottomLineMarginLeft;//底部直线左边距
	private int itemTextMarginLeft;//左侧文字左边距
	private int arrowMarginRight;//箭头到layout右侧的间距

	private boolean centerTitleVisible;//中间文字是否显示
	private int centerTitleColor;//中间文字颜色

	/**
	 * A missing centre title colour falls back to opaque red.
	 */
	public MoreItemWithLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_more_item_with_line, this);
		this.context = context;

		// getDimension returns pixels, truncated by the int casts below; unset strings and
		// drawables stay null.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MoreItemLayout);
		itemTitle = a.getString(R.styleable.MoreItemLayout_itemTitle);
		subTitleText = a.getString(R.styleable.MoreItemLayout_subTitleText);
		itemDrawable = a.getDrawable(R.styleable.MoreItemLayout_itemDrawable);
		rightImageDrawable = a.getDrawable(R.styleable.MoreItemLayout_rightImageDrawable);

		centerTitleText = a.getString(R.styleable.MoreItemLayout_centerTitleText);

		// The arrow is shown by default; both divider lines stay hidden unless asked for.
		arrowVisible = a.getBoolean(R.styleable.MoreItemLayout_arrowVisible, true);
		topLineVisible = a.getBoolean(R.styleable.MoreItemLayout_topLineVisible, false);
		bottomLineVisible = a.getBoolean(R.styleable.MoreItemLayout_bottomLineVisible, false);

		topLineMarginLeft = (int) a.getDimension(R.styleable.MoreItemLayout_topLineMarginLeft, 0);
		bottomLineMarginLeft = (int) a.getDimension(R.styleable.MoreItemLayout_bottomLineMarginLeft, 0);
		itemTextMarginLeft = (int) a.getDimension(R.styleable.MoreItemLayout_itemTextMarginLeft, 0);
		arrowMarginRight = (int) a.getDimension(R.styleable.MoreItemLayout_arrowMarginRight, 0);

		centerTitleVisible = a.getBoolean(R.styleable.MoreItemLayout_centerTitleVisible,false);
		centerTitleColor = a.getColor(R.styleable.MoreItemLayout_centerTitleColor, Color.RED);
		a.recycle();
	}

	/**
	 * This constructor leaves every attribute field at its default. onFinishInflate does not run
	 * for an item made in code, so the views are looked up here.
	 */
	public MoreItemWithLineLayout(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_more_item_with_line, this);
		this.context = context;
		findViews();
	}

	/**
	 * Runs once the XML children exist, so view lookup and attribute application have to wait
	 * until here.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViews();
		applyAttributes();
	}

	private void findViews() {
		itemImage = (ImageView) findViewById(R.id.item_img);
		itemText = (TextView) findViewById(R.id.item_text);
		subTitleView = (TextView) findViewById(R.id.TextView_SubTitle);
        arrowImage = (ImageView) findViewById(R.id.ImageView_Arrow);
		topLine = findViewById(R.id.Top_Line);
		bottomLine = findViewById(R.id.Bottom_Line);

		centerTitleView = (TextView) findViewById(R.id.TextView_Center_Title);
		avatarImage = (ImageView) findViewById(R.id.ImageView_Avatar);
	}

	public void setBitmap(Bitmap bitmap) {
		avatarImage.setVisibility(VISIBLE);
		avatarImage.setImageBitmap(bitmap);
	}

	public void setRightImage(String url) {
		avatarImage.setVisibility(VISIBLE);
		ImageLoader.loadAvatar(context,url,avatarImage);
	}



	public void setCenterTitle(String sum) {
		centerTitleView.setText(sum);
	}

	public TextView getItemTextView(){
		return  itemText;
	}

	public void setItemText(String text){
		itemText.setText(text);
	}

	public void setItemText(SpannableStringBuilder text){
		itemText.setText(text);
	}

	/**
	 * Null or empty falls back to light grey #C7C7C7; any other string goes through
	 * Color.parseColor, which throws IllegalArgumentException on an unknown colour.
	 */
	public void setSubTitleColor(String color){
		if (TextUtils.isEmpty(color)){
			subTitleView.setTextColor(Color.parseColor("#C7C7C7"));
		}else{
			subTitleView.setTextColor(Color.parseColor(color));
		}
	}

	/**
	 * Same rule as the subtitle colour, with #999999 as the fallback.
	 */
	public void setItemTextColor(String color){
		if (TextUtils.isEmpty(color)){
			color = "#999999";
		}
		itemText.setTextColor(Color.parseColor(color));
	}

	/**
	 * Hiding the arrow uses GONE, and the subtitle then gets new params. Copying through the
	 * ViewGroup.LayoutParams constructor keeps only width and height, so right alignment, vertical
	 * centring and the 25 dp right margin are added back here. A null drawable clears any left
	 * compound drawable.
	 */
	public void setItemValue(String subTitle, Drawable drawable, boolean showArrow){
		arrowImage.setVisibility(showArrow ? VISIBLE : GONE);
		subTitleView.setText(subTitle);
		if (!showArrow){
			ViewGroup.LayoutParams params = subTitleView.getLayoutParams();
			RelativeLayout.LayoutParams rl = new LayoutParams(params);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl.addRule(RelativeLayout.CENTER_VERTICAL);
            rl.setMargins(0, 0, CommonUtil.dpToPx(getContext(),25), 0);
			subTitleView.setLayoutParams(rl);
		}
		if (drawable != null){
			subTitleView.setCompoundDrawablePadding(CommonUtil.dpToPx(getContext(),5));
			subTitleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}else{
			subTitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * Stores the drawable and shows it in the ImageView, or hides the ImageView for null, as
	 * applyAttributes does.
	 */
	public void setItemImage(Drawable drawable) {
		this.itemDrawable = drawable;
		itemImage.setImageDrawable(drawable);
		itemImage.setVisibility(drawable != null ? VISIBLE : GONE);
		invalidate();
	}

	/**
	 * Unlike setItemValue, the arrow and lines are hidden with INVISIBLE, so they keep their
	 * space. An empty title or subtitle leaves the layout's own text, and the centre title appears
	 * only when centerTitleVisible is set, in centerTitleColor.
	 */
	private void applyAttributes() {
		if (itemDrawable!= null){
			itemImage.setImageDrawable(itemDrawable);
		}else{
			itemImage.setVisibility(GONE);
		}
		if (itemTitle != null && !"".equals(itemTitle))
			itemText.setText(itemTitle);

		if (!TextUtils.isEmpty(subTitleText)){
			subTitleView.setText(subTitleText);
		}

		if (centerTitleVisible){
			centerTitleView.setVisibility(VISIBLE);
			centerTitleView.setText(centerTitleText);
			centerTitleView.setTextColor(centerTitleColor);
		}else{
			centerTitleView.setVisibility(GONE);
		}

		if (rightImageDrawable != null){
			avatarImage.setVisibility(VISIBLE);
			avatarImage.setImageDrawable(rightImageDrawable);
		}

		topLine.setVisibility(topLineVisible ? VISIBLE : View.INVISIBLE);
		arrowImage.setVisibility(arrowVisible ? VISIBLE : View.INVISIBLE);
		bottomLine.setVisibility(bottomLineVisible ? VISIBLE : View.INVISIBLE);

		if (topLineMarginLeft != 0){
			// Each rebuilt params object starts from width and height only, so every block adds
			// back the rules it needs before setting its margin.
			RelativeLayout.LayoutParams rl = new LayoutParams(topLine.getLayoutParams());
			rl.setMargins(topLineMarginLeft,0,0,0);
			topLine.setLayoutParams(rl);
		}

		if (bottomLineMarginLeft != 0){
			RelativeLayout.LayoutParams rl = new LayoutParams(bottomLine.getLayoutParams());
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.setMargins(bottomLineMarginLeft, 0, 0, 0);
			bottomLine.setLayoutParams(rl);
		}

		if (itemTextMarginLeft != 0){
			RelativeLayout.LayoutParams rl = new LayoutParams(itemText.getLayoutParams());
			rl.addRule(RelativeLayout.CENTER_VERTICAL);
			rl.setMargins(itemTextMarginLeft, 0, 0, 0);
			itemText.setLayoutParams(rl);
		}

		if (arrowMarginRight != 0){
			RelativeLayout.LayoutParams rl = new LayoutParams(arrowImage.getLayoutParams());
			rl.addRule(RelativeLayout.CENTER_VERTICAL);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl.setMargins(0, 0, arrowMarginRight, 0);
			arrowImage.setLayoutParams(rl);
		}
	}

}
