/*
 * Maintains the favorite set and fills the shared filtered catch-up list from the full catch-up
 * data. searchChannel clears the target list, then chains filters for parental lock, the
 * all-channels preference, the name query and the category. Only channels that pass every filter
 * are kept.
 */
package com.velnotix.systems.main.helpers;

import android.content.Context;

import com.velnotix.systems.R;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.IterableUtils;
import com.velnotix.systems.utils.Utils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ChannelHandlingHelper {

    private ChannelHandlingHelper() {

    }

    /**
     * Toggles membership: remove returns false when the number was absent, and in that case it is
     * added. A null channel is ignored.
     */
    public static void toggleFavoriteMark(ChannelItem channel) {
        if (channel == null) {
            return;
        }

        if (!AppConstants.FAVORITE_CHANNEL.values.remove(channel.m_sTvNum)) {
            AppConstants.FAVORITE_CHANNEL.values.add(channel.m_sTvNum);
        }
    }

    public static void searchChannel(Context context, CategoryItem category, String query) {
        // This snapshot of favorites serves the favorite-category predicate, which runs once per
        // channel.
        Set<String> favorites = new HashSet<>(AppConstants.FAVORITE_CHANNEL.values);
        // Defaults to true when the preference is unset. When false, only channels with more than
        // one entry in m_arrItemTopic are kept.
        boolean allChannels = Boolean.parseBoolean(Utils.getSharePreferenceValue(context, "is_all_channels", String.valueOf(true)));
        boolean isEmptyQuery = StringUtils.isEmpty(query);
        // The all and favorite categories are recognised by their display name against string
        // resources, not by ID.
        boolean isAllCategory = category != null && Objects.equals(context.getResources().getString(R.string.all_channels), category.category_name);
        boolean isFavoriteCategory = category != null && Objects.equals(context.getResources().getString(R.string.favorite_category), category.category_name);

        // Clearing first means the list holds only this search's results. Example: a query "news"
        // with the all category keeps every channel whose name contains "News" in any case.
        AppConstants.EPG_CATCH_UP_FILTERED_DATA.clear();

        // A filter whose condition does not apply receives null instead of a predicate. The
        // category filter checks the favorites snapshot for the favorite category, and an ID match
        // for any other category.
        new IterableUtils<>(AppConstants.EPG_CATCH_UP_DATA)
                .filter(new FilterParental(context))
                .filter(allChannels ? null : channel -> channel.m_arrItemTopic.size() > 1)
                .filter(isEmptyQuery ? null : channel -> StringUtils.containsIgnoreCase(channel.m_sTvName, query))
                .filter(category == null || isAllCategory ? null : (isFavoriteCategory ? (channel -> favorites.contains(channel.m_sTvNum)) : channel -> Objects.equals(channel.m_sCategory_ID, category.category_id)))
                .addTo(AppConstants.EPG_CATCH_UP_FILTERED_DATA);
    }

    private static class FilterParental implements IterableUtils.Filter<ChannelItem> {

        public FilterParental(Context context) {

        }

        @Override
        public boolean filter(ChannelItem channel) {
            // Parental filtering is currently disabled; every channel passes.
            return true;
        }
    }
}
