/*
 * A list of programme entries that adds three checks: an element-by-element comparison with
 * another list, a test for a shared start or end time, and a broader overlap test against a
 * candidate entry. Each check walks the list in order and stops at the first element that decides
 * the answer.
 */
package com.velnotix.systems.model;

import java.util.ArrayList;

public class ArrayItemTopic extends ArrayList<ItemTopic> {

    public ArrayItemTopic() {

    }

    /**
     * Sizes are compared first so that the loop never indexes past the shorter list. Elements are
     * then paired by position, so the same entries in a different order count as different.
     */
    public boolean IsSameWith(ArrayItemTopic sArray) {
        if (this.size() != sArray.size())
            return false;

        for (int i = 0; i < this.size(); i ++) {
            ItemTopic sItem1 = this.get(i);
            ItemTopic sItem2 = sArray.get(i);
            if (!sItem1.IsSameWith(sItem2))
                return false;
        }

        return true;
    }

    /**
     * Returns true when any entry starts at the same instant as sItem or ends at the same instant.
     * An entry that only overlaps partly does not match here.
     */
    public boolean hasSameTimeRange(ItemTopic sItem) {
        for (int i = 0; i < this.size(); i ++) {
            ItemTopic sTopic = this.get(i);
            if (sTopic.m_dateTopicStart.equals(sItem.m_dateTopicStart) || sTopic.m_dateTopicEnd.equals(sItem.m_dateTopicEnd)) {
                return true;
            }
        }

        return false;
    }

    public boolean duplicatedTimeRange(ItemTopic sItem) {
        if (this.size() == 0)
            return false;

        boolean bIsDuplicated = false;
        for (int i = 0; i < this.size(); i ++) {
            ItemTopic sTopic = this.get(i);
            // There are five clash cases: equal start, equal end, sItem starting strictly inside
            // an entry, sItem ending strictly inside one, or sItem fully enclosing one. For
            // example, an entry of 10:00–11:00 against sItem 10:30–12:00 matches the third case.
            // Back-to-back ranges such as 11:00–12:00 match none of the five, because the
            // comparisons are strict.
            if (sItem.m_dateTopicStart.equals(sTopic.m_dateTopicStart)
                    || sItem.m_dateTopicEnd.equals(sTopic.m_dateTopicEnd)
                    || (sItem.m_dateTopicStart.after(sTopic.m_dateTopicStart) && sItem.m_dateTopicStart.before(sTopic.m_dateTopicEnd))
                    || (sItem.m_dateTopicEnd.after(sTopic.m_dateTopicStart) && sItem.m_dateTopicEnd.before(sTopic.m_dateTopicEnd))
                    || (sItem.m_dateTopicStart.before(sTopic.m_dateTopicStart) && sItem.m_dateTopicEnd.after(sTopic.m_dateTopicEnd))) {
                bIsDuplicated = true;
                break;
            }
        }

        return bIsDuplicated;
    }
}
