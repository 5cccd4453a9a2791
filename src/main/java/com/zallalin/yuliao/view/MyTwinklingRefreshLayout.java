/*
 * Calls an optional TouchCallback, then TwinklingRefreshLayout's own handling, both when
 * intercepting and when handling touch events. A single gesture can therefore fire the callback
 * many times.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

/**
 * 在每次触摸事件时通知外部监听者的刷新布局
 */
public class MyTwinklingRefreshLayout extends TwinklingRefreshLayout{

    public interface TouchCallback {

        void onTouch();

    }

    private TouchCallback touchListener;

    /**
     * Passing null stops the notifications; both handlers check for it.
     */
    public void setOnTouche(TouchCallback touchCallback) {
        this.touchListener = touchCallback;
    }

    /**
     * The shorter constructors pass a null attribute set or style 0 to the three-argument super
     * constructor.
     */
    public MyTwinklingRefreshLayout(Context context) {
        super(context,null,0);
    }

    public MyTwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

    }

    public MyTwinklingRefreshLayout(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    // 先通知监听者，再交给父类处理
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null){
            touchListener.onTouch();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (touchListener != null){
            touchListener.onTouch();
        }

        return super.onTouchEvent(event);
    }
}
