/*
 * Lets the signed-in user edit their nickname, starting from its current value, and returns the
 * new name as "extra_name" when the title's right button is pressed. A TextWatcher strips newlines
 * and shows the clear button only while there is text.
 */
package com.zallalin.yuliao.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

/**
 * 昵称编辑
 */

public class NameEditActivity extends BaseFragmentActivity implements TextWatcher, View.OnClickListener {

    private TitleLayout titleLayout;
    private EditText nameEdit;
    private ImageView clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_edit);

        initViews();
    }

    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);

        nameEdit = (EditText) findViewById(R.id.Name_Edit);
        clearButton = (ImageView) findViewById(R.id.Delet_Image);
        nameEdit.addTextChangedListener(this);
        clearButton.setOnClickListener(this);

        // Requires UserInfoHelper.currentUser to be set; when a name is prefilled, the cursor
        // moves to its end.
        nameEdit.setText(UserInfoHelper.currentUser.nickname);
        if (!TextUtils.isEmpty(UserInfoHelper.currentUser.nickname)) {
            nameEdit.setSelection(nameEdit.getText().length());
        }
        if (nameEdit.getText().toString().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // Only an empty string is refused; a name made only of spaces is returned as typed.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            showToast("昵称不能为空");
        } else {
            Intent intent = new Intent();
            intent.putExtra("extra_name", nameEdit.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Scans from the end and deletes the last newline found, one per pass. The edit triggers
        // this watcher again, so "a\nb\n" becomes "a\nb" and then "ab".
        int curTextLen = editable.length();
        while (curTextLen > 0) {
            if (editable.subSequence(curTextLen - 1, curTextLen).toString().equals("\n")){
                editable.replace(curTextLen - 1, curTextLen, "");
                break;
            }
            curTextLen--;
        }

        if (editable.toString().length() <= 0 ){
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.Delet_Image) {
            // Clearing the text fires afterTextChanged, which hides this button.
            nameEdit.setText("");

        }
    }
}
