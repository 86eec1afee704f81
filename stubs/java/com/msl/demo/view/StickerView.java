// Stands in for com.msl.demo.view.StickerView (com.msl.*, not served).
package com.msl.demo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A picture layer of the card editor. Children: 0 a border shown while the view is selected,
 * 1 the ImageView showing the sticker bitmap centred (a flip is its rotationY). Coordinates in
 * Sticker are the screen values divided by screenRatio.
 */
public class StickerView extends LayerView {

    private ImageView imageView;
    private Sticker info = new Sticker();

    public StickerView(Context context) {
        super(context);
        addBorder();
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /** Places the view by the sticker's position, size, rotation and flip (yRotation). */
    public void setStickerInfo(Sticker sticker, float screenRatio) {
        info = sticker;
        place(sticker.getPosX(), sticker.getPosY(), sticker.getWidth(), sticker.getHeight(), sticker.getRotation(), screenRatio);
        imageView.setRotationY(sticker.getYRotation());
    }

    /** The sticker last shown, updated with the current position, size, rotation and flip. */
    public Sticker getStickerInfo(float screenRatio) {
        info.setPosX(getX() / screenRatio);
        info.setPosY(getY() / screenRatio);
        info.setWidth(Math.round(layerWidth() / screenRatio));
        info.setHeight(Math.round(layerHeight() / screenRatio));
        info.setRotation(getRotation());
        info.setYRotation(imageView.getRotationY());
        return info;
    }
}
