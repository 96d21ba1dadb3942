package com.zalvitro.androidreader.settings;

import com.zalvitro.androidreader.helpers.LibraryStore;

/**
 * The remembered answer of the open-edition dialog: ask each time (nothing remembered), always
 * download, or always open live. Kept in LibraryStore's flags.
 */
public class AccessPolicy {
    /**
     * These names are the stored keys; renaming one forgets that answer.
     */
    private static final String downloadAlwaysKey = "openEditionDownloadAlways";
    private static final String openLiveAlwaysKey = "openEditionOpenLiveAlways";
    private final LibraryStore store;

    public AccessPolicy(LibraryStore store) {
        this.store = store;
    }

    public boolean isDownloadAlways() {
        return store.getFlag(downloadAlwaysKey, false);
    }

    public boolean isOpenLiveAlways() {
        return store.getFlag(openLiveAlwaysKey, false);
    }

    public void saveDownloadChoice() {
        save(true, false);
    }

    public void saveOpenLiveChoice() {
        save(false, true);
    }

    /** Forgets the answer, so the dialog asks again. */
    public void saveAskChoice() {
        save(false, false);
    }

    /**
     * Both flags are written on every save, so at most one is true afterwards.
     */
    private void save(boolean downloadAlways, boolean openLiveAlways) {
        store.setFlag(downloadAlwaysKey, downloadAlways);
        store.setFlag(openLiveAlwaysKey, openLiveAlways);
    }
}
