// Stand-in for the analytics library (not served): events are only written to the Android log.
package common;

import android.content.Context;
import android.util.Log;

public final class EventTracker {

    private static final String TAG = "EventTracker";

    private EventTracker() {
    }

    public static void init(Context context) {
    }

    public static void logEvent(Context context, String event) {
        Log.d(TAG, event);
    }

    public static void logEventWithReason(Context context, String event, String reason) {
        Log.d(TAG, event + " reason=" + reason);
    }
}
