package com.zalvitro.androidreader.downloads.enums;

/**
 * The states a download passes through; the page reads them lower-cased (Download.getStateString).
 */
public enum DownloadState {
    QUEUED,
    /**
     * Loaded downloads that had not finished are set back to this, so that resume polls them.
     */
    DOWNLOADING,
    UNZIPPING,
    DOWNLOADED,
    FAILED,
    CANCELLED
}
