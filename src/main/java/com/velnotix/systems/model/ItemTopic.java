/*
 * A programme entry with text fields, start and end dates, and a selection flag. The copy
 * constructor gives the copy its own Date objects, IsSameWith compares field by field, and
 * isCurrent tests whether the present moment falls inside the entry's range.
 */
package com.velnotix.systems.model;

import java.util.Date;

public class ItemTopic {
    public String m_sChannelNumber;
    private String m_sID;
    private String m_sEpgID;
    public String m_sTitle;
    private String m_sLang;
    private String m_sStart;
    private String m_sEnd;
    public String m_sDescription;
    public String m_sChannelID;
    private String m_sUrl;
    public Date   m_dateTopicStart;
    public Date   m_dateTopicEnd;
    public boolean m_bIsSelected;

    /**
     * Every string starts empty and both dates are set to the moment of construction, so a fresh
     * entry has a zero-length range.
     */
    public ItemTopic() {
        m_sChannelNumber = "";
        m_sID = "";
        m_sEpgID = "";
        m_sTitle = "";
        m_sLang = "";
        m_sStart = "";
        m_sEnd = "";
        m_sDescription = "";
        m_sChannelID = "";
        m_sUrl = "";
        m_dateTopicStart = new Date();
        m_dateTopicEnd = new Date();
        m_bIsSelected = false;
    }

    public ItemTopic(ItemTopic sItem) {
        m_sChannelNumber = sItem.m_sChannelNumber;
        m_sID = sItem.m_sID;
        m_sEpgID = sItem.m_sEpgID;
        m_sTitle = sItem.m_sTitle;
        m_sLang = sItem.m_sLang;
        m_sStart = sItem.m_sStart;
        m_sEnd = sItem.m_sEnd;
        m_sDescription = sItem.m_sDescription;
        m_sChannelID = sItem.m_sChannelID;
        m_sUrl = sItem.m_sUrl;
        // Dates are copied by their millisecond value because Date is mutable, so changing one
        // entry's dates never shows in the other. A null date stays null.
        m_dateTopicStart = sItem.m_dateTopicStart==null?null: new Date(sItem.m_dateTopicStart.getTime());
        m_dateTopicEnd = sItem.m_dateTopicEnd==null?null: new Date(sItem.m_dateTopicEnd.getTime());
        m_bIsSelected = sItem.m_bIsSelected;
    }

    /**
     * equals is called on this entry's strings, so they must be non-null. The method returns false
     * at the first string that differs.
     */
    public boolean IsSameWith(ItemTopic sItem) {
        if (!m_sChannelNumber.equals(sItem.m_sChannelNumber))
            return false;

        if (!m_sID.equals(sItem.m_sID))
            return false;

        if (!m_sEpgID.equals(sItem.m_sEpgID))
            return false;

        if (!m_sTitle.equals(sItem.m_sTitle))
            return false;

        if (!m_sLang.equals(sItem.m_sLang))
            return false;

        if (!m_sStart.equals(sItem.m_sStart))
            return false;

        if (!m_sEnd.equals(sItem.m_sEnd))
            return false;

        if (!m_sDescription.equals(sItem.m_sDescription))
            return false;

        if (!m_sChannelID.equals(sItem.m_sChannelID))
            return false;

        if (!m_sUrl.equals(sItem.m_sUrl))
            return false;

        if (m_dateTopicStart != null && sItem.m_dateTopicStart != null) {
            if (!m_dateTopicStart.equals(sItem.m_dateTopicStart))
                return false;
        } else if (m_dateTopicStart != null || sItem.m_dateTopicStart != null) {
            return true;
        }

        // When both end dates are set, the result is simply whether they are equal; when both are
        // null the entries count as the same.
        if (m_dateTopicEnd != null && sItem.m_dateTopicEnd != null) {
            return m_dateTopicEnd.equals(sItem.m_dateTopicEnd);
        } else if (m_dateTopicEnd == null && sItem.m_dateTopicEnd == null) {
            return true;
        }

        return true;
    }

    /**
     * The bounds are inclusive and compared in milliseconds, so with a start of 10:00, an end of
     * 11:00 and the time exactly 11:00, the result is true. An entry missing either date always
     * counts as current.
     */
    public boolean isCurrent() {
        long now = System.currentTimeMillis();
        return  m_dateTopicStart == null || m_dateTopicEnd == null
                || (now >= m_dateTopicStart.getTime() && now <= m_dateTopicEnd.getTime());
    }
}
