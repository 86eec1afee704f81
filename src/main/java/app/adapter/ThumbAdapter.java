/*
 * Shows a grid of remote thumbnails, each described by a JSONObject whose THUMB_URI string Glide
 * loads. A placeholder is shown while loading and an error image on failure. Every row is forced
 * to the same pixel height, thumbSize, on each bind. Taps and long presses on the image are passed
 * to an optional ThumbListener with the row's current position and its JSONObject.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrolin.invitationcardmaker.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.ThumbHolder> {

    private ThumbListener listener;

    List<JSONObject> items;
    Context context;
    /**
     * Height in pixels applied to both the container and the image.
     */
    int thumbSize;

    public interface ThumbListener {
        void onItemClick(int position, JSONObject categoryItem);

        void onItemLongClick(int position, JSONObject categoryItem);
    }

    /**
     * category is accepted but never stored or read. items is kept by reference, so later edits
     * to the caller's list need a notify call before they show.
     */
    public ThumbAdapter(Context context , List<JSONObject> items, String category, int thumbSize) {
        this.context = context;
        this.items = items;
        this.thumbSize = thumbSize;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(ThumbListener mListener) {
        this.listener = mListener;
    }


    @Override
    public ThumbHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_itemthumb, parent, false);
        ThumbHolder vh = new ThumbHolder(itemView);

        return vh;
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {


        // With no view-type override, holders are shared between positions, so the height is set
        // on every bind by editing the existing LayoutParams in place.
        holder.layout.getLayoutParams().height = thumbSize;
        holder.image.getLayoutParams().height=thumbSize;
        JSONObject item = items.get(position);
        try {
            // getString throws if THUMB_URI is missing. The exception is printed and no load is
            // started for this row.
            String url = item.getString("THUMB_URI");
            // thumbnail(0.1f) first shows a copy at a tenth of the size while the full image
            // loads, and dontAnimate turns off the transition when it arrives.
            Glide.with(context).load(url)
                    .thumbnail(0.1f)
                    .dontAnimate()
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_error)
                    .into(holder.image);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public class ThumbHolder extends RecyclerView.ViewHolder {

        ImageView image;
        RelativeLayout layout;

        public ThumbHolder(View itemView) {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.lay_image);
            image = (ImageView) itemView.findViewById(R.id.image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Position and item are read at tap time; a null listener makes the tap do
                        // nothing.
                        listener.onItemClick(getLayoutPosition(), items.get(getLayoutPosition()));
                    }

                }
            });

            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (listener != null) {

                        listener.onItemLongClick(getLayoutPosition(), items.get(getLayoutPosition()));
                    }

                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

        }
    }

}
