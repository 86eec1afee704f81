/*
 * Shows saved items as thumbnails in one of two modes, chosen by whether uris is null. With uris,
 * each row loads its URI and shows one hint text. Without uris, each row looks up its name in
 * nameToResource, turns the resulting drawable name into a resource id and shows another hint.
 * getItemCount follows the same choice, so names and nameToResource only matter when uris is null.
 * The video icon flag is fixed at construction and applies to every row.
 */
package app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.ImageViewForGlide;
import com.torrolin.invitationcardmaker.test.SimpleFontTextview;

import java.util.ArrayList;
import java.util.Map;

public class SavedAdapter extends RecyclerView.Adapter<SavedAdapter.SavedHolder> {

    /**
     * When non-null, this list alone decides the rows and names is ignored.
     */
    ArrayList<Uri> uris;
    ArrayList<String> names;
    Map<String, String> nameToResource;
    Context context;
    boolean showVideoIcon = false;

    public SavedAdapter(Context context, ArrayList<Uri> uris, ArrayList<String> names, Map<String, String> nameToResource, boolean showVideoIcon) {
        this.context = context;
        this.uris = uris;
        this.names = names;
        this.nameToResource = nameToResource;
        this.showVideoIcon = showVideoIcon;
    }

    @Override
    public SavedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.saveinvi_recycler_adapter, parent, false);
        SavedHolder vh = new SavedHolder(itemView);
        parent.setFocusable(false);
        parent.setFocusableInTouchMode(false);

        return vh;
    }

    @Override
    public void onBindViewHolder(SavedHolder holder, int position) {

        if (uris != null) {
            holder.hintText.setText(context.getResources().getString(R.string.txt_show));
            AppUtils.asListThumbnail(Glide.with(context).load(uris.get(position)))
                    .into(holder.itemImage);
        } else {
            holder.hintText.setText(context.getResources().getString(R.string.txt_begin));
            // Stays 0 if the lookup throws, and Glide is then given 0; getIdentifier also returns
            // 0 for an unknown drawable name.
            int resourceId = 0;

            try {
                resourceId = context.getResources().getIdentifier(nameToResource.get(names.get(position)),
                        "drawable", context.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppUtils.asListThumbnail(Glide.with(context).load(resourceId))
                    .into(holder.itemImage);
        }
        // Setting a listener, even an empty one, makes the container clickable, so taps on it stop
        // here.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        if(showVideoIcon){
            holder.videoIcon.setVisibility(View.VISIBLE);
        }else{
            holder.videoIcon.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // Mirrors the branch in onBindViewHolder; when uris is null, names must not be.
        if (uris != null) {
            return uris.size();
        } else {
            return names.size();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so holders are never shared between positions.
        return position;
    }

    public static class SavedHolder extends RecyclerView.ViewHolder {

        ImageViewForGlide itemImage;
        SimpleFontTextview hintText;
        LinearLayout container;
        ImageView videoIcon;

        public SavedHolder(final View itemView) {
            super(itemView);
            itemImage = (ImageViewForGlide) itemView.findViewById(R.id.item_image);
            container = (LinearLayout) itemView.findViewById(R.id.lay);
            hintText = (SimpleFontTextview) itemView.findViewById(R.id.txtHint);
            videoIcon = (ImageView) itemView.findViewById(R.id.ic_video);
        }

    }
}
