/*
 * Fills a grid with one sample label per font, drawing each label in its font, and highlights one
 * selected cell. getView inflates a cell only when no recycled view is passed in, and keeps its
 * views in a FontViewHolder stored as the view's tag. Entries from index 1 on are asset paths
 * loaded with Typeface.createFromAsset, while index 0 uses the default typeface.
 * setSelectedPosition records the choice and redraws the grid.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrolin.invitationcardmaker.R;

public class FontGridAdapter extends BaseAdapter {

    private final String[] fontNames;
    private Context context;

    public FontGridAdapter(Context context, String[] fontNames) {
        this.context = context;
        this.fontNames = fontNames;
    }

    /**
     * -1 means nothing is selected; any negative value leaves every cell unhighlighted.
     */
    int selectedPosition = -1;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Redraws every cell, so the old highlight is cleared in the same pass that draws the new
        // one.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fontNames.length;
    }

    @Override
    public Object getItem(int position) {
        return fontNames[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids do not tell cells apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FontViewHolder holder;

        if (convertView == null) {//convertView 為 null，則換新的Layout進來
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The cell is inflated with a null parent, so layout parameters on the cell's root are
            // not applied against the grid.
            convertView = inflater.inflate(R.layout.libtext_grid_assets_main, null);
            holder = new FontViewHolder();

            //客製化你的項目，實體化holder 裡面的view如下。
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.layItem);
            holder.label = (TextView) convertView.findViewById(R.id.grid_text);

            convertView.setTag(holder);
        } else {
            holder = (FontViewHolder) convertView.getTag();
        }

        //客製化你的項目，填入內容在holder 裡面的view如下。
        // The first entry shows the default typeface
        if (position == 0)
            holder.label.setTypeface(Typeface.DEFAULT);
        else
            holder.label.setTypeface(Typeface.createFromAsset(context.getAssets(), fontNames[position]));
        // The background is reset first because a recycled cell may still carry the highlight of
        // the position it showed before. With selectedPosition 3, for example, only the cell at
        // position 3 gets layItemColor and every other cell stays transparent.
        holder.itemLayout.setBackgroundColor(Color.TRANSPARENT);
            if(selectedPosition>=0) {
                if (position == selectedPosition) {
                    holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.layItemColor));
                }
            }
        return convertView;
    }

    //客製化你的項目Holder如下
    public class FontViewHolder {
        RelativeLayout itemLayout;
        TextView label;

    }

}
