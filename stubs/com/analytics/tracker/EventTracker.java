// Stand-in for an analytics SDK's EventTracker: event reports. There is no analytics service
// here, so every call does nothing.
package com.analytics.tracker;

import android.content.Context;

public class EventTracker {

    public static void onEvent(Context context, String eventId) {
    }
}
