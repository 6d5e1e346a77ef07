/*
 * A channel record made of string fields plus its list of programme entries. The copy constructor
 * deep-copies the entries. IsSameWith compares every field and then the entries.
 * getCurrentTopicIndex picks the entry that is airing at the current time.
 */
package com.velnotix.systems.model;

import com.velnotix.systems.utils.Utils;

import java.util.Date;

public class ChannelItem {
    public String m_sTvNum;
    public String m_sTvName;
    public String m_sStreamType;
    public String m_sStreamID;
    public String m_sStreamIcon;
    public String m_sEPGChannelID;
    public String m_sAdded;
    public String m_sCategory_ID;
    public String m_sCustomSID;
    public String m_sTVArchive;
    public String m_sDirectSource;
    public String m_sTVArchiveDuration;

    /**
     * Programme entries for this channel, which getCurrentTopicIndex searches in list order.
     */
    public ArrayItemTopic m_arrItemTopic;

    public ChannelItem() {
        m_arrItemTopic = new ArrayItemTopic();
    }

    /**
     * Strings are shared with the source because they are immutable. Each ItemTopic is rebuilt
     * through its copy constructor, so edits to this copy's entries or their dates leave the
     * source untouched. sItem.m_arrItemTopic must be non-null.
     */
    public ChannelItem(ChannelItem sItem) {
        m_sTvNum = sItem.m_sTvNum;
        m_sTvName = sItem.m_sTvName;
        m_sStreamType = sItem.m_sStreamType;
        m_sStreamID = sItem.m_sStreamID;
        m_sStreamIcon = sItem.m_sStreamIcon;
        m_sEPGChannelID = sItem.m_sEPGChannelID;
        m_sAdded = sItem.m_sAdded;
        m_sCategory_ID = sItem.m_sCategory_ID;
        m_sCustomSID = sItem.m_sCustomSID;
        m_sTVArchive = sItem.m_sTVArchive;
        m_sDirectSource = sItem.m_sDirectSource;
        m_sTVArchiveDuration = sItem.m_sTVArchiveDuration;

        m_arrItemTopic = new ArrayItemTopic();
        for (ItemTopic topic : sItem.m_arrItemTopic) {
            m_arrItemTopic.add(new ItemTopic(topic));
        }
    }

    /**
     * Fields are checked in order and the method returns false at the first mismatch. Every string
     * field of this item must be non-null because equals is called on it. The entries are then
     * compared position by position through ArrayItemTopic.IsSameWith.
     */
    public boolean IsSameWith(ChannelItem sItem) {
        if (!m_sTvNum.equals(sItem.m_sTvNum))
            return false;

        if (!m_sTvName.equals(sItem.m_sTvName))
            return false;

        if (!m_sStreamType.equals(sItem.m_sStreamType))
            return false;

        if (!m_sStreamID.equals(sItem.m_sStreamID))
            return false;

        if (!m_sStreamIcon.equals(sItem.m_sStreamIcon))
            return false;

        if (!m_sEPGChannelID.equals(sItem.m_sEPGChannelID))
            return false;

        if (!m_sAdded.equals(sItem.m_sAdded))
            return false;

        if (!m_sCategory_ID.equals(sItem.m_sCategory_ID))
            return false;

        if (!m_sCustomSID.equals(sItem.m_sCustomSID))
            return false;

        if (!m_sTVArchive.equals(sItem.m_sTVArchive))
            return false;

        if (!m_sDirectSource.equals(sItem.m_sDirectSource))
            return false;

        if (!m_sTVArchiveDuration.equals(sItem.m_sTVArchiveDuration))
            return false;

        if (!m_arrItemTopic.IsSameWith(sItem.m_arrItemTopic))
            return false;

        return true;
    }

    /**
     * Returns the index of the first entry whose start is strictly before the time from
     * Utils.CurrentTime and whose end is strictly after it; entries with a null date are passed
     * over. If nothing matches, nCurrent ends equal to the size and falls back to 0, so three
     * entries with no match give 0. Only an empty list gives -1.
     */
    public int getCurrentTopicIndex() {
        if (m_arrItemTopic.size() == 0) return -1;
        Date sDate = Utils.CurrentTime();
        int nCurrent = 0;
        for (ItemTopic itemTopic : m_arrItemTopic) {
            if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null
                    && itemTopic.m_dateTopicStart.before(sDate) && itemTopic.m_dateTopicEnd.after(sDate)) {
                break;
            }
            nCurrent += 1;
        }
        if (nCurrent == m_arrItemTopic.size()) nCurrent = 0;
        return nCurrent;
    }
}
