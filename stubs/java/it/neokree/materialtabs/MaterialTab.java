// Stands in for neokree MaterialTabs' MaterialTab (library not served).
package it.neokree.materialtabs;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

/**
 * One tab of a MaterialTabHost: a clickable text label. Its position is the order in which it was
 * added to the host. Activities set the label's typeface through the private field "f" by
 * reflection, so the label must stay in a TextView field of that name.
 */
public class MaterialTab {

    private TextView f;
    private MaterialTabListener listener;
    private MaterialTabHost host;
    private int position;

    /** hasIcons is accepted for the callers' form; these tabs show text only. */
    public MaterialTab(Context context, boolean hasIcons) {
        f = new TextView(context);
        f.setGravity(Gravity.CENTER);
        f.setSingleLine(true);
        f.setEllipsize(TextUtils.TruncateAt.END);
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics()));
        f.setPadding(pad / 4, pad, pad / 4, pad);
        // A long label shrinks to fit its share of the row instead of being cut.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(f, 8, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    host.setSelectedNavigationItem(position);
                }
            }
        });
    }

    public MaterialTab setText(CharSequence text) {
        f.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }

    View getView() {
        return f;
    }

    MaterialTabListener getTabListener() {
        return listener;
    }

    void attach(MaterialTabHost host, int position) {
        this.host = host;
        this.position = position;
    }

    /** Selected labels are fully opaque, the others faded. */
    void setSelected(boolean selected) {
        f.setSelected(selected);
        f.setAlpha(selected ? 1f : 0.6f);
    }
}
