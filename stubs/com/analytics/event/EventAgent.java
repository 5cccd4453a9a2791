// Stand-in for an analytics SDK's EventAgent: event reports. There is no analytics service here,
// so every call does nothing.
package com.analytics.event;

import android.content.Context;

public class EventAgent {

    public static void onEvent(Context context, String eventId) {
    }
}
