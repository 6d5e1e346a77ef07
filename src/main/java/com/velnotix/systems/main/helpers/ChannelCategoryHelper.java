/*
 * Rebuilds the catch-up category list from the shared channel categories and the catch-up EPG
 * data, setting each entry's channel count. Entries 0 and 1 of the channel category list are
 * reused as the all and favorite entries, so that list needs at least two items. Every category ID
 * that appears in the EPG data must also exist in it.
 */
package com.velnotix.systems.main.helpers;

import android.content.Context;

import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.GroupBy;
import com.velnotix.systems.utils.IterableUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelCategoryHelper {

    private ChannelCategoryHelper() {

    }

    /**
     * Categories are rebuilt before the search. A null category and an empty query fill the
     * filtered list with every channel that passes the remaining filters.
     */
    public static void buildCatchUp(Context context) {
        updateCategories();
        ChannelHandlingHelper.searchChannel(context, null, "");
    }

    public static void updateCategories() {
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();

        // The favorites are copied into a HashSet so each per-channel lookup in setFavorites is a
        // constant-time check.
        Set<String> favorites = new HashSet<>(AppConstants.FAVORITE_CHANNEL.values);

        setAll();
        setFavorites(favorites);

        var categories = GroupBy.groupBy(AppConstants.CHANNEL_CATEGORY_LIST, item -> item.category_id);
        var mappedEpgData = GroupBy.groupBy(AppConstants.EPG_CATCH_UP_DATA, item -> item.m_sCategory_ID);
        Map<String, List<CategoryItem>> mappedCatchUpCategories = GroupBy.groupBy(AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST, item -> item.category_id);

        // The catch-up map was built when the list held only the all and favorite entries, so each
        // other category is appended once. Example: 3 channels in category 7 and 2 in category 9
        // append both, with counts 3 and 2.
        for (var entry : mappedEpgData.entrySet()) {
            var item = categories.get(entry.getValue().get(0).m_sCategory_ID).get(0);

            if (!mappedCatchUpCategories.containsKey(entry.getKey())) {
                AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.add(item);
            }

            // The count is written onto the shared CategoryItem, so it also shows wherever
            // CHANNEL_CATEGORY_LIST is displayed.
            item.channelCount = entry.getValue().size();
        }
    }

    private static void setAll() {
        CategoryItem item = AppConstants.CHANNEL_CATEGORY_LIST.get(0);

        item.channelCount = AppConstants.EPG_CATCH_UP_DATA.size();

        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.add(item);
    }

    private static void setFavorites(Set<String> favorites) {
        CategoryItem item = AppConstants.CHANNEL_CATEGORY_LIST.get(1);

        item.channelCount = new IterableUtils<>(AppConstants.EPG_CATCH_UP_DATA)
                .filter(channel -> favorites.contains(channel.m_sTvNum)).toList().size();

        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.add(item);
    }
}
