// Stand-in for an analytics SDK's EventStats: event reports. There is no analytics service here,
// so every call does nothing.
package com.stats.event;

import android.content.Context;

public class EventStats {

    public static void onEvent(Context context, String eventId) {
    }
}
