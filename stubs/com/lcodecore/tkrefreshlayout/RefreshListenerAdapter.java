// Stand-in for TwinklingRefreshLayout's RefreshListenerAdapter: a refresh listener whose
// obfuscated callbacks a and b hand on to onRefresh and onLoadMore, so either pair may be
// overridden.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter extends f_2 {

    @Override
    public void a(TwinklingRefreshLayout refreshLayout) {
        onRefresh(refreshLayout);
    }

    @Override
    public void b(TwinklingRefreshLayout refreshLayout) {
        onLoadMore(refreshLayout);
    }

    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
