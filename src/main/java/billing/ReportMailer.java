/*
 * Static helpers for the problem report. The details builders produce the text placed after the
 * user's body, and appendVersion tags text with a version. sendEmail opens an e-mail app with the
 * recipient, the app name as subject, and the body followed by the details.
 */
package billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torrolin.invitationcardmaker.R;

import java.util.List;

import common.ErrorLogger;

/**
 * Builds and starts the problem-report e-mail: a mailto ACTION_SENDTO intent, so only e-mail apps
 * are offered.
 */
public class ReportMailer {

    /** Returns false when no app can send the e-mail. */
    public static boolean sendEmail(Activity activity, String to, String body, String details) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        // EXTRA_EMAIL takes an array of addresses; the mailto: data itself stays empty.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // A blank line separates the user's text from the details.
        intent.putExtra(Intent.EXTRA_TEXT, body + "\n\n" + details);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            ErrorLogger.logException(e, "ActivityNotFoundException: sendEmail()");
            return false;
        }
    }

    public static String appendVersion(String text, String versionName, int versionCode) {
        // For example, ("Hi", "x", 3) gives "Hi\n\nVx 3".
        return text + "\n\nV" + versionName + " " + versionCode;
    }

    /** One line per purchase result, after the package name. */
    public static String buildPurchaseDetails(Context context, List<?> purchaseResults) {
        StringBuilder details = new StringBuilder(context.getPackageName());
        for (Object result : purchaseResults) {
            // Each result is written with its toString. An empty list gives the package name
            // alone.
            details.append("\n").append(result);
        }
        return details.toString();
    }

    public static String buildErrorDetails(Context context, String errorCode, String deviceInfo) {
        return context.getPackageName() + "\n" + errorCode + "\n" + deviceInfo;
    }
}
