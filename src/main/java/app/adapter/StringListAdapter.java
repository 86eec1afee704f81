/*
 * Shows an array of string-resource names as a RecyclerView list, each row showing the text that
 * AppUtils.getResourceString finds for that name. The row whose name equals selectedItem gets
 * colorbackLight and the rest are transparent. A tap passes the row's name, not its displayed
 * text, to the listener given to setListener. That listener has to be set before the first tap.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.AppUtils;

public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.StringViewHolder> {
    /**
     * Each element is a resource name looked up under type "string" at bind time, and listeners
     * receive that same name.
     */
    private String[] items;
    private Context context;
    private StringSelectionListener listener;

    public StringListAdapter(Context context, String[] items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Compared with each row's name using equals, so only a row with exactly that name is
     * highlighted.
     */
    private String selectedItem="";

    public class StringViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public StringViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txt_item);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so a reused holder reports the row it
                    // shows now.
                    listener.onItemSelected(items[getLayoutPosition()]);
                }
            });
        }
    }

    public interface StringSelectionListener {
        void onItemSelected(String itemName);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public void setListener(StringSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public StringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the audio list row layout; onBindViewHolder needs txt_item's direct parent to be
        // a RelativeLayout, or the cast throws.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_list, parent, false);
        StringViewHolder vh = new StringViewHolder(v);
        return vh;
    }



    @Override
    public void onBindViewHolder(StringViewHolder holder, int position) {
        holder.title.setText(AppUtils.getResourceString(context, "string", items[position]));
        // Both branches set a color because a recycled row may still carry the highlight from its
        // earlier position.
        if(items[position].equals(selectedItem))
            ((RelativeLayout)holder.title.getParent()).setBackgroundColor(ContextCompat.getColor(context, R.color.colorbackLight));
        else
            ((RelativeLayout)holder.title.getParent()).setBackgroundColor(Color.TRANSPARENT);
    }
}
