package com.pelrezo.knocklock.quicklaunch;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.q;
import android.support.v4.app.t;

import com.pelrezo.knocklock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-page adapter. fragments and titles are parallel lists kept aligned by addFragment.
 */
public class QuickLaunchPagerAdapter extends t {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public QuickLaunchPagerAdapter(q fm, Context context,
                                   QuickLaunchData launchData, boolean directQuickLaunch) {
        super(fm);
        // Insertion order sets the tab positions the activity switches on: apps at 0, contacts at
        // 1.
        addFragment(QuickAppFragment.newInstance(launchData, directQuickLaunch), context.getString(R.string.applications));
        addFragment(QuickContactFragment.newInstance(launchData, directQuickLaunch), context.getString(R.string.contacts));
    }

    @Override
    public Fragment a(int position) {
        return (fragments.get(position));
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence c(int position) {
        return titles.get(position);
    }
}
