// Stand-in for the paywall library's view contract (not served).
package paywall;

import android.view.View;

import java.util.List;

public interface PaywallView {

    interface Listener {
        void onPaywallShown();

        void onPaywallClosed();

        void onPaywallDismissed();
    }

    void release();

    void setProductIds(List<String> productIds);

    View getView();

    void onDestroy();
}
