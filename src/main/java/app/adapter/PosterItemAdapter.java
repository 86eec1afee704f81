/*
 * Lists an editor's layers as draggable rows, where each item pairs a Long id with the layer's
 * View. A StickerView row shows a bitmap copy of its image child, cropped to the drawn image. A
 * TextStickerView row shows the layer's text in its typeface and colors over a swatch of its
 * background color or tiled background drawable. Each row's lock icon toggles the layer's
 * isUnlocked flag and then calls PosterActivity's layerListener. Tapping a row selects the layer
 * in PosterActivity, so the activity passed in must be a PosterActivity.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.msl.demo.view.StickerView;
import com.msl.textmodule.AutoResizeTextView;
import com.msl.textmodule.TextStickerView;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.PosterActivity;
import com.torrolin.invitationcardmaker.utility.ImageUtils;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class PosterItemAdapter
        extends DragItemAdapter<Pair<Long, View>, PosterItemAdapter.PosterItemViewHolder> {

    /**
     * The row layout must contain the image1, img_lock and auto_fit_edit_text views that the
     * holder looks up.
     */
    private int itemLayoutRes;
    private int dragHandleId;
    private boolean dragOnLongPress;
    Activity activity;

    public PosterItemAdapter(Activity activity, ArrayList<Pair<Long, View>> list, int itemLayoutRes, int handleId,
                             boolean dragOnLongPress) {
        this.itemLayoutRes = itemLayoutRes;
        this.dragHandleId = handleId;
        this.activity=activity;
        this.dragOnLongPress = dragOnLongPress;
        // The list goes to DragItemAdapter and is read back through the inherited mItemList, so
        // after a drag each position refers to the reordered item.
        setItemList(list);
    }

    @Override
    public PosterItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutRes, parent, false);
        return new PosterItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PosterItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        View item=mItemList.get(position).second;
        try {
            if(item instanceof StickerView) {
                // Child 1 of a StickerView is treated as an ImageView below. If it is not, the
                // cast throws and the catch blanks the row.
                View v = ((StickerView) item).getChildAt(1);

                // The bitmap takes the child's full laid-out size, so a child with zero width or
                // height makes createBitmap throw and the catch blanks the row.
                Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                v.draw(canvas);
                // Crop the rendered view to the scaled bounds of its drawable
                float[] values = new float[9];
                ((ImageView) v).getImageMatrix().getValues(values);
                float scaleX = values[Matrix.MSCALE_X]; // horizontal scale factor
                float scaleY = values[Matrix.MSCALE_Y]; // vertical scale factor
                Drawable d = ((ImageView) v).getDrawable();
                int origW = d.getIntrinsicWidth();
                int origH = d.getIntrinsicHeight();
                // The drawn image's size is its intrinsic size times the matrix scale, and the
                // crop is centered in the view. For a 200 by 200 view showing a 100 by 50 drawable
                // at scale 1.5, actW is 150 and actH is 75. The crop then starts at x (200-150)/2
                // = 25 and y (200-75)/2 = 62 under integer division. A scaled image larger than
                // the view gives a negative start, createBitmap throws, and the catch blanks the
                // row.
                int actW = Math.round(origW * scaleX);
                int actH = Math.round(origH * scaleY);

                Bitmap croppedBitmap = Bitmap.createBitmap(b, (b.getWidth() - actW)/2, (b.getHeight() - actH)/2,
                        actW, actH);
                holder.thumbnail.setImageBitmap(croppedBitmap);
                // Copies the child's Y-axis rotation so the preview is turned the same way as the
                // layer.
                holder.thumbnail.setRotationY(v.getRotationY());
                holder.thumbnail.setTag(mItemList.get(position));
                holder.thumbnail.setAlpha(1f);
                // Clears any text left from a text layer this holder showed before.
                holder.textView.setText(" ");
            }
            if(item instanceof TextStickerView)
            {
                // Child 2 of a TextStickerView is cast to AutoResizeTextView; if it is a different
                // type, the cast throws and the catch blanks the row.
                holder.textView.setText(((AutoResizeTextView)((TextStickerView) item).getChildAt(2)).getText());
                holder.textView.setTypeface(((AutoResizeTextView)((TextStickerView) item).getChildAt(2)).getTypeface());
                holder.textView.setTextColor(((AutoResizeTextView)((TextStickerView) item).getChildAt(2)).getTextColors());
                holder.textView.setTextSize(400f);
                holder.textView.setGravity(Gravity.CENTER);
                holder.textView.setMinTextSize(10);

                // The background is chosen in this order. A nonzero color fills a 150 by 150
                // swatch; otherwise a drawable name other than "0" is tiled; otherwise the
                // transparent image is shown at full opacity.
                if(((TextStickerView) item).getTextInfo(PosterActivity.screenRatio).getBgColor()!=0) {
                    Bitmap overBmp = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
                    Canvas overlayCanvas = new Canvas(overBmp);
                    overlayCanvas.drawColor(((TextStickerView) item).getTextInfo(PosterActivity.screenRatio).getBgColor());
                    holder.thumbnail.setImageBitmap(overBmp);
                    // bgAlpha on a 0 to 255 scale becomes a view alpha from 0 to 1, so 51 gives
                    // 0.2.
                    holder.thumbnail.setAlpha(((TextStickerView) item).getTextInfo(PosterActivity.screenRatio).getBgAlpha() /
                            255.0f);
                }
                else if(!((TextStickerView) item).getTextInfo(PosterActivity.screenRatio).getBgDrawable().equals("0")) {
                    // The background name is resolved to a drawable id at run time within the
                    // app's own package.
                    holder.thumbnail.setImageBitmap(ImageUtils.createTiledBitmap(activity,
                            activity.getResources().getIdentifier
                                    (((TextStickerView) item).getTextInfo(PosterActivity.screenRatio).getBgDrawable(), "drawable", activity.getPackageName()), 150, 150));
                    holder.thumbnail.setAlpha(((TextStickerView) item).getTextInfo(PosterActivity.screenRatio).getBgAlpha() /
                            255.0f);
                }
                else
                {       holder.thumbnail.setAlpha(1f);
                    holder.thumbnail.setImageResource(R.drawable.trans);
                }

            }
        }catch(Exception | OutOfMemoryError e){
            e.printStackTrace();
            // A failed render blanks the row, so a recycled one shows no other layer's preview.
            holder.thumbnail.setImageResource(R.drawable.trans);
            holder.textView.setText(" ");
        }

        // The lock icon is set outside the try, so it still shows when the preview fails.
        if(item instanceof StickerView) {
            if(((StickerView) item).isUnlocked) {
                holder.lockIcon.setImageResource(R.drawable.ic_unlock);
            }
            else
            {
                holder.lockIcon.setImageResource(R.drawable.ic_lock);
            }

        }
        if(item instanceof TextStickerView) {
            if(((TextStickerView) item).isUnlocked) {
                holder.lockIcon.setImageResource(R.drawable.ic_unlock);
            }
            else
            {
                holder.lockIcon.setImageResource(R.drawable.ic_lock);
            }
        }


        // The listener is replaced on every bind and captures this bind's item, so a recycled
        // holder toggles only the layer it now shows. The value setUnlocked returns is stored back
        // into isUnlocked, and the icon follows it.
        holder.lockIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(item instanceof StickerView) {
                            if (((StickerView) item).isUnlocked) {
                                ((StickerView) item).isUnlocked = ((StickerView) item).setUnlocked(false);
                                holder.lockIcon.setImageResource(R.drawable.ic_lock);
                            } else {
                                ((StickerView) item).isUnlocked = ((StickerView) item).setUnlocked(true);
                                holder.lockIcon.setImageResource(R.drawable.ic_unlock);
                            }
                        }

                                // After the toggle, layerListener.onLayerUpdated(false) runs for
                                // every tap, whatever kind the item is.
                                if(item instanceof TextStickerView) {
                                    if (((TextStickerView) item).isUnlocked) {
                                        ((TextStickerView) item).isUnlocked = ((TextStickerView) item).setUnlocked(false);
                                        holder.lockIcon.setImageResource(R.drawable.ic_lock);
                                    } else {
                                        ((TextStickerView) item).isUnlocked = ((TextStickerView) item).setUnlocked(true);
                                        holder.lockIcon.setImageResource(R.drawable.ic_unlock);
                                    }
                                }
                                ((PosterActivity) activity).layerListener.onLayerUpdated(false);
                            }
                        }

        );
    }

    @Override
    public long getUniqueItemId(int position) {
        // The Long in each pair serves as the row's unique id for the drag library.
        return mItemList.get(position).first;
    }

    class PosterItemViewHolder extends DragItemAdapter.ViewHolder {
        ImageView thumbnail;
        ImageView lockIcon;
        AutoResizeTextView textView;

        PosterItemViewHolder(View itemView) {
            // Passes the drag handle id and the long-press flag to the library, which uses them to
            // decide how a drag starts on this row.
            super(itemView, dragHandleId, dragOnLongPress);

            thumbnail = (ImageView) itemView.findViewById(R.id.image1);
            lockIcon = (ImageView) itemView.findViewById(R.id.img_lock);
            textView=(AutoResizeTextView)itemView.findViewById(R.id.auto_fit_edit_text);

        }

        @Override
        public boolean onItemLongClicked(View itemView) {
            // Reports the long press as handled, so the row consumes it.
            return true;
        }

        @Override
        public void onItemClicked(View itemView) {
            // A tap on a row selects its layer in the editor, where it can be hidden or deleted.
            ((PosterActivity) activity).selectLayer(mItemList.get(getAdapterPosition()).second);
        }
    }
}
