/*
 * One edition's download record, carried as Gson JSON that is URL-encoded and restored by
 * createFromEncodedString, or built from a LegacyDownload. Package code updates its state,
 * progress and download reference through package-private setters. It runs periodic work on a
 * per-download ScheduledExecutorService that setScheduler must attach before schedule,
 * scheduleAtFixedRate or shutDownScheduler. The scheduler and the cancelled flag are transient, so
 * they never reach the JSON and come back null and false after decoding.
 */
package com.zalvitro.androidreader.downloads;

import com.google.gson.Gson;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.downloads.legacy.LegacyDownload;
import com.zalvitro.androidreader.helpers.UrlDecoder;
import com.zalvitro.androidreader.helpers.UriEncoder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Download {
    private String url;
    /**
     * Gson can use the private no-argument constructor, so the QUEUED and ACQUIRABLE defaults
     * apply whenever the JSON lacks these keys.
     */
    private DownloadState state = DownloadState.QUEUED;
    private AccessibilityType accessibility = AccessibilityType.ACQUIRABLE;
    private String progress;
    private String wrapperZipUrl;
    private String name;
    /**
     * Holds the access key returned by getAccessKey, not the edition id.
     */
    private String key;
    private long downloadReference;
    private long editionId;
    private boolean hasArticles;
    private transient ScheduledExecutorService scheduler;
    /**
     * Volatile, so a setCancelled call on one thread is seen by isCancelled on any other thread.
     */
    private transient volatile boolean cancelled;
    /**
     * Stays 0 until setDownloadDate is called, legacy conversions included.
     */
    private long downloadDate = 0;
    private String contentDecryptionKey;
    private String thumbUrl;
    private String sampleUrl;
    private List<String> categories;

    private String deviceViewPhone;
    private String deviceViewTablet;
    private String deviceViewDesktop;
    private String highResThumbUrl;
    private long versionReleaseDate = 0;

    private boolean hasPendingInvalidation;
    private Boolean restricted = null;

    private static final Gson gson = new Gson();

    private Download() {
    }

    public static Download createFromEncodedString(String encodedString) {
        return createFromDecodedString(UrlDecoder.decode(encodedString));
    }

    /**
     * Maps legacy names onto current fields: key becomes editionId, uri the wrapper zip URL,
     * liveUrl the live url, accessKey the access key. Fields the legacy object lacks, such as
     * dates, decryption key and categories, keep their defaults of 0 or null.
     */
    public static Download createFromLegacyDownload(LegacyDownload ld) {
        Download download = new Download();

        download.editionId = ld.getKey();
        download.name = ld.getName();
        download.wrapperZipUrl = ld.getUri();
        download.url = ld.getLiveUrl();
        download.key = ld.getAccessKey();
        download.hasArticles = ld.getHasArticles();
        download.state = ld.getState();
        download.accessibility = ld.getAccessibility();
        download.progress = ld.getProgress();
        return download;
    }

    private static Download createFromDecodedString(String decodedString) {
        return gson.fromJson(decodedString, Download.class);
    }

    /**
     * Inverse of createFromEncodedString: JSON first, then URI-encoding, so a reader must
     * URL-decode before parsing.
     */
    String toEncodedString() {
        String decoded = gson.toJson(this);
        return UriEncoder.encode(decoded);
    }

    void setState(DownloadState state) {
        this.state = state;
    }

    void setAccessibility(AccessibilityType accessibility) {
        this.accessibility = accessibility;
    }

    void setProgress(String progress) {
        this.progress = progress;
    }

    String getProgress() {
        return progress;
    }

    String getName() {
        return name;
    }

    public long getEditionId() {
        return editionId;
    }

    public boolean getHasArticles() {
        return hasArticles;
    }

    public String getAccessKey() {
        return key;
    }

    String getWrapperZipUrl() {
        return wrapperZipUrl;
    }

    String getLiveUrl() {
        return url;
    }

    long getDownloadReference() {
        return downloadReference;
    }

    /**
     * Stores whatever id the caller passes; it is serialized with the rest of the record.
     */
    void setDownloadReference(long downloadId) {
        downloadReference = downloadId;
    }

    void setScheduler(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * False when no scheduler was attached, as after decoding, or when it is already shut down, so
     * callers can guard shutDownScheduler with it.
     */
    boolean shouldShutDownScheduler() {
        return scheduler != null && !scheduler.isShutdown();
    }

    /**
     * Dereferences scheduler directly, so call only after setScheduler and a true
     * shouldShutDownScheduler.
     */
    void shutDownScheduler() {
        scheduler.shutdown();
    }

    /**
     * Needs a scheduler from setScheduler; a decoded Download has none until one is set.
     */
    void schedule(Runnable command, int delay, TimeUnit timeUnit) {
        scheduler.schedule(command, delay, timeUnit);
    }

    void scheduleAtFixedRate(Runnable command, int initialDelay, int period, TimeUnit timeUnit) {
        scheduler.scheduleAtFixedRate(command, initialDelay, period, timeUnit);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

    public long getDownloadDate() {
        return downloadDate;
    }

    public DownloadState getState() {
        return state;
    }

    public void setContentDecryptionKey(String contentDecryptionKey) {
        this.contentDecryptionKey = contentDecryptionKey;
    }

    public String getContentDecryptionKey() {
        return contentDecryptionKey;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public long getVersionReleaseDate() {
        return versionReleaseDate;
    }

    public void setVersionReleaseDate(long versionReleaseDate) {
        this.versionReleaseDate = versionReleaseDate;
    }

    /**
     * Returns a short String identifier of the download-state only using lower
     * case letters.
     */
    public String getStateString() {
        // Example: a DOWNLOADED state gives "downloaded", whatever the device's locale.
        return getState().name().toLowerCase(Locale.ROOT);
    }

    public String getDeviceViewDesktop() {
        return deviceViewDesktop;
    }

    public String getDeviceViewTablet() {
        return deviceViewTablet;
    }

    public String getDeviceViewPhone() {
        return deviceViewPhone;
    }

}
