// Stand-in for the paywall library's billing screen (not served): it offers no products, only a
// "Purchases are not available" message and a close button.
package billing;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import paywall.PaywallView;
import privacy.PrivacyManager;

public class BillingPaywall implements PaywallView {

    public interface Callback {
        void onRewardEarned();

        void onPaywallFinished();
    }

    private final LinearLayout view;

    public BillingPaywall(Activity activity, final PaywallView.Listener listener, PrivacyManager privacyManager) {
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(activity);
        message.setText("Purchases are not available");
        view.addView(message);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPaywallClosed();
            }
        });
        view.addView(close);
    }

    @Override
    public void release() {
    }

    @Override
    public void setProductIds(List<String> productIds) {
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onDestroy() {
    }
}
