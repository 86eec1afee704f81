// Stand-in for the privacy/consent library (not served): consent is never needed and never given,
// the consent state never completes and the consent listener is never called.
package privacy;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Collections;
import java.util.List;

import result.UnitResult;

public class PrivacyManager {

    public interface ConsentChangedListener {
        UnitResult invoke(Boolean granted);
    }

    public static class State {

        public boolean isCompleted() {
            return false;
        }

        public List<String> getEntries() {
            return Collections.emptyList();
        }
    }

    private final MutableLiveData<State> state = new MutableLiveData<>(new State());

    public PrivacyManager(Context context, String title, String message, String settingsLabel) {
    }

    public boolean needsConsent() {
        return false;
    }

    public boolean hasConsent() {
        return false;
    }

    public void setOnConsentChanged(ConsentChangedListener listener) {
    }

    public LiveData<State> getState() {
        return state;
    }
}
