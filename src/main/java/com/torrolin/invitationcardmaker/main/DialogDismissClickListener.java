/*
 * Closes the given dialog on click, and also finishes the PosterActivity when the
 * PosterDismissListener it was built with has finishOnDismiss set.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Dialog;
import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {
    final PosterDismissListener dismissListener;
    final Dialog dialog;

    DialogDismissClickListener(PosterDismissListener dismissListener, Dialog dialog) {
        this.dismissListener = dismissListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The flag is read from the dismiss listener, so the same click handler serves error
        // dialogs that should close the screen and ones that should not.
        if (dismissListener.finishOnDismiss) {
            dismissListener.posterActivity.finish();
        }
    }
}
