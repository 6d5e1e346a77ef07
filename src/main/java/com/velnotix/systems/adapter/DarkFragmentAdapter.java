/*
 * Supplies the pages of a tab pager: live TV always comes first, followed by movies, series and
 * catch-up pages that appear only when the shared AppConstants collections hold enough data.
 * getCount drops one page for each section that is missing. getItem and getPageTitle use the same
 * size tests to pick the fragment and the title at each position, so later pages shift left when a
 * section is absent.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velnotix.systems.R;
import com.velnotix.systems.main.dark.DarkCatchupFragment;
import com.velnotix.systems.main.dark.DarkLiveFragment;
import com.velnotix.systems.main.dark.DarkMovieFragment;
import com.velnotix.systems.main.dark.DarkSeriesFragment;
import com.velnotix.systems.utils.AppConstants;

public class DarkFragmentAdapter extends FragmentStatePagerAdapter {

    private Activity activity;

    public DarkFragmentAdapter(FragmentManager fm, Activity activity) {
        super(fm);

        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return DarkLiveFragment.newInstance();
            case 1:
                // Position 1 holds the first optional section present; movies need more than 3
                // categories and more than 2 entries, the same test by which getCount keeps the
                // movie page.
                if (AppConstants.MOVIE_CATEGORY_LIST.size() > 3 && AppConstants.MOVIE_MAP.size() > 2) {
                    return DarkMovieFragment.newInstance();
                } else if (AppConstants.SERIES_CATEGORY_LIST.size() > 2 && !AppConstants.SERIES_MAP.isEmpty()) {
                    return DarkSeriesFragment.newInstance();
                } else {
                    return DarkCatchupFragment.newInstance();
                }
            case 2:
                // Series sits at position 2 only when movies took position 1; otherwise position 2
                // is catch-up.
                if (AppConstants.MOVIE_CATEGORY_LIST.size() > 3 && AppConstants.MOVIE_MAP.size() > 2 && AppConstants.SERIES_CATEGORY_LIST.size() > 2 && !AppConstants.SERIES_MAP.isEmpty()) {
                    return DarkSeriesFragment.newInstance();
                } else {
                    return DarkCatchupFragment.newInstance();
                }
            case 3:
                // Position 3 exists only when getCount kept all three optional pages.
                return DarkCatchupFragment.newInstance();
        }
        return null;
    }

    @Override
    public int getCount() {
        // Worked example: 4 movie categories with 3 movies keep movies; 2 series categories drop
        // series; non-empty catch-up data keeps catch-up; the result is 3, giving live, movies and
        // catch-up.
        int iCount = 4;

        if (AppConstants.MOVIE_CATEGORY_LIST.size() < 4 || AppConstants.MOVIE_MAP.size() < 3) iCount--;
        if (AppConstants.SERIES_CATEGORY_LIST.size() < 3 || AppConstants.SERIES_MAP.isEmpty()) iCount--;
        if (AppConstants.EPG_CATCH_UP_DATA.isEmpty()) iCount--;
        return iCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Titles follow exactly the branches of getItem, so any threshold change must be made in
        // both places and in getCount.
        switch (position) {
            case 0:
                return activity.getString(R.string.live_tv);
            case 1:
                if (AppConstants.MOVIE_CATEGORY_LIST.size() > 3 && AppConstants.MOVIE_MAP.size() > 2) {
                    return activity.getString(R.string.movies);
                } else if (AppConstants.SERIES_CATEGORY_LIST.size() > 2 && !AppConstants.SERIES_MAP.isEmpty()) {
                    return activity.getString(R.string.series);
                } else {
                    return activity.getString(R.string.catchup_tv);
                }
            case 2:
                if (AppConstants.MOVIE_CATEGORY_LIST.size() > 3 && AppConstants.MOVIE_MAP.size() > 2 && AppConstants.SERIES_CATEGORY_LIST.size() > 2 && !AppConstants.SERIES_MAP.isEmpty()) {
                    return activity.getString(R.string.series);
                } else {
                    return activity.getString(R.string.catchup_tv);
                }
            case 3:
                return activity.getString(R.string.catchup_tv);
        }
        // Positions outside the cases above get an empty title.
        return "";
    }
}
