/*
 * Supplies the quick-launch ViewPager with two fixed tabs, apps at position 0 and contacts at
 * position 1, both built from the same QuickLaunchData and directQuickLaunch flag. Fragments and
 * titles sit in parallel lists filled together by addFragment, so one position indexes both.
 */
package com.pelrezo.knocklock.quicklaunch;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelrezo.knocklock.R;

import java.util.ArrayList;
import java.util.List;

public class QuickLaunchPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public QuickLaunchPagerAdapter(FragmentManager fm, Context context,
                                   QuickLaunchData launchData, boolean directQuickLaunch) {
        super(fm);
        // This insertion order fixes the page indexes that the activity's add button and fragment
        // casts rely on.
        addFragment(QuickAppFragment.newInstance(launchData, directQuickLaunch), context.getString(R.string.applications));
        addFragment(QuickContactFragment.newInstance(launchData, directQuickLaunch), context.getString(R.string.contacts));
    }

    @Override
    public Fragment getItem(int position) {
        return (fragments.get(position));
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
