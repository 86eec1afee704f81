/*
 * Gives a TextView the app's header typeface. Every constructor runs the matching super
 * constructor and then calls setTypeface with AppUtils.getHeaderTypeface, so the font applies
 * whether the view is built in code or inflated from XML, and it replaces any typeface set through
 * XML attributes.
 */
package com.torrolin.invitationcardmaker.test;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrolin.invitationcardmaker.main.AppUtils;

public class HeaderTextview extends TextView {

    public HeaderTextview(Context context) {
        super(context);
        this.setTypeface(AppUtils.getHeaderTypeface(context));
    }

    public HeaderTextview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(AppUtils.getHeaderTypeface(context));
    }

    public HeaderTextview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(AppUtils.getHeaderTypeface(context));
    }
}
