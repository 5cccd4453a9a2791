// Stand-in for an analytics SDK's facade, under the obfuscated name the app uses: page, event and
// session reports. There is no analytics service here, so every call does nothing.
package com.b.a;

import android.content.Context;

import java.util.Map;

public class b_2 {

    public enum a_2 {
        E_UM_NORMAL
    }

    public static void a(Context context, String eventId) {
    }

    public static void a(Context context, String eventId, Map<String, String> attributes) {
    }

    public static void a(Context context, a_2 scenario) {
    }

    public static void a(boolean enable) {
    }

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }

    public static void c(Context context) {
    }
}
