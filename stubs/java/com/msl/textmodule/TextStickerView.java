// Stands in for com.msl.textmodule.TextStickerView (com.msl.*, not served).
package com.msl.textmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A text layer of the card editor. Children: 0 the background (a colour, or a tiled drawable
 * named by TextElement.bgDrawable, "0" = none, with bgAlpha 0-255), 1 a border shown while the
 * view is selected, 2 the AutoResizeTextView holding the text. While unlocked it follows a touch
 * drag; a touch without movement is a click. Locked, it ignores touches.
 * Coordinates in TextElement are the screen values divided by screenRatio.
 */
public class TextStickerView extends RelativeLayout {

    public boolean isUnlocked = true;
    private ImageView background;
    private View border;
    private AutoResizeTextView textView;
    private TextElement info = new TextElement();
    private float downX, downY, startX, startY;
    private boolean moved;

    public TextStickerView(Context context) {
        super(context);
        background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        border = new View(context);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(2, Color.GRAY);
        border.setBackground(frame);
        border.setVisibility(GONE);
        addView(border, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView = new AutoResizeTextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        info.setFontName("default");
        info.setTextAlpha(100);
        info.setBgDrawable("0");
        info.setBgAlpha(255);
    }

    /** Returns the new state, which callers store in isUnlocked. */
    public boolean setUnlocked(boolean unlocked) {
        isUnlocked = unlocked;
        return unlocked;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /** An asset font path; null, "" and "default" mean the default typeface. */
    public void setFont(String fontName) {
        info.setFontName(fontName);
        Typeface typeface = Typeface.DEFAULT;
        if (fontName != null && !fontName.equals("") && !fontName.equals("default")) {
            try {
                typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        textView.setTypeface(typeface);
    }

    /** Shows the element: text, font, colours, shadow, background, place, size and rotation. */
    public void setTextInfo(TextElement element, float screenRatio) {
        info = element;
        setText(element.getText());
        setFont(element.getFontName());
        setTextColor(element.getTextColor());
        // Text opacity is 0-100, as the card renderer reads it.
        textView.setAlpha(element.getTextAlpha() / 100f);
        // The shadow progress is the blur radius in card units, as the card renderer reads it;
        // 0 removes the shadow.
        textView.setShadowLayer(element.getShadowProg() * screenRatio, 0, 0, element.getShadowColor());
        if (element.getBgColor() != 0) {
            background.setImageDrawable(new ColorDrawable(element.getBgColor()));
        } else if (element.getBgDrawable() != null && !element.getBgDrawable().equals("0")) {
            int resId = getResources().getIdentifier(element.getBgDrawable(), "drawable", getContext().getPackageName());
            Bitmap tile = BitmapFactory.decodeResource(getResources(), resId);
            BitmapDrawable tiled = new BitmapDrawable(getResources(), tile);
            tiled.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            background.setImageDrawable(tiled);
        } else {
            background.setImageDrawable(null);
        }
        background.setAlpha(element.getBgAlpha() / 255f);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(0, 0);
        }
        params.width = Math.round(element.getWidth() * screenRatio);
        params.height = Math.round(element.getHeight() * screenRatio);
        setLayoutParams(params);
        setX(element.getPosX() * screenRatio);
        setY(element.getPosY() * screenRatio);
        setRotation(element.getRotation());
    }

    /** The element last shown, updated with the current text, colour, place, size and rotation. */
    public TextElement getTextInfo(float screenRatio) {
        info.setText(textView.getText().toString());
        info.setTextColor(textView.getCurrentTextColor());
        int width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
        int height = getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
        info.setPosX(getX() / screenRatio);
        info.setPosY(getY() / screenRatio);
        info.setWidth(Math.round(width / screenRatio));
        info.setHeight(Math.round(height / screenRatio));
        info.setRotation(getRotation());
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
