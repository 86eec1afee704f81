// Stand-in for the crash-reporting library (not served): exceptions are only written to the
// Android log.
package common;

import android.util.Log;

public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void logException(Throwable throwable, String message) {
        Log.e("ErrorLogger", message, throwable);
    }
}
