// Stand-in for the crash-reporting listener handed to the ads library and ShareHelper (not served):
// exceptions are only written to the Android log.
package common;

import android.util.Log;

public class ShareListener {

    public void logException(Throwable throwable, String message) {
        Log.e("ShareListener", message, throwable);
    }
}
