/*
 * A plain AppCompatImageView subclass that adds no behaviour. Its three constructors pass straight
 * through, so it can be built in code or inflated from XML with attributes and a default style.
 */
package com.torrolin.invitationcardmaker.main;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view the list cells load into with Glide.
 */
public class ImageViewForGlide extends AppCompatImageView {

    public ImageViewForGlide(Context context) {
        super(context);
    }

    public ImageViewForGlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewForGlide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
