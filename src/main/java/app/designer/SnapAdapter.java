/*
 * Supplies square thumbnail cells from an array of item strings, each passed through
 * JniUtils.decryptResourceJNI, loaded with Glide and center-cropped. Each cell also has a lock
 * icon, shown only when mode is not "mixed" and the ads switch in the given preferences is off.
 */
package app.designer;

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
import com.torrolin.invitationcardmaker.utility.CustomSquareImageView;

public class SnapAdapter extends BaseAdapter {
    /**
     * Overwritten on every getView call, so it holds the holder of the row bound last, not of any
     * particular row.
     */
    public ViewHolder holder = null;
    SharedPreferences prefs;
    private Context context;
    /**
     * Must not be null: getCount reads its length and getView indexes it by position.
     */
    String[] items;
    String mode = "";

    public SnapAdapter(Context context, String[] items, SharedPreferences preferences, String mode) {
        this.context = context;
        this.items = items;
        this.prefs = preferences;
        this.mode = mode;
        LayoutInflater inflater = LayoutInflater.from(context);
    }

    void loadImage(final String url, ImageView imageView) {
        AppUtils.asListThumbnail(Glide.with(context).load(JniUtils.decryptResourceJNI(context, url)))
                .centerCrop()
                .into(imageView);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        // Items are not served through getItem or getItemId, so callers look them up in items by
        // position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row's holder comes back from its tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_snap, null);

            holder = new ViewHolder();
            holder.thumbnail = (CustomSquareImageView) convertView.findViewById(R.id.thumbnail_image);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.img_lock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        loadImage(items[position], holder.thumbnail);
        // Example: mode "mixed" always hides the lock, and any other mode shows it unless
        // "isAdsDisabled" is true.
        if (!mode.equals("mixed")) {
            if (!prefs.getBoolean("isAdsDisabled", false)) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.GONE);
            }
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {
        public CustomSquareImageView thumbnail;
        public ImageView lockIcon;
    }
}
