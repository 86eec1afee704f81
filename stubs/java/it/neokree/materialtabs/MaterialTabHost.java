// Stands in for neokree MaterialTabs' MaterialTabHost (library not served).
package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A horizontal row of equal-width MaterialTabs. The selected tab is drawn opaque with a line under
 * it. Selecting another tab, by a click or by setSelectedNavigationItem, tells the old tab's
 * listener onTabUnselected and the new one's onTabSelected; selecting the current tab again
 * gives onTabReselected.
 */
public class MaterialTabHost extends LinearLayout {

    private final ArrayList<MaterialTab> tabs = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private int selected = -1;

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext(), false);
    }

    /** Appends the tab; the first tab added is shown selected without notifying its listener. */
    public void addTab(MaterialTab tab) {
        tab.attach(this, tabs.size());
        tabs.add(tab);
        addView(tab.getView(), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.setSelected(selected < 0);
        if (selected < 0) {
            selected = 0;
        }
    }

    public void setSelectedNavigationItem(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        MaterialTab tab = tabs.get(position);
        if (position == selected) {
            if (tab.getTabListener() != null) {
                tab.getTabListener().onTabReselected(tab);
            }
            return;
        }
        MaterialTab old = selected >= 0 ? tabs.get(selected) : null;
        selected = position;
        if (old != null) {
            old.setSelected(false);
        }
        tab.setSelected(true);
        invalidate();
        if (old != null && old.getTabListener() != null) {
            old.getTabListener().onTabUnselected(old);
        }
        if (tab.getTabListener() != null) {
            tab.getTabListener().onTabSelected(tab);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected < 0 || selected >= tabs.size()) {
            return;
        }
        View v = tabs.get(selected).getView();
        float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        indicatorPaint.setColor(((TextView) v).getCurrentTextColor());
        canvas.drawRect(v.getLeft(), getHeight() - h, v.getRight(), getHeight(), indicatorPaint);
    }
}
