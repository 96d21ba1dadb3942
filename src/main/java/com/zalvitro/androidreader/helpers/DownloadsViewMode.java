package com.zalvitro.androidreader.helpers;

import com.zalvitro.androidreader.fragments.MainFragment;

/**
 * Which list view the main page shows, read from the main page's URL the way
 * BaseActivity.loadMainPage reads it: the editions view, the downloads view, or the combined
 * downloads view.
 */
public enum DownloadsViewMode {
    /**
     * One shared instance; register replaces whatever MainFragment it held before.
     */
    INSTANCE;

    private MainFragment mainFragment;

    public void register(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    private String mainUrl() {
        String url = mainFragment == null ? null : mainFragment.getUrl();
        // With no fragment or no URL yet, this gives "", so every view check is false.
        return url == null ? "" : url;
    }

    private boolean isEditionList() {
        return mainUrl().contains("editionList");
    }

    public boolean isEditionsView() {
        return isEditionList() && !mainUrl().contains("downloadsOnly");
    }

    public boolean isCombinedDownloadsView() {
        // Without enableCombinedDownloadsView, or while isPreview is set, a downloadsOnly URL
        // counts as the plain downloads view. At most one of the three views is ever true.
        return isEditionList() && mainUrl().contains("downloadsOnly")
                && FeatureFlags.isEnabled("enableCombinedDownloadsView") && !FeatureFlags.isEnabled("isPreview");
    }

    public boolean isDownloadsView() {
        return isEditionList() && mainUrl().contains("downloadsOnly") && !isCombinedDownloadsView();
    }

    /** The editions view always shows the categories. */
    public boolean showsCategories() {
        return isEditionsView();
    }

    /** The downloads view shows them when enableCategoriesInDownloadsView is set. */
    public boolean showsCategoriesWhenEnabled() {
        // The enableCategoriesInDownloadsView flag itself is not read here; the caller checks it.
        return isDownloadsView();
    }
}
