// Stand-in for the in-house ads library's "more apps" view (not served): the app list never loads,
// so the view stays empty and its title is never shown.
package com.inhouse.adslibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MoreAppAd extends LinearLayout {

    public static TextView titleText;

    public MoreAppAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleText = new TextView(context);
    }

    public static void settextcolor(int color) {
    }

    public void showApps(String devName) {
    }

    public void loadApps(String packageName, String devName) {
    }
}
