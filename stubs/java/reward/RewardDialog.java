// Stand-in for the rewarded-ad offer dialog (not served). No rewarded ad is ever ready, so the
// offer is never displayed: show() reports it dismissed straight away.
package reward;

public class RewardDialog {

    public interface Listener {
        void onDismissed();

        void onAccepted();
    }

    private final Listener listener;

    RewardDialog(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        listener.onDismissed();
    }

    public void dismiss() {
    }

    public void setTexts(RewardDialogTexts texts) {
    }
}
