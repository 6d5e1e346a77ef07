/*
 * Supplies the four pages of a tabbed pager: three category lock lists built from localized title
 * strings, and a password page. getItem and getPageTitle switch on the same positions, so each
 * page and its tab label stay matched only while both switches and getCount agree.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velnotix.systems.R;
import com.velnotix.systems.main.settings.CategoryFragment;
import com.velnotix.systems.main.settings.UpdatePasswordFragment;

/**
 * Pager of the parental control tabs: locks for live, movie and series categories, then the
 * password change. CategoryFragment tells the three lists apart by the exact titles passed here.
 */
public class FragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Used only to look up string resources for page content and titles.
     */
    private Activity activity;

    public FragmentAdapter(FragmentManager fm, Activity activity) {
        super(fm);

        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 2 map to the three category lists. Any other position gets a new password
        // page; with a count of four, that is only position 3.
        switch (position) {
            case 0:
                return CategoryFragment.newInstance(activity.getString(R.string.live_categories));
            case 1:
                return CategoryFragment.newInstance(activity.getString(R.string.movies_categories));
            case 2:
                return CategoryFragment.newInstance(activity.getString(R.string.series_categories));
            default:
                return new UpdatePasswordFragment();
        }
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of distinct cases the two switches handle, or tabs repeat
        // the password page or go missing.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getString(R.string.live_categories);
            case 1:
                return activity.getString(R.string.movies_categories);
            case 2:
                return activity.getString(R.string.series_categories);
            default:
                return activity.getString(R.string.set_password);
        }
    }
}
