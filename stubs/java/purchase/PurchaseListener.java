// Stand-in for the paywall library's purchase callbacks (not served). The stand-in
// billing.BillingPaywall never calls them.
package purchase;

import java.util.List;

public interface PurchaseListener {

    void onPurchaseFailed(String result);

    void showPurchaseError(List purchaseResultList);
}
