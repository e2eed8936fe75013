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
        // Adds a page title without a fragment, so the two lists stop having the same length.
        titles.add(title);
    }

    @Override
    public AbstractBaseFragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The count comes from the titles, so title-only pages count too. getItem has a fragment
        // only for positions below the number of fragments added, so title-only pages must come
        // after all fragment pages.
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
