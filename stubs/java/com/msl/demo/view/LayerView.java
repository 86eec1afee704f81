// Stands in for the common part of the com.msl.* layer views (not served): StickerView and TextStickerView.
package com.msl.demo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A layer of the card editor: a border shown while it is selected; while unlocked it follows a
 * touch drag, and a touch without movement is a click. Locked, it ignores touches. Stored
 * coordinates are the screen values divided by screenRatio.
 */
public class LayerView extends RelativeLayout {

    public boolean isUnlocked = true;
    private View border;
    private float downX, downY, startX, startY;
    private boolean moved;

    public LayerView(Context context) {
        super(context);
    }

    /** Adds the selection border as the next child. */
    protected void addBorder() {
        border = new View(getContext());
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(2, Color.GRAY);
        border.setBackground(frame);
        border.setVisibility(GONE);
        addView(border, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Returns the new state, which callers store in isUnlocked. */
    public boolean setUnlocked(boolean unlocked) {
        isUnlocked = unlocked;
        return unlocked;
    }

    /** Places the layer by its stored position, size and rotation. */
    protected void place(float x, float y, int width, int height, float rotation, float screenRatio) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(0, 0);
        }
        params.width = Math.round(width * screenRatio);
        params.height = Math.round(height * screenRatio);
        setLayoutParams(params);
        setX(x * screenRatio);
        setY(y * screenRatio);
        setRotation(rotation);
    }

    protected int layerWidth() {
        return getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
    }

    protected int layerHeight() {
        return getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        border.setVisibility(selected ? VISIBLE : GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isUnlocked) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (moved || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                    setX(startX + dx);
                    setY(startY + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    performClick();
                }
                break;
        }
        return true;
    }
}
