// Stand-in for the rewarded-ad dialog's texts (not served). The stand-in reward.RewardDialog shows
// nothing, so the texts are not kept.
package reward;

public class RewardDialogTexts {

    public void setTitle(String title) {
    }

    public void setMessage(String message) {
    }

    public void setButtonText(String buttonText) {
    }

    public void setCloseText(String closeText) {
    }
}
