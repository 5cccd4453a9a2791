/*
 * Builds a chat input bar from chat_layout2: a text field with a length counter, a radio group
 * that picks the message type, and an emoji panel that takes the soft keyboard's place. Emoji
 * chosen in an EmojiPanelFragment are inserted as bracketed codes and redrawn as images through
 * EmojiHelper. The send image or the IME send action passes the raw text and sendType to the
 * OnSendListener. When switching between keyboard and panel, the host's content view is pinned to
 * its pixel height, and its weight is restored 200 ms later. Keyboard height is measured from the
 * window frame and saved in preferences to size the panel.
 */
package com.zallalin.yuliao.view.emoji;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.adapter.FragmentListPagerAdapter;
import com.zallalin.yuliao.config.GoldConfig;
import com.zallalin.yuliao.utils.PreferenceUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own text watcher, click listener and checked-change listener; init registers this
 * instance on the edit text, the send and emoji images, and the radio group.
 */
public class ChatMsgLayout2 extends LinearLayout implements TextWatcher, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private Context context;
    private EditText contentEdit;
    private TextView countText;
    private RadioGroup buttonGroup;
    private View girlView;
    private View contentView;
    private ViewPager emojiPager;
    private ImageView emojiImage;
    private View emojiLayout;

    private View bottomView;
    private InputMethodManager inputMethodManager;
    private OnSendListener onSendListener;
    /**
     * Passed unchanged to OnSendListener.onSend. It starts at 0, which matches button0, and only
     * onCheckedChanged changes it.
     */
    private int sendType = 0;

    /**
     * Every constructor stores the context before init, because init inflates with it and later
     * code casts it to Activity and FragmentActivity.
     */
    public ChatMsgLayout2(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ChatMsgLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ChatMsgLayout2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String content = s.toString();
        // Counts raw characters, so an emoji code such as "[bye]" adds 5 to the counter even
        // though it renders as one image.
        countText.setText(content.length() + "/40");
    }

    /**
     * The ids map to types out of order: button0 gives 0, button1 gives 2 and button2 gives 1.
     * Each branch also swaps the hint to the matching GoldConfig price.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        if (checkedId == R.id.button0) {
            contentEdit.setHint(GoldConfig.hallNormalGold + "金币/条");
            sendType = 0;
        } else if (checkedId == R.id.button1) {
            contentEdit.setHint(GoldConfig.hallBarrageGold + "金币/条");
            sendType = 2;
        } else if (checkedId == R.id.button2) {
            contentEdit.setHint(GoldConfig.hallTopGold + "金币/条");
            sendType = 1;
        }
    }

    public void setOnClickSendListener(OnSendListener sendListener) {
        this.onSendListener = sendListener;
    }

    /**
     * Receives the text with emoji codes still in it, plus sendType. The send image calls it even
     * for empty text, while the IME send action skips empty text.
     */
    public interface OnSendListener {
        void onSend(String content, int sendType);
    }

    /**
     * Inflation must come first, because every findViewById below searches the inflated children.
     * updateVisibility runs last so it acts on views that are already bound.
     */
    private void init() {
        LayoutInflater.from(context).inflate(R.layout.chat_layout2, this);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        contentEdit = (EditText) findViewById(R.id.Content_Edit);
        countText = (TextView) findViewById(R.id.Count_Text);
        buttonGroup = (RadioGroup) findViewById(R.id.button_group);
        girlView = findViewById(R.id.Botton_Girl);
        emojiImage = (ImageView) findViewById(R.id.Emoji_Image);
        bottomView = findViewById(R.id.Bottom_View);
        emojiLayout = findViewById(R.id.emoji_layout);
        emojiPager = (ViewPager) findViewById(R.id.emoji_pager);
        // For userType "0" this hint stays fixed, since updateVisibility hides the radio group for
        // the same value and no type can be picked to replace it.
        if ("0".equals(UserInfoHelper.ChatConstants.userType)) {
            contentEdit.setHint("发点什么吧");
        }
        initEmojiPager();
        initEditListeners();
        findViewById(R.id.Send_Image).setOnClickListener(this);
        contentEdit.addTextChangedListener(this);
        buttonGroup.setOnCheckedChangeListener(this);
        emojiImage.setOnClickListener(this);
        emojiImage.setOnClickListener(this);
        updateVisibility();
    }

    private void updateVisibility() {
        if ("0".equals(UserInfoHelper.ChatConstants.userType)) {
            buttonGroup.setVisibility(GONE);
            girlView.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(VISIBLE);
            girlView.setVisibility(GONE);
        }
    }

    /**
     * Pages a single emoji fragment with face_type "1". The cast to FragmentActivity means this
     * view only works inside one; any other context throws ClassCastException here.
     */
    private void initEmojiPager() {
        List<Fragment> fragments = new ArrayList<>();
        EmojiPanelFragment fragment = new EmojiPanelFragment();
        Bundle args = new Bundle();
        args.putString("face_type", "1");
        fragment.setArguments(args);
        fragment.setOnEmojiActionListener(new EmojiPanelFragment.OnEmojiActionListener() {
            // Deletes the character before the cursor, or a whole code when that character is "]".
            // For "a[bye]" with the cursor at 6: start = 1, end = 6, no "]" lies before index 5,
            // so delete(1, 6) leaves "a".
            @Override
            public void onDelete() {
                String content = contentEdit.getText().toString();
                int selectionEnd = contentEdit.getSelectionStart();
                // getSelectionStart gives 0 at the text start and -1 with no selection, and in
                // both cases nothing is deleted.
                if (selectionEnd > 0) {
                    if ("]".equals(content.substring(selectionEnd - 1, selectionEnd))) {
                        // remove the whole emoji code that ends right before the cursor
                        int start = content.lastIndexOf("[", selectionEnd - 1);
                        int end = content.lastIndexOf("]", selectionEnd - 1) + 1;
                        // A "]" with no "[" before it, or with another "]" between them, is a
                        // stray bracket, and only it is deleted.
                        if (end > start && start != -1 && content.lastIndexOf("]", end - 2) < start) {
                            contentEdit.getText().delete(start, end);
                        } else {
                            contentEdit.getText().delete(selectionEnd - 1, selectionEnd);
                        }
                    } else {
                        contentEdit.getText().delete(selectionEnd - 1, selectionEnd);
                    }
                }
            }

            @Override
            public void onEmojiSelected(EmojiItem item) {
                if (item != null) {
                    String content = contentEdit.getText().toString();
                    int length = content.length() + item.getCode().length();
                    if (length <= 45) {
                        int index = contentEdit.getSelectionStart();
                        Editable editable = contentEdit.getEditableText();
                        // With no selection (-1) the code goes at the end; otherwise it goes at
                        // the cursor.
                        if (index < 0) {
                            editable.append(item.getCode());
                        } else {
                            editable.insert(index, item.getCode());
                        }
                        // setEmojiText replaces the whole text with a spanned copy, which moves
                        // the cursor, so the next line puts it at the end even after a mid-text
                        // insert.
                        EmojiHelper.setEmojiText(contentEdit, contentEdit.getText().toString(), context);
                        contentEdit.setSelection(contentEdit.getText().toString().length());
                    }
                }
            }
        });
        fragments.add(fragment);

        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(((FragmentActivity) context).getSupportFragmentManager());
        adapter.setFragments(fragments);
        emojiPager.setAdapter(adapter);
    }

    /**
     * Must be set before any keyboard or panel toggle, because lockContentHeight and
     * restoreContentWeight read this view's params and cast them to LinearLayout.LayoutParams.
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    private void initEditListeners() {
        // Each touch reveals the bottom area. On finger-up with the panel open, it switches back
        // to the keyboard. Returning false lets the EditText still place the cursor.
        contentEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                bottomView.setVisibility(VISIBLE);
                contentEdit.requestFocus();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (emojiLayout.isShown()) {
                        lockContentHeight();
                        hideEmojiPanel(true);
                        restoreContentWeight();
                    }
                }
                return false;
            }
        });
        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int action, KeyEvent event) {
                boolean handled = false;
                if (action == EditorInfo.IME_ACTION_SEND) {
                    String text = contentEdit.getText().toString();
                    if (!TextUtils.isEmpty(text) && onSendListener != null) {
                        onSendListener.onSend(contentEdit.getText().toString(), sendType);
                    }
                    // The send action is reported as handled even when the text is empty or no
                    // listener is set.
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // If the panel is open, it goes back to the keyboard. If the keyboard is open, the
            // panel replaces it. With neither open, a saved height shows the panel directly;
            // without one, the keyboard opens instead, and the next toggle while it is open
            // measures and saves its height.
            case R.id.Emoji_Image:
                if (emojiLayout.isShown()) {
                    lockContentHeight();
                    hideEmojiPanel(true);
                    restoreContentWeight();
                } else {
                    if (isKeyboardShown()) {
                        lockContentHeight();
                        showEmojiPanel();
                        restoreContentWeight();
                    } else {
                        if (getKeyboardHeight() > 0) {
                            showEmojiPanel();
                        } else {
                            hideEmojiPanel(true);
                            restoreContentWeight();
                        }
                    }
                }
                break;
            case R.id.Send_Image:
                if (onSendListener != null) {
                    // The text is left in place; clearInput empties it.
                    onSendListener.onSend(contentEdit.getText().toString(), sendType);
                }
                break;
        }
    }

    public void clearInput() {
        contentEdit.setText("");
    }

    /**
     * Closes both the emoji panel and the keyboard. Passing false keeps hideEmojiPanel from
     * reopening the keyboard.
     */
    public void resetPanels() {
        bottomView.setVisibility(GONE);
        hideEmojiPanel(false);
        hideKeyboard();
    }

    /**
     * Returns false when the press was used to close the emoji panel, and true when nothing was
     * open. The bottom area is hidden in both cases.
     */
    public boolean handleBackPress() {
        bottomView.setVisibility(GONE);
        if (emojiLayout.isShown()) {
            hideEmojiPanel(false);
            return false;
        }
        return true;
    }

    /**
     * Fixes the content view at its current pixel height with no weight, so it stops taking share
     * of the space. The change is picked up on the next layout pass.
     */
    private void lockContentHeight() {
        LayoutParams params = (LayoutParams) contentView.getLayoutParams();
        params.height = contentView.getHeight();
        params.weight = 0.0f;
    }

    /**
     * Posted on the edit text with a 200 ms delay, so the weight returns only after the keyboard
     * or panel switch has begun.
     */
    private void restoreContentWeight() {
        contentEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                LayoutParams params = (LayoutParams) contentView.getLayoutParams();
                params.weight = 1.0f;
            }
        }, 200);
    }

    /**
     * The height comes from a live measurement first, then the saved value, then 770 as a last
     * fallback. The panel gets that height so it fills the area the keyboard used.
     */
    private void showEmojiPanel() {
        int softInputHeight = getSupportSoftInputHeight();
        if (softInputHeight == 0) {
            softInputHeight = getKeyboardHeight();
            if (softInputHeight == 0) {
                softInputHeight = 770;
            }
        }
        contentEdit.requestFocus();
        hideKeyboard();
        ViewGroup.LayoutParams params = emojiLayout.getLayoutParams();
        params.height = softInputHeight;
        emojiLayout.setVisibility(VISIBLE);
    }

    /**
     * With showKeyboard true, the keyboard replaces the panel. With false, both end up closed
     * unless the keyboard was already open.
     */
    public void hideEmojiPanel(boolean showKeyboard) {
        emojiLayout.setVisibility(GONE);
        if (showKeyboard) {
            showKeyboard();
        }
    }

    private void showKeyboard() {
        contentEdit.requestFocus();
        // Posted so the show request runs on a later pass of the message loop, after focus has
        // moved to the field.
        contentEdit.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(contentEdit, 0);
            }
        });
    }

    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
    }

    private boolean isKeyboardShown() {
        // Also saves the height as a side effect, since getSupportSoftInputHeight stores any
        // positive result.
        return getSupportSoftInputHeight() != 0;
    }

    /**
     * Root view height minus the visible frame's bottom is the area covered from below. For
     * example, 2000 - 1100 = 900, minus a 120 px navigation bar on API 20+, gives 780, which is
     * saved as "keyboard_height". Zero or negative results are returned without being saved.
     */
    private int getSupportSoftInputHeight() {
        Rect r = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int screenHeight = ((Activity) context).getWindow().getDecorView().getRootView().getHeight();
        int softInputHeight = screenHeight - r.bottom;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            softInputHeight = softInputHeight - getSoftButtonsBarHeight();
        }

        if (softInputHeight > 0) {
            PreferenceUtils.saveConfig(context, "keyboard_height", String.valueOf(softInputHeight));
        }
        return softInputHeight;
    }

    /**
     * Returns 0 until a positive height has been saved.
     */
    private int getKeyboardHeight() {
        return Integer.parseInt(PreferenceUtils.getConfig(context, "keyboard_height", "0"));
    }

    /**
     * Real display height minus usable height gives the bar, for example 1920 - 1794 = 126.
     * getRealMetrics needs API 17, and the only caller runs on API 20+.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getSoftButtonsBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        return realHeight > usableHeight ? realHeight - usableHeight : 0;
    }

}
