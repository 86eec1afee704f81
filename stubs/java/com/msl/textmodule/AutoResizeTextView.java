// Stands in for com.msl.textmodule.AutoResizeTextView (com.msl.*, not served).
package com.msl.textmodule;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose text size is an upper bound: after layout the text is shrunk to the largest
 * size at which it fits the view's inner area without breaking a word, but not below the minimum
 * text size. setTextSize sets the upper bound; setMinTextSize takes scaled pixels (sp), like
 * setTextSize(float).
 */
public class AutoResizeTextView extends AppCompatTextView {

    private float maxTextSize;
    private float minTextSize;
    private boolean needsResize = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                getResources().getDisplayMetrics());
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize,
                getResources().getDisplayMetrics());
        requestResize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        requestResize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestResize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            requestResize();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsResize) {
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            if (width > 0 && height > 0) {
                needsResize = false;
                float size = findTextSize(width, height);
                if (size != getTextSize()) {
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        }
    }

    private void requestResize() {
        needsResize = true;
        requestLayout();
    }

    /** Binary search over whole pixel sizes from the minimum up to the maximum. */
    private float findTextSize(int width, int height) {
        CharSequence text = getText();
        int low = (int) Math.ceil(minTextSize);
        int high = (int) maxTextSize;
        if (text == null || text.length() == 0 || high <= low) {
            return Math.max(minTextSize, Math.min(maxTextSize, getTextSize()));
        }
        int best = low;
        TextPaint paint = new TextPaint(getPaint());
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (fits(text, middle, width, height, paint)) {
                best = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return best;
    }

    private boolean fits(CharSequence text, int size, int width, int height, TextPaint paint) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (layout.getHeight() > height) {
            return false;
        }
        // A line that ends inside a word means the word was too wide for the view.
        for (int i = 0; i < layout.getLineCount() - 1; i++) {
            int end = layout.getLineEnd(i);
            if (end > 0 && end < text.length()) {
                char before = text.charAt(end - 1);
                if (!Character.isWhitespace(before) && before != '-') {
                    return false;
                }
            }
        }
        return true;
    }
}
