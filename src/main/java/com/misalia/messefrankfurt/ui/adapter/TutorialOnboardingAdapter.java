/*
 * Serves a fixed list of page fragments to a pager: pages are appended through addFragment, and
 * getItem and getCount both read the same list, so valid positions run from 0 to the number of
 * pages added minus one.
 */
package com.misalia.messefrankfurt.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages through the onboarding pages in the order they were added.
 */
public class TutorialOnboardingAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> mFragments = new ArrayList<>();

    public TutorialOnboardingAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment) {
        mFragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to getCount() - 1 makes the list throw IndexOutOfBoundsException.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
