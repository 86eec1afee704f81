/*
 * Reacts to the closing of a dialog in PosterActivity. If the activity has an imageSource, it is
 * resized to the activity's screen size and passed to loadBitmap with "nonCreated". Otherwise a
 * cancelable error dialog is shown, whose OK button is wired to DialogDismissClickListener with
 * this listener. As a result, finishOnDismiss decides whether pressing OK also finishes the
 * activity. Cancelling that dialog by back or an outside touch only closes it.
 */
package com.torrolin.invitationcardmaker.main;

import util.ShareHelper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torrolin.invitationcardmaker.R;

// Loads the poster image once the dialog is dismissed, or shows an error dialog when there is none.
class PosterDismissListener implements DialogInterface.OnDismissListener {
    final PosterActivity posterActivity;
    /**
     * Read by DialogDismissClickListener when the error dialog's OK button is pressed.
     */
    final boolean finishOnDismiss;

    PosterDismissListener(PosterActivity posterActivity, boolean finishOnDismiss) {
        this.posterActivity = posterActivity;
        this.finishOnDismiss = finishOnDismiss;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Logs the activity's rect bounds at error level on every dismiss, before either branch
        // runs.
        Log.e("rect points", posterActivity.rect.left + " " + posterActivity.rect.top + " " + posterActivity.rect.right + " " + posterActivity.rect.bottom);
        if (posterActivity.imageSource != null) {
            // Uses the activity's own shareListener and screen size, so those must be set before
            // this dialog is dismissed.
            Bitmap bitmap = ShareHelper.getResizedBitmap(posterActivity.imageSource, (int) posterActivity.screenWidth, (int) posterActivity.screenHeight, posterActivity.shareListener);
            posterActivity.loadBitmap(bitmap, "nonCreated");
        } else {
            final Dialog errorDialog = new Dialog(posterActivity, android.R.style.Theme_DeviceDefault_Dialog);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Cancelable, so the error dialog can close without its OK handler running, and the
            // activity is then not finished.
            errorDialog.setCancelable(true);
            errorDialog.setContentView(R.layout.errorlayout);
            TextView txtTitle = errorDialog.findViewById(R.id.txtTitle);
            txtTitle.setText(posterActivity.getResources().getString(R.string.error));
            final TextView txtMessage = errorDialog.findViewById(R.id.txtMessage);
            txtMessage.setText(posterActivity.getResources().getString(R.string.image_load_error));
            Button btnOK = errorDialog.findViewById(R.id.btnOK);
            // Applies the activity's typeface in bold to the button, so PosterActivity.typeface
            // should be set before this runs.
            btnOK.setTypeface(posterActivity.typeface, Typeface.BOLD);
            btnOK.setOnClickListener(new DialogDismissClickListener(this, errorDialog));
            errorDialog.show();
        }
    }
}
