/*
 * Shows a list of drawable resources, given by name, as thumbnail rows and marks at most one of
 * them as selected. Each name is resolved to a resource id at bind time and then loaded through
 * Glide. selectedPosition is the only mutable state. It is changed either by a tap on a row or by
 * selectItem, and each change rebinds the affected rows so the marker overlay moves.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.ImageViewForGlide;

public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundHolder> {

    /**
     * Position whose overlay is visible. It starts at 500 and selectItem sets -1 when nothing
     * matches, so in a list shorter than 501 no row is marked at first.
     */
    int selectedPosition = 500;
    Context context;
    String[] resourceNames;

    public BackgroundAdapter(Context context, String[] resourceNames) {
        this.context = context;
        this.resourceNames = resourceNames;
    }

    @Override
    public int getItemCount() {
        return resourceNames.length;
    }

    @Override
    public BackgroundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapterbg, parent, false);
        BackgroundHolder vh = new BackgroundHolder(itemView);
        // The parent here is the RecyclerView, so the list itself does not take focus.
        parent.setFocusable(false);
        parent.setFocusableInTouchMode(false);

        return vh;
    }

    @Override
    public void onBindViewHolder(final BackgroundHolder holder, final int position) {

        // getIdentifier returns 0 when no drawable has this name, and that 0 is what Glide is then
        // asked to load.
        int drawableResourceId = context.getResources().getIdentifier(resourceNames[position], "drawable", context.getPackageName());

        AppUtils.asListThumbnail(Glide.with(context).load(drawableResourceId))
                .centerCrop()
                .into(holder.itemImage);

        if (selectedPosition == position) {
            holder.viewImage.setVisibility(View.VISIBLE);
        } else {
            holder.viewImage.setVisibility(View.INVISIBLE);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old row is notified before the field changes, so it rebinds with its overlay
                // hidden. The second call rebinds the tapped row with the overlay shown. The
                // position used is the one this holder was bound with.
                notifyItemChanged(selectedPosition);
                selectedPosition = position;
                notifyItemChanged(selectedPosition);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so RecyclerView only reuses a
        // holder for the same position.
        return position;
    }


    public static class BackgroundHolder extends RecyclerView.ViewHolder {

        ImageViewForGlide itemImage;
        ImageViewForGlide viewImage;
        LinearLayout container;

        public BackgroundHolder(final View itemView) {
            super(itemView);
            itemImage = (ImageViewForGlide) itemView.findViewById(R.id.item_image);
            viewImage = (ImageViewForGlide) itemView.findViewById(R.id.view_image);
            container = (LinearLayout) itemView.findViewById(R.id.lay);
        }
    }

    public void selectItem(String drawableName) {
        int selectedPosition = -1;

        // drawableName must not be null. An empty name, or one not in resourceNames, leaves -1 so
        // no row is marked. For a name listed twice, the first index wins. notifyDataSetChanged
        // then rebinds every row.
        if (!drawableName.equals("")) {
            for (int i = 0; i < resourceNames.length; i++) {
                if (resourceNames[i].equals(drawableName)) {
                    selectedPosition = i;
                    break;
                }
            }
        }
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

}
