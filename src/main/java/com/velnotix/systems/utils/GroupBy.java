package com.velnotix.systems.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class GroupBy {

    /**
     * Groups the items by key. The map keeps keys in the order they are first seen and each list
     * keeps the items in their original order.
     */
    public static <T, K> Map<K, List<T>> groupBy(Iterable<T> items, Function<T, K> key) {
        Map<K, List<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            K k = key.apply(item);
            List<T> group = groups.get(k);
            if (group == null) {
                // A null key is allowed, since LinkedHashMap accepts one, so all items whose key
                // function returns null share one group.
                group = new ArrayList<>();
                // The key is stored only on its first sighting, which fixes its place in the
                // iteration order.
                groups.put(k, group);
            }
            group.add(item);
        }
        return groups;
    }
}
