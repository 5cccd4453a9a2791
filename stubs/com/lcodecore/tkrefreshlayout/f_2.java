// Stand-in for TwinklingRefreshLayout's refresh listener, under the obfuscated names the app uses:
// a(layout) is called to refresh, b(layout) to load more.
package com.lcodecore.tkrefreshlayout;

public abstract class f_2 {

    public abstract void a(TwinklingRefreshLayout refreshLayout);

    public void b(TwinklingRefreshLayout refreshLayout) {
    }
}
