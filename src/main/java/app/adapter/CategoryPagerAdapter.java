/*
 * Supplies the fragments for a pager of template categories. titles, categoryTags, fragments and
 * userTemplates are kept in step by position. The constructor adds one built-in category chosen by
 * the type argument, and addCategory appends a page for a user template. getItem returns the
 * fragment stored for a position and only builds a new one when that slot is empty or out of
 * range.
 */
package app.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import androidx.legacy.app.FragmentPagerAdapter;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.MyTemplateFragment;
import com.torrolin.invitationcardmaker.main.TemplateItem;
import com.torrolin.invitationcardmaker.main.TemplateListFragment;

import java.util.ArrayList;

public class CategoryPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> categoryTags = new ArrayList<>();
    private ArrayList<TemplateItem> userTemplates = new ArrayList<>();
    /**
     * Parallel to titles: index i holds the fragment for page i.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();

    public CategoryPagerAdapter(Context ctx, FragmentManager fm, String type) {
        super(fm);

        // Only the exact string USER selects the first title and the MY_TEMP tag; any other value
        // selects FREE_TEMP. type must not be null.
        if(type.equals("USER")){
            titles.add(ctx.getResources().getString(R.string.temp1));
            categoryTags.add("MY_TEMP");
        }else{
            titles.add(ctx.getResources().getString(R.string.temp2));
            categoryTags.add("FREE_TEMP");
        }


        // Runs once per title added above. Each list fragment receives its category tag through
        // the categoryName argument.
        for (int i = 0; i < titles.size(); i++) {
            String category = categoryTags.get(i);
            TemplateListFragment fragment = new TemplateListFragment();
            Bundle b = new Bundle();
            b.putString("categoryName", category);
            fragment.setArguments(b);
            fragments.add(fragment);
        }

    }


    /**
     * Appends to titles, userTemplates and fragments together, then notifies the pager so getCount
     * grows by one.
     */
    public void addCategory(TemplateItem item){
        this.titles.add(item.getTitle());
        this.userTemplates.add(item);
        MyTemplateFragment myTemplateFragment = new MyTemplateFragment();
        myTemplateFragment.setTemplateInfo(item);
        fragments.add(myTemplateFragment);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        try {
            Fragment fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        // Reached only when the stored slot is null or fragments.get threw. Positions above 3 map
        // to userTemplates at position minus 4, so position 5 reads userTemplates[1]. Lower
        // positions get a new list fragment for the categoryTags entry at that index.
        if(position > 3) {
            MyTemplateFragment myTemplateFragment = new MyTemplateFragment();
            myTemplateFragment.setTemplateInfo(userTemplates.get(position-4));
            fragments.set(position, myTemplateFragment);
            return myTemplateFragment;
        }

        TemplateListFragment f = new TemplateListFragment();
        Bundle b = new Bundle();
        b.putString("categoryName", categoryTags.get(position));
        f.setArguments(b);
        fragments.set(position, f);
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Returns the stored fragment without the fallback in getItem; an index past the end throws.
     */
    public Fragment getFragment(int i){
        return fragments.get(i);
    }

}
