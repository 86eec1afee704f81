/*
 * Gives a Button the app's text typeface. Every constructor runs the matching super constructor
 * and then calls setTypeface with AppUtils.getTextTypeface, so the font applies whether the button
 * is built in code or inflated from XML, and it replaces any typeface set through XML attributes.
 */
package com.torrolin.invitationcardmaker.test;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.torrolin.invitationcardmaker.main.AppUtils;

public class SimpleFontButton extends Button {

    public SimpleFontButton(Context context) {
        super(context);
        this.setTypeface(AppUtils.getTextTypeface(context));
    }

    public SimpleFontButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(AppUtils.getTextTypeface(context));
    }

    public SimpleFontButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(AppUtils.getTextTypeface(context));
    }
}
