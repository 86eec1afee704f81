/*
 * A TextView that takes the app's text typeface from AppUtils when it is inflated from a layout.
 */
package com.torrolin.invitationcardmaker.test;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrolin.invitationcardmaker.main.AppUtils;

public class SimpleFontTextview extends TextView {
    public SimpleFontTextview(Context context, @Nullable AttributeSet attrs) {
        super(context,attrs);
        setTypeface(AppUtils.getTextTypeface(context));
    }
}
