// Stand-in for the TwinklingRefreshLayout library's layout: a FrameLayout holding the list, with
// the header shown at its top while a refresh runs and the footer at its bottom while more loads.
// A refresh starts by startRefresh() or by pulling down when the list is at its top; loading more
// by startLoadMore(), by pulling up at its bottom, or, with auto load-more, by scrolling to its
// bottom. Each calls the listener (onRefresh, onLoadMore), and each runs until finishRefreshing() or
// finishLoadmore(). The enable flags stop either from starting.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

public class TwinklingRefreshLayout extends FrameLayout {

    private View header;
    private View footer;
    private RefreshListenerAdapter listener;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean autoLoadMore;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View list = list();
                if (autoLoadMore && list != null && list.canScrollVertically(-1) && !list.canScrollVertically(1)) {
                    startLoadMore();
                }
            }
        });
    }

    public void setHeaderView(SinaRefreshView view) {
        header = replace(header, view, Gravity.TOP);
    }

    public void setBottomView(LoadingView view) {
        footer = replace(footer, view, Gravity.BOTTOM);
    }

    private View replace(View old, View view, int gravity) {
        if (old != null) {
            removeView(old);
        }
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    public void setAutoLoadMore(boolean auto) {
        autoLoadMore = auto;
    }

    public void startRefresh() {
        if (!enableRefresh || refreshing || listener == null) {
            return;
        }
        refreshing = true;
        show(header, VISIBLE);
        listener.onRefresh(this);
    }

    public void startLoadMore() {
        if (!enableLoadmore || loading || listener == null) {
            return;
        }
        loading = true;
        show(footer, VISIBLE);
        listener.onLoadMore(this);
    }

    public void finishRefreshing() {
        refreshing = false;
        show(header, GONE);
    }

    public void finishLoadmore() {
        loading = false;
        show(footer, GONE);
    }

    /**
     * Header and footer only switch between VISIBLE and GONE here, with no drag or animation; the
     * library's header follows the finger.
     */
    private static void show(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /** The list: the first child that is neither header nor footer. */
    private View list() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    /** 1 for a pull down that can refresh, -1 for a pull up that can load more, else 0. */
    private int pull(float distance) {
        View list = list();
        float least = 3 * ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (distance > least && enableRefresh && (list == null || !list.canScrollVertically(-1))) {
            return 1;
        }
        if (distance < -least && enableLoadmore && (list == null || !list.canScrollVertically(1))) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull(ev.getY() - downY) != 0) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            int direction = pull(ev.getY() - downY);
            if (direction > 0) {
                startRefresh();
            } else if (direction < 0) {
                startLoadMore();
            }
        }
        return true;
    }
}
