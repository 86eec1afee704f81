/*
 * Fills a grid with square image thumbnails for one category, "Background" or "Texture", taking
 * entry names from AppUtils.backgroundImages or AppUtils.textureImages. For each cell, getView
 * passes the entry name to JniUtils.decryptResourceJNI and gives the returned bytes to Glide,
 * which center-crops them into the cell's image view. Cells from index 9 on show a lock icon
 * unless the shared preferences hold isAdsDisabled as true. Any other category gives a count of
 * zero, so the grid stays empty.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.JniUtils;
import com.torrolin.invitationcardmaker.utility.CustomSquareFrameLayout;
import com.torrolin.invitationcardmaker.utility.CustomSquareImageView;

public class PickerGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Compared with equals in getCount and getView, so it must be non-null and match "Background"
     * or "Texture" exactly, including case.
     */
    String category;
    SharedPreferences prefs;

    public PickerGridAdapter(Context context, String category, SharedPreferences prefs) {
        this.context = context;
        this.category = category;
        this.prefs = prefs;
        LayoutInflater inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        int count=0;
        if(category.equals("Background"))
            count=AppUtils.backgroundImages.length;
        else if(category.equals("Texture"))
            count=AppUtils.textureImages.length;
        return count;
    }

    @Override
    public Object getItem(int position) {
        // No item object is offered, so callers work by position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PickerViewHolder holder;

        if (convertView == null) {//convertView 為 null，則換新的Layout進來
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.picker_grid_item_gallery_thumbnail, null);
            holder = new PickerViewHolder();

            //客製化你的項目，實體化holder 裡面的view如下。

            CustomSquareFrameLayout root = (CustomSquareFrameLayout) convertView.findViewById(R.id.root);
            holder.thumbnail = (CustomSquareImageView) convertView.findViewById(R.id.thumbnail_image);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.img_lock);

            convertView.setTag(holder);
        } else {
            holder = (PickerViewHolder) convertView.getTag();
        }

        if(category.equals("Background")) {

            // decryptResourceJNI runs synchronously on every bind before Glide receives the bytes.
            // The position indexes the same array whose length getCount returned.
            byte[] image = JniUtils.decryptResourceJNI(context, AppUtils.backgroundImages[position]);
            AppUtils.asListThumbnail(Glide.with(context).load(image))
                    .centerCrop()
                    .into(holder.thumbnail);

        }
        else if(category.equals("Texture")) {

            byte[] image = JniUtils.decryptResourceJNI(context, AppUtils.textureImages[position]);
            AppUtils.asListThumbnail(Glide.with(context).load(image))
                    .centerCrop()
                    .into(holder.thumbnail);


        }
        // Items after the first nine show a lock unless ads are disabled
        if(position>8) {
            // The flag is read again on every bind, so a change shows once cells are redrawn.
            // Position 9 with the flag missing or false shows the lock, and position 8 never does.
            if (!prefs.getBoolean("isAdsDisabled", false))
                holder.lockIcon.setVisibility(View.VISIBLE);
            else {
                holder.lockIcon.setVisibility(View.GONE);
            }
        }
        else {
            // GONE is set explicitly because a recycled cell may still show the lock from a later
            // position.
            holder.lockIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    //客製化你的項目Holder如下
    public class PickerViewHolder {
        CustomSquareImageView thumbnail;
        ImageView lockIcon;
    }

}
