// Stands in for com.msl.textmodule.TextStickerView (com.msl.*, not served).
package com.msl.textmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.msl.demo.view.LayerView;

/**
 * A text layer of the card editor. Children: 0 the background (a colour, or a tiled drawable
 * named by TextElement.bgDrawable, "0" = none, with bgAlpha 0-255), 1 a border shown while the
 * view is selected, 2 the AutoResizeTextView holding the text.
 * Coordinates in TextElement are the screen values divided by screenRatio.
 */
public class TextStickerView extends LayerView {

    private ImageView background;
    private AutoResizeTextView textView;
    private TextElement info = new TextElement();

    public TextStickerView(Context context) {
        super(context);
        background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addBorder();
        textView = new AutoResizeTextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        info.setFontName("default");
        info.setTextAlpha(100);
        info.setBgDrawable("0");
        info.setBgAlpha(255);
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
        place(element.getPosX(), element.getPosY(), element.getWidth(), element.getHeight(), element.getRotation(), screenRatio);
    }

    /** The element last shown, updated with the current text, colour, place, size and rotation. */
    public TextElement getTextInfo(float screenRatio) {
        info.setText(textView.getText().toString());
        info.setTextColor(textView.getCurrentTextColor());
        info.setPosX(getX() / screenRatio);
        info.setPosY(getY() / screenRatio);
        info.setWidth(Math.round(layerWidth() / screenRatio));
        info.setHeight(Math.round(layerHeight() / screenRatio));
        info.setRotation(getRotation());
        return info;
    }
}
