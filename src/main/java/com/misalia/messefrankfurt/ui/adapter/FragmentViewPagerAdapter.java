package com.misalia.messefrankfurt.ui.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.misalia.messefrankfurt.ui.fragment.AbstractBaseFragment;

import java.util.ArrayList;

/**
 * Adapter class for managing {@link AbstractBaseFragment} within a ViewPager
 */
public class FragmentViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The list of Fragments to display.
     */
    private ArrayList<AbstractBaseFragment> fragments = new ArrayList<>();

    /**
     * The titles for the Fragments
     */
    private ArrayList<String> titles = new ArrayList<>();

    /**
     * The constructor for the adapter
     *
     * @param fm The FragmentManager for the Fragments
     */
    public FragmentViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Adds a Fragment to the adapter with a title
     *
     * @param fragment The fragment to add
     * @param title    The title associated with the Fragment
     */
    public void addFragment(AbstractBaseFragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * Adds a title with no Fragment
     *
     * @param title The title to add
     */
    public void addFragment(String title) {
        // Adds a page title without a fragment. It is no page, as a page needs a fragment.
        titles.add(title);
    }

    @Override
    public AbstractBaseFragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The count comes from the fragments, so getItem has one for every page. Title-only entries
        // must come after all fragment pages, or the titles shift against their pages.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
