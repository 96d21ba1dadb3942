/*
 * Holds one object element of the stored downloads list as Gson reads it;
 * DownloadManager.loadDownloads reads only non-string elements through it. Gson fills the fields
 * by their names, and a field missing from the JSON keeps its default (0, false or null).
 */
package com.zalvitro.androidreader.downloads.legacy;

import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.downloads.enums.DownloadState;

/**
 * The older stored format of a download (Gson fields), which Download.createFromLegacyDownload
 * turns into a Download.
 */
public class LegacyDownload {
    private long key;
    private String name;
    private String uri;
    private String liveUrl;
    private String accessKey;
    private boolean hasArticles;
    /**
     * Read by constant name, since DownloadState has no serialized names; Gson gives null for an
     * unknown name.
     */
    private DownloadState state;
    /**
     * Read by the lower-case serialized names of AccessibilityType.
     */
    private AccessibilityType accessibility;
    private String progress;

    public long getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public boolean getHasArticles() {
        return hasArticles;
    }

    public DownloadState getState() {
        return state;
    }

    public AccessibilityType getAccessibility() {
        return accessibility;
    }

    public String getProgress() {
        return progress;
    }
}
