// Stand-in for TwinklingRefreshLayout's RefreshListenerAdapter: the refresh listener, whose
// onRefresh and onLoadMore do nothing unless overridden.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {

    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
