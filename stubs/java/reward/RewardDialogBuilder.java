// Stand-in for the rewarded-ad offer dialog's builder (not served). The stand-in reward.RewardDialog
// shows nothing, so the styling is not kept.
package reward;

import android.content.Context;

public class RewardDialogBuilder {

    private final RewardDialog.Listener listener;

    private RewardDialogBuilder(RewardDialog.Listener listener) {
        this.listener = listener;
    }

    public static RewardDialogBuilder create(Context context, RewardDialog.Listener listener) {
        return new RewardDialogBuilder(listener);
    }

    public RewardDialogBuilder setMessageFont(String font) {
        return this;
    }

    public RewardDialogBuilder setTitleFont(String font) {
        return this;
    }

    public RewardDialogBuilder setTitleColor(int color) {
        return this;
    }

    public RewardDialogBuilder setTitleStyle(int style) {
        return this;
    }

    public RewardDialogBuilder setTitleSize(int size) {
        return this;
    }

    public RewardDialogBuilder setHeaderColor(int color) {
        return this;
    }

    public RewardDialogBuilder setMessageStyle(int style) {
        return this;
    }

    public RewardDialogBuilder setMessageColor(int color) {
        return this;
    }

    public RewardDialogBuilder setMessageSize(int size) {
        return this;
    }

    public RewardDialogBuilder setBackgroundColor(int color) {
        return this;
    }

    public RewardDialogBuilder setButtonTextColor(int color) {
        return this;
    }

    public RewardDialogBuilder setButtonTextSize(int size) {
        return this;
    }

    public RewardDialogBuilder setPositiveButtonBackground(String drawableName) {
        return this;
    }

    public RewardDialogBuilder setNegativeButtonBackground(String drawableName) {
        return this;
    }

    public RewardDialogBuilder setButtonPadding(int left, int top, int right, int bottom) {
        return this;
    }

    public RewardDialogBuilder setButtonCornerRadius(int radius) {
        return this;
    }

    public RewardDialog build() {
        return new RewardDialog(listener);
    }
}
