// Stand-in for an analytics SDK's StatsAgent: event reports. There is no analytics service here,
// so every call does nothing.
package com.stats.agent;

import android.content.Context;

import java.util.Map;

public class StatsAgent {

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEventWithParams(Context context, String eventId, Map<String, String> params) {
    }
}
