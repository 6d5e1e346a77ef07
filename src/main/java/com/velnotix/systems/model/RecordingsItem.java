/*
 * Plain holder for one recording's name, video URL, thumbnail URL and key.
 */
package com.velnotix.systems.model;

public class RecordingsItem {
    public String recordingVideoName;
    public String recordingVideoUrl;
    public String recordingThumbUrl;
    public String recordingKey;
}
