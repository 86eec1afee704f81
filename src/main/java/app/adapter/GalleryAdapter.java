/*
 * Shows a list of image paths as thumbnails and reports taps and long presses on them to a
 * GalleryListener. The paths list is held by reference and shared with the caller. removeItem
 * deletes from it, and the holders read from it at click time using the row's current layout
 * position. A video icon is shown on every row or on none, as fixed when the adapter is built.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.ImageViewForGlide;
import com.torrolin.invitationcardmaker.test.SimpleFontTextview;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryHolder> {


    /**
     * May stay null; the click handlers then do nothing.
     */
    private GalleryListener listener;
    private List<String> paths;
    private Context context;
    /**
     * Applies to all rows alike, not to individual paths.
     */
    private boolean showVideoIcon = false;

    public interface GalleryListener {
        void onItemClick(String path, int pos);

        void onItemLongClick(String path, int pos);
    }

    public GalleryAdapter(Context context, List<String> paths, boolean showVideoIcon) {
        this.context = context;
        this.paths = paths;
        this.showVideoIcon = showVideoIcon;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    public void setListener(GalleryListener mListener) {
        this.listener = mListener;
    }

    @Override
    public GalleryHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_adapter_item, parent, false);
        GalleryHolder vh = new GalleryHolder(itemView);
        parent.setFocusable(false);
        parent.setFocusableInTouchMode(false);

        return vh;
    }

    @Override
    public void onBindViewHolder(GalleryHolder holder, int position) {

        // The hint text is set to the same string on every bind.
        holder.hintText.setText(context.getResources().getString(R.string.txt_show));
        AppUtils.asListThumbnail(Glide.with(context).load(paths.get(position)))
                .into(holder.itemImage);

        if(showVideoIcon)
            holder.videoIcon.setVisibility(View.VISIBLE);
        else
            holder.videoIcon.setVisibility(View.GONE);

    }

    /**
     * Removes from the caller's list itself. notifyItemRemoved animates just that row and shifts
     * the rows after it. The position must be in range or List.remove throws.
     */
    public void removeItem(int position){
        paths.remove(position);
        this.notifyItemRemoved(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for the same position.
        return position;
    }


    /**
     * Non-static so its listeners can read the adapter's listener and paths fields.
     */
    public class GalleryHolder extends RecyclerView.ViewHolder {

        ImageViewForGlide itemImage;
        SimpleFontTextview hintText;
        ImageView videoIcon;

        public GalleryHolder(View itemView) {
            super(itemView);

            itemImage = (ImageViewForGlide) itemView.findViewById(R.id.item_image);
            hintText = (SimpleFontTextview) itemView.findViewById(R.id.txtHint);
            videoIcon = (ImageView) itemView.findViewById(R.id.ic_video);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getLayoutPosition is read when the tap happens, so after a removal the
                        // path and index match what is on screen.
                        listener.onItemClick(paths.get(getLayoutPosition()), getLayoutPosition());
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(paths.get(getLayoutPosition()), getLayoutPosition());
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

        }
    }

}
