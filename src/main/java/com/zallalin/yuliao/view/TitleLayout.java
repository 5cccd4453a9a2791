/*
 * A title bar with a left icon, a centre title and a right text or icon. The constructor inflates
 * layout_title and reads its XML attributes into fields. onFinishInflate then looks up the
 * children, wires clicks and applies those fields, so setTitle and taps only work once the view
 * has been inflated from XML. Clicks reach this class's onClick, which forwards the left icon to
 * OnLeftClickListener and both right controls to OnRightClickListener. In the layout editor both
 * steps return early and nothing is inflated.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallalin.yuliao.R;

public class TitleLayout extends LinearLayout implements View.OnClickListener {
    private ImageView leftImageView;
    private TextView centerTextView;
    private TextView rightTextView;
    private ImageView rightImageView;
    private OnLeftClickListener leftListener;
    private OnRightClickListener rightListener;

    private boolean leftVisible;
    private Drawable leftDrawable;
    private Drawable rightDrawable;
    private String title;
    private String rightLabel;
    private int rightTextColor;

    public interface OnLeftClickListener {
        void onClick();
    }

    public interface OnRightClickListener {
        void onClick();
    }

    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            return;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_title, this);

        // Absent attributes fall back to a hidden left icon, no drawables, a null title and label,
        // and the tc_title_right colour.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout);

        leftVisible = typedArray.getBoolean(R.styleable.TitleLayout_leftVisible, false);

        leftDrawable = typedArray.getDrawable(R.styleable.TitleLayout_leftDrawable);

        rightDrawable = typedArray.getDrawable(R.styleable.TitleLayout_rightDrawable);

        title = typedArray.getString(R.styleable.TitleLayout_centerTitle);

        rightLabel = typedArray.getString(R.styleable.TitleLayout_rightLabel);

        rightTextColor = typedArray.getColor(R.styleable.TitleLayout_rightTextColor, context.getResources()
                .getColor(R.color.tc_title_right));
        // The values were copied into fields, so the TypedArray can be released here.
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode())
            return;
        initViews();
        updateViews();
    }

    private void initViews() {
        leftImageView = (ImageView) findViewById(R.id.Left_Image);
        centerTextView = (TextView) findViewById(R.id.Center_Text);
        rightTextView = (TextView) findViewById(R.id.Right_Text);
        rightImageView = (ImageView) findViewById(R.id.Right_Image);

        leftImageView.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
        rightImageView.setOnClickListener(this);
    }

    private void updateViews() {
        // leftVisible sets the first state, but a leftDrawable below makes the icon visible even
        // when leftVisible is false.
        leftImageView.setVisibility(leftVisible ? VISIBLE : GONE);
        centerTextView.setText(title);
        if (leftDrawable != null) {
            leftImageView.setVisibility(VISIBLE);
            leftImageView.setImageDrawable(leftDrawable);
        }

        // A non-empty rightLabel wins over rightDrawable, so at most one right control is made
        // visible here, and this method never hides either one.
        if (!TextUtils.isEmpty(rightLabel)) {
            rightTextView.setVisibility(VISIBLE);
            rightTextView.setText(rightLabel);
            rightTextView.setTextColor(rightTextColor);
        } else if (rightDrawable != null) {
            rightImageView.setVisibility(VISIBLE);
            rightImageView.setImageDrawable(rightDrawable);
        }
    }

    /**
     * Sets the text directly, overriding the centerTitle attribute.
     */
    public void setTitle(String title) {
        centerTextView.setText(title);
    }

    @Override
    public void onClick(View v) {
        // A tap with no listener registered for its side is ignored.
        switch (v.getId()) {
            case R.id.Left_Image:
                if (leftListener != null)
                    leftListener.onClick();
                break;
            case R.id.Right_Text:
            case R.id.Right_Image:
                if (rightListener != null)
                    rightListener.onClick();
                break;
        }
    }

    /**
     * Replaces any earlier listener, and null turns left taps into no-ops.
     */
    public void setOnLeftClickListener(OnLeftClickListener listener) {
        leftListener = listener;
    }

    public void setOnRightClickListener(OnRightClickListener listener) {
        rightListener = listener;
    }
}
