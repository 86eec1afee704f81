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

/**
 * Picker over drawable resource names. Only the row equal to selectedPosition shows the viewImage
 * overlay.
 */
public class DrawableAdapter extends RecyclerView.Adapter<DrawableAdapter.DrawableHolder> {

    int selectedPosition = 500;
    Context context;
    String[] resourceNames;

    public DrawableAdapter(Context context, String[] resourceNames) {
        this.context = context;
        this.resourceNames = resourceNames;
    }

    @Override
    public int getItemCount() {
        return resourceNames.length;
    }

    @Override
    public DrawableHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter, parent, false);
        DrawableHolder vh = new DrawableHolder(itemView);
        parent.setFocusable(false);
        parent.setFocusableInTouchMode(false);

        return vh;
    }

    @Override
    public void onBindViewHolder(final DrawableHolder holder, final int position) {

        // Names are resolved at bind time. A name with no drawable gives 0.
        int drawableResourceId = context.getResources().getIdentifier(resourceNames[position], "drawable", context.getPackageName());

        AppUtils.asListThumbnail(Glide.with(context).load(drawableResourceId))
                .centerCrop()
                .into(holder.itemImage);

        // Both branches set visibility so a reused holder drops a stale highlight. INVISIBLE keeps
        // the overlay's space in the layout.
        if (selectedPosition == position) {
            holder.viewImage.setVisibility(View.VISIBLE);
        } else {
            holder.viewImage.setVisibility(View.INVISIBLE);
        }

        // Only the old and new selected rows are redrawn. The captured position stays correct
        // because holders are never shared across positions.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // One view type per position, so holders are never moved between rows.
        return position;
    }


    public static class DrawableHolder extends RecyclerView.ViewHolder {

        ImageViewForGlide itemImage;
        ImageViewForGlide viewImage;
        LinearLayout container;

        public DrawableHolder(final View itemView) {
            super(itemView);
            itemImage = (ImageViewForGlide) itemView.findViewById(R.id.item_image);
            viewImage = (ImageViewForGlide) itemView.findViewById(R.id.view_image);
            container = (LinearLayout) itemView.findViewById(R.id.lay);
        }
    }

    /**
     * Selects by exact name. An empty string or a name not in the list sets -1, so no row is
     * highlighted. A null name throws. Every row is rebound afterwards.
     */
    public void selectItem(String drawableName) {
        int selectedPosition = -1;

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
