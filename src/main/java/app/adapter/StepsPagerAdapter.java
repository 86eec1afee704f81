package app.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentPagerAdapter;

import app.designer.DesignerFragment;
import app.designer.StepOneFragment;
import app.designer.StepTwoFragment;

import java.util.ArrayList;

/**
 * Three fixed pages. getItem creates a new fragment for positions 0 to 2, and instantiateItem
 * records each page's fragment in fragments, including one the framework restored without getItem.
 */
public class StepsPagerAdapter extends FragmentPagerAdapter {
    Fragment currentFragment = null;
    private String[] titles;
    ArrayList<Fragment> fragments = new ArrayList<>();

    public StepsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        titles = new String[] { "STEP 1", "STEP 2", "STEP 3" };
        // One empty fragment fills all three slots until instantiateItem replaces them. Until
        // then, getFragment returns this placeholder for a page that has not been created yet.
        Fragment placeholder = new Fragment();

        for(int i=0; i< titles.length; i++) {
            fragments.add(placeholder);
        }
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int pos) {
        if(pos == 0) {
            currentFragment = new StepOneFragment();
            fragments.set(pos, currentFragment);
        } else if(pos == 1) {
            currentFragment = new StepTwoFragment();
            fragments.set(pos, currentFragment);
        } else if(pos == 2) {
            currentFragment = new DesignerFragment();
            fragments.set(pos, currentFragment);
        }

        // For a position above 2, this returns whichever fragment was created last, or null if
        // none has been.
        return currentFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
