// Stands in for the audio-selection library's DividerDecoration (com.msl.*, not served).
package com.msl.audioeditor.audioSelection;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

/** Draws the given drawable as the divider between list rows (orientation 1 = vertical list). */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int orientation, int drawableRes) {
        super(context, orientation);
        setDrawable(ContextCompat.getDrawable(context, drawableRes));
    }
}
