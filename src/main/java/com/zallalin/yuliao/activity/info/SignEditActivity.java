/*
 * Edits the user's signature. It pre-fills the current value and shows how many of 30 characters
 * remain, recounting after every edit. When the title bar's right button is tapped, it returns the
 * text in "extra_content" with RESULT_OK and closes.
 */
package com.zallalin.yuliao.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

public class SignEditActivity extends BaseFragmentActivity implements TextWatcher {

    private TitleLayout titleLayout;
    private EditText contentEdit;
    private TextView countText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_edit);

        initViews();
    }


    private void initViews(){
        titleLayout = (TitleLayout)findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);

        contentEdit = (EditText) findViewById(R.id.Content_Edit);
        countText = (TextView)findViewById(R.id.Count_Text);

        // The caret is moved to the end of an existing signature; an empty or null signature skips
        // this.
        contentEdit.setText(UserInfoHelper.currentUser.signature);
        if (!TextUtils.isEmpty(UserInfoHelper.currentUser.signature))
            contentEdit.setSelection(UserInfoHelper.currentUser.signature.length());
        // Remaining count is 30 minus the current length; a 12-character signature shows 18.
        countText.setText(""+(30- contentEdit.length()));
        // The watcher is added after setText, so the initial text does not trigger it; the count
        // was set by hand just above.
        contentEdit.addTextChangedListener(this);

    }


    /**
     * Returns the text exactly as typed, including an empty string, with no further checks.
     */
    @Override
    public void onRightClick() {
        Intent intent = new Intent();
        intent.putExtra("extra_content",contentEdit.getText().toString());
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Recomputes the remaining count from the full text after each change, the same way
        // initViews does.
        int length = s.toString().length();
        countText.setText(""+(30-length));
    }
}
