/*
 * Groups guide entries under one day, labels the group with an English month name and two-digit
 * day, and orders groups by that day.
 */
package com.velnotix.systems.model.epg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EpgTopicItemByDate {
    public Date date;
    public List<EpgTopicItem> items;

    public EpgTopicItemByDate(Date date, List<EpgTopicItem> items) {
        this.date = date;
        this.items = items;
    }

    public String toString() {
        // A new formatter is built on every call, and the English locale keeps the month name the
        // same whatever the device language.
        return new SimpleDateFormat("MMMM dd", new Locale("en")).format(date);
    }

    public static class Comparator implements java.util.Comparator<EpgTopicItemByDate> {
        @Override
        public int compare(EpgTopicItemByDate item1, EpgTopicItemByDate item2) {
            return item1.date.compareTo(item2.date);
        }
    }
}
