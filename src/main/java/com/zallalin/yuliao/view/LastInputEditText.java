/*
 * EditText that moves the caret to the end of the text whenever it is placed elsewhere, while
 * range selections stay as chosen.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class LastInputEditText extends EditText{
    public LastInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LastInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LastInputEditText(Context context) {
        super(context);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        CharSequence text = getText();
        if (selStart == selEnd) {  //没有选中文字时
            setSelection(text.length());  //设置光标始终在最后
        }
    }
}
