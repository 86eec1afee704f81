// Stands in for com.msl.demo.view.StickerView (com.msl.*, not served).
package com.msl.demo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A picture layer of the card editor. Children: 0 a border shown while the view is selected,
 * 1 the ImageView showing the sticker bitmap centred (a flip is its rotationY). While unlocked it
 * follows a touch drag; a touch without movement is a click. Locked, it ignores touches.
 * Coordinates in Sticker are the screen values divided by screenRatio.
 */
public class StickerView extends RelativeLayout {

    public boolean isUnlocked = true;
    private View border;
    private ImageView imageView;
    private Sticker info = new Sticker();
    private float downX, downY, startX, startY;
    private boolean moved;

    public StickerView(Context context) {
        super(context);
        border = new View(context);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(2, Color.GRAY);
        border.setBackground(frame);
        border.setVisibility(GONE);
        addView(border, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Returns the new state, which callers store in isUnlocked. */
    public boolean setUnlocked(boolean unlocked) {
        isUnlocked = unlocked;
        return unlocked;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /** Places the view by the sticker's position, size, rotation and flip (yRotation). */
    public void setStickerInfo(Sticker sticker, float screenRatio) {
        info = sticker;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(0, 0);
        }
        params.width = Math.round(sticker.getWidth() * screenRatio);
        params.height = Math.round(sticker.getHeight() * screenRatio);
        setLayoutParams(params);
        setX(sticker.getPosX() * screenRatio);
        setY(sticker.getPosY() * screenRatio);
        setRotation(sticker.getRotation());
        imageView.setRotationY(sticker.getYRotation());
    }

    /** The sticker last shown, updated with the current position, size, rotation and flip. */
    public Sticker getStickerInfo(float screenRatio) {
        int width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
        int height = getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
        info.setPosX(getX() / screenRatio);
        info.setPosY(getY() / screenRatio);
        info.setWidth(Math.round(width / screenRatio));
        info.setHeight(Math.round(height / screenRatio));
        info.setRotation(getRotation());
        info.setYRotation(imageView.getRotationY());
        return info;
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
