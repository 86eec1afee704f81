/*
 * Shows Template thumbnails in a RecyclerView, with Glide loading each from the template's
 * thumbnail URI into a row half as tall as the thumbHeight passed in. Taps and long taps pass the
 * row position and its Template to a TemplateAdapter.TemplateListener set through setListener. If
 * the list has changed so that the tapped position no longer exists, the handlers catch the
 * IndexOutOfBoundsException and call notifyDataSetChanged to redraw from the current list.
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
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.create.Template;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {
    private TemplateAdapter.TemplateListener listener;
    Context context;
    /**
     * This is the caller's list itself; its current contents are read at bind time and at tap
     * time.
     */
    List<Template> items;
    /**
     * The full height passed in; every row uses half of it.
     */
    private int thumbHeight;

    public ThumbnailAdapter(Context context, List<Template> templateList, String selectedCategory, int thumbHeight, int screenHeight) {
        this.context=context;
        this.items=templateList;
        this.thumbHeight = thumbHeight;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(TemplateAdapter.TemplateListener listener) {
        this.listener = listener;
    }

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        RelativeLayout container;

        public ThumbnailViewHolder(final View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.lay_image);
            image = (ImageView) view.findViewById(R.id.image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // getLayoutPosition can be NO_POSITION (-1) while a row is being removed,
                        // and items.get(-1) also throws IndexOutOfBoundsException, so that case
                        // ends in the same catch.
                        listener.onItemClick(getLayoutPosition(), items.get(getLayoutPosition()));
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        notifyDataSetChanged();
                    }
                }
            });
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        listener.onItemLongClick(getLayoutPosition(), items.get(getLayoutPosition()));
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        notifyDataSetChanged();
                    }
                    // Returning false leaves the long press unconsumed, so Android also runs the
                    // click handler when the finger lifts; a long tap reports both onItemLongClick
                    // and onItemClick.
                    return false;
                }
            });
        }
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_itemthumb, parent, false);
        ThumbnailViewHolder vh = new ThumbnailViewHolder(v);
        return vh;
    }



    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        // Both the container and the image get half the height on every bind; under integer
        // division, a thumbHeight of 401 gives 200.
        holder.container.getLayoutParams().height=thumbHeight/2;
        holder.image.getLayoutParams().height=thumbHeight/2;
        Template template=items.get(position);

        try {
                // An exception thrown while building or starting the Glide request is only logged,
                // and the row is left as it was.
                String image = template.getThumbUri();
                AppUtils.asListThumbnail(Glide.with(context).load(image))
                        .into(holder.image);

        } catch(Exception e){e.printStackTrace();}
    }

    @Override
    public void onViewRecycled(ThumbnailViewHolder holder) {
        super.onViewRecycled(holder);
    }
}
