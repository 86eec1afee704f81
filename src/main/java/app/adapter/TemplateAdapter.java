/*
 * Binds each Template in the list to a DynamicTemplateView and forwards taps and long presses to a
 * TemplateListener with the position and template. The size values and fixedSize flag are handed
 * to the view on every bind. fixedSize also changes the layout of each holder's center container
 * when the holder is built. A tap also sets the static clicked flag, which is shared by every
 * instance of this adapter and is never cleared here.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DynamicTemplateView;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.utility.ImageUtils;

import java.util.List;

/**
 * Grid of live template previews. Each DynamicTemplateView is sized from itemWidth and itemHeight.
 */
public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateHolder> {

    private TemplateListener listener;

    List<Template> templates;
    Context context;
    int itemWidth;
    /**
     * Static, so one value is shared across all adapters. It is set true on each tap and left for
     * other code to reset.
     */
    public static boolean clicked = false;
    boolean fixedSize = false;
    int itemHeight;

    public interface TemplateListener {
        void onItemClick(int position, Template template);

        void onItemLongClick(int position, Template template);
    }

    public TemplateAdapter(Context context, List<Template> templates, int itemWidth, int itemHeight, boolean fixedSize) {
        this.context = context;
        this.templates = templates;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.fixedSize = fixedSize;
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    public void setListener(TemplateListener mListener) {
        this.listener = mListener;
    }


    @Override
    public TemplateHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_templates, parent, false);
        TemplateHolder vh = new TemplateHolder(itemView);
        parent.setFocusable(false);
        parent.setFocusableInTouchMode(false);

        return vh;
    }

    @Override
    public void onBindViewHolder(TemplateHolder holder, int position) {
        try {
            Template template = templates.get(position);
            // Any exception while binding is printed, and the row keeps whatever the holder showed
            // before.
            holder.outputView.configure(context, itemWidth,itemHeight, template, fixedSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(TemplateHolder holder) {
        super.onViewRecycled(holder);
        // Calls the view's onDetachedFromWindow when the holder is recycled, not only when the
        // view leaves its window.
        holder.outputView.onDetachedFromWindow();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Per-position view types mean a holder is only reused for the same position.
        return position;
    }


    /**
     * Non-static because its constructor reads fixedSize, itemWidth and context from the adapter,
     * which must already be set when holders are created.
     */
    public class TemplateHolder extends RecyclerView.ViewHolder {

        final DynamicTemplateView outputView;
        LinearLayout root, center;

        public TemplateHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.lay);
            center = (LinearLayout) itemView.findViewById(R.id.center_rel);
            outputView = (DynamicTemplateView) itemView.findViewById(R.id.iv_OutputView);

            if (fixedSize) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are 5 dp on the right and bottom only, converted to pixels.
                lp.setMargins(0, 0, (int) ImageUtils.dpToPx(context, 5), (int) ImageUtils.dpToPx(context, 5));

                // Integer halving: with itemWidth 301, weight and height both become 150. That
                // pixel height replaces the WRAP_CONTENT given above.
                lp.weight = itemWidth / 2;
                lp.height = itemWidth / 2;

                center.setLayoutParams(lp);
            }

            outputView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener, or a position no longer in templates, throws here. The
                    // exception is printed and the whole list rebinds.
                    try {
                        clicked = true;
                        listener.onItemClick(getLayoutPosition(), templates.get(getLayoutPosition()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyDataSetChanged();
                    }
                }
            });
            outputView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        listener.onItemLongClick(getLayoutPosition(), templates.get(getLayoutPosition()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyDataSetChanged();
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
            // The empty listener makes root clickable, so taps outside the preview are absorbed.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }
}
