// Stands in for neokree MaterialTabs' MaterialTabListener (library not served).
package it.neokree.materialtabs;

/**
 * Receives tab changes from a MaterialTabHost: a newly selected tab, a selected tab chosen again,
 * and the tab that lost the selection.
 */
public interface MaterialTabListener {
    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
