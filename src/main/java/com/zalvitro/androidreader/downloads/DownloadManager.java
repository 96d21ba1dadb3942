/*
 * Keeps the stored list of downloaded editions and drives each download from request to finished
 * folder. attachActivity must run first, since every other method uses the activity and storage it
 * sets. startDownload and updateDownload lead to fetch, which enqueues the zip with Android's
 * download service and, unless paused, polls it each second through check; a successful check runs
 * unzip, and every ending goes through finish. Two maps are shared: downloads, guarded by this,
 * and running, a concurrent map read by the scheduler threads. pause and resume stop and restart
 * polling without dropping running entries.
 */
package com.zalvitro.androidreader.downloads;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import air.com.yudu.ReaderAIR2966641.R;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.downloads.legacy.LegacyDownload;
import com.zalvitro.androidreader.helpers.AppLog;
import com.zalvitro.androidreader.helpers.StorageHelper;
import com.zalvitro.androidreader.helpers.Unzipper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.exception.ZipException;

/**
 * Enum singleton holding the downloaded editions. Each edition's zip is fetched by Android's
 * download service, polled on the download's own scheduler, unzipped into the edition's folder and
 * kept in a stored list; every change is told to the page through DownloadObserver.
 */
public enum DownloadManager {
    INSTANCE;

    /**
     * Name of the stored list, read and written through StorageHelper's JSON file methods.
     */
    private static final String listFile = "downloads.json";
    private static final Gson gson = new Gson();

    /**
     * Set by attachActivity; used for the download service, UI-thread saves and opening editions.
     */
    private BaseActivity activity;
    private StorageHelper storage;
    /** The stored list, by edition id. */
    private Map<Long, Download> downloads = new LinkedHashMap<>();
    /** Downloads in flight, updates of downloaded editions included. */
    private final Map<Long, Download> running = new ConcurrentHashMap<>();
    /**
     * Read by fetch to decide whether to start polling at once; while true, resume starts the
     * polling later.
     */
    private boolean paused = false;

    /**
     * The first activity of the process also reads back the stored list.
     */
    public synchronized void attachActivity(BaseActivity activity) {
        this.activity = activity;
        // A reference comparison, so a later activity sharing the same content cache keeps the
        // loaded list and the running downloads; the first call always loads, since storage starts
        // null.
        if (storage != Reader.getContentCache()) {
            // Shuts down the schedulers of the earlier storage's downloads before running is
            // cleared, otherwise they would keep polling with no entry left to cancel them by.
            pause();
            storage = Reader.getContentCache();
            running.clear();
            downloads = loadDownloads();
        }
    }

    private Map<Long, Download> loadDownloads() {
        Map<Long, Download> loaded = new LinkedHashMap<>();
        try {
            // The list is a JSON array: a string element is decoded as a current Download, an
            // object element is read through the older LegacyDownload format.
            for (JsonElement element : JsonParser.parseString(storage.readJsonFile(listFile)).getAsJsonArray()) {
                Download download = element.isJsonPrimitive()
                        ? Download.createFromEncodedString(element.getAsString())
                        : Download.createFromLegacyDownload(gson.fromJson(element, LegacyDownload.class));
                // A later element with the same edition id replaces the earlier one.
                loaded.put(download.getEditionId(), download);
                if (download.getState() != DownloadState.DOWNLOADED) {
                    // Stopped with the process: polled again on resume.
                    download.setState(DownloadState.DOWNLOADING);
                    running.put(download.getEditionId(), download);
                }
            }
        } catch (FileNotFoundException e) {
            // No download yet.
        } catch (IOException | RuntimeException e) {
            AppLog.error("DownloadManager", "Could not read the downloads: " + e);
        }
        return loaded;
    }

    /**
     * Written on the UI thread, where the app's other files are written too: StorageHelper saves
     * every file through the same temporary file.
     */
    private void saveDownloads() {
        final JsonArray list = new JsonArray();
        // The encoded snapshot is taken under the lock, so the UI thread writes a consistent list
        // without holding it.
        synchronized (this) {
            for (Download download : downloads.values()) {
                list.add(download.toEncodedString());
            }
        }
        // Captured so that the write goes to the storage current at this call, even if
        // attachActivity replaces it before the Runnable runs.
        final StorageHelper target = storage;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    target.saveJson(list.toString(), listFile);
                } catch (IOException e) {
                    activity.showErrorDialogResources(R.string.error_cannot_save_data, R.string.error_fix_contact_support);
                }
            }
        });
    }

    private android.app.DownloadManager systemDownloads() {
        return (android.app.DownloadManager) activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void startDownload(Download download) {
        synchronized (this) {
            // Replaces any earlier entry with the same id; if fetch fails, finish removes this
            // same instance again.
            downloads.put(download.getEditionId(), download);
        }
        fetch(download);
    }

    /** Asks Android's download service for the zip, then polls it unless the app is stopped. */
    private void fetch(Download download) {
        try {
            File zip = storage.getZipFile(download.getEditionId());
            // Removes a zip left by an earlier attempt at the destination before the new request
            // is enqueued.
            zip.delete();
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(download.getWrapperZipUrl()))
                    .setDestinationUri(Uri.fromFile(zip));
            // The returned id is what check later queries and what cancelling removes.
            download.setDownloadReference(systemDownloads().enqueue(request));
        } catch (IOException | RuntimeException e) {
            AppLog.error("DownloadManager", "Could not start the download of edition " + download.getEditionId() + ": " + e);
            finish(download, DownloadState.FAILED);
            return;
        }
        download.setCancelled(false);
        download.setState(DownloadState.DOWNLOADING);
        download.setProgress("0");
        // For an update this is the new copy, while the list still holds the earlier one until
        // finish.
        running.put(download.getEditionId(), download);
        saveDownloads();
        DownloadObserver.INSTANCE.onDownloadChanged(download);
        if (!paused) {
            poll(download);
        }
    }

    private void poll(final Download download) {
        // A new single-thread scheduler for each poll call, since pause shuts the previous one
        // down.
        download.setScheduler(Executors.newSingleThreadScheduledExecutor());
        // First check at once, then one each second.
        download.scheduleAtFixedRate(new Runnable() {
            public void run() {
                check(download);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /** One poll, on the download's own scheduler. */
    private void check(Download download) {
        // Ticks that come after finish has set another state do nothing.
        if (download.getState() != DownloadState.DOWNLOADING) {
            return;
        }
        if (download.isCancelled()) {
            systemDownloads().remove(download.getDownloadReference());
            finish(download, DownloadState.CANCELLED);
            return;
        }
        int status;
        long totalBytes;
        long bytesSoFar;
        Cursor cursor = systemDownloads().query(new android.app.DownloadManager.Query().setFilterById(download.getDownloadReference()));
        try {
            // No row means the service no longer knows the download, so it counts as failed.
            if (!cursor.moveToFirst()) {
                finish(download, DownloadState.FAILED);
                return;
            }
            status = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
            totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        } finally {
            cursor.close();
        }
        if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
            unzip(download);
        } else if (status == android.app.DownloadManager.STATUS_FAILED) {
            finish(download, DownloadState.FAILED);
        } else if (totalBytes > 0 && !hasRoomFor(totalBytes - bytesSoFar)) {
            AppLog.error("DownloadManager", "Not enough free space for edition " + download.getEditionId());
            systemDownloads().remove(download.getDownloadReference());
            finish(download, DownloadState.FAILED);
        } else {
            // Multiplies before dividing so whole percents come out: 50 of 200 bytes gives
            // 50*100/200 = "25"; an unknown total gives "0".
            download.setProgress(String.valueOf(totalBytes > 0 ? bytesSoFar * 100 / totalBytes : 0));
            DownloadObserver.INSTANCE.onDownloadChanged(download);
        }
    }

    private boolean hasRoomFor(long bytes) {
        try {
            return storage.getAvailableExternalBytes() >= bytes;
        } catch (IOException e) {
            // A storage error counts as no room, so the download fails rather than continuing.
            return false;
        }
    }

    private File unzipDir(long editionId) throws IOException {
        // A sibling of the edition folder, e.g. ".../123" becomes ".../123.unzipping".
        return new File(storage.getEditionDir(editionId).getPath() + ".unzipping");
    }

    /**
     * Unzips beside the edition's folder, then puts the result in its place, so that an edition
     * being updated stays readable until the new one is complete.
     */
    private void unzip(Download download) {
        // Runs on the download's scheduler thread inside check, so no other check runs until the
        // unzip ends.
        download.setState(DownloadState.UNZIPPING);
        download.setProgress("0");
        DownloadObserver.INSTANCE.onDownloadChanged(download);
        try {
            File zip = storage.getZipFile(download.getEditionId());
            File editionDir = storage.getEditionDir(download.getEditionId());
            File unzipDir = unzipDir(download.getEditionId());
            // Clears what an interrupted earlier unzip left behind.
            storage.deleteRecursively(unzipDir);
            // The listener reports each percent to the page and lets a cancel set by
            // cancelDownload stop the unzip, which then returns false.
            boolean complete = Reader.getUnzipper().unzip(zip, unzipDir, new Unzipper.ProgressListener() {
                @Override
                public void onProgress(int percentDone) {
                    download.setProgress(String.valueOf(percentDone));
                    DownloadObserver.INSTANCE.onDownloadChanged(download);
                }

                @Override
                public boolean isCancelled() {
                    return download.isCancelled();
                }
            });
            // Cancelling after a complete unzip still counts as cancelled; finish then deletes the
            // zip and the unzip folder, and the edition folder stays as it was.
            if (!complete || download.isCancelled()) {
                finish(download, DownloadState.CANCELLED);
                return;
            }
            // The earlier folder is deleted only once the new content is complete.
            storage.deleteRecursively(editionDir);
            if (!unzipDir.renameTo(editionDir)) {
                throw new IOException("Could not move the edition to " + editionDir);
            }
            // The zip is deleted only after a successful move.
            zip.delete();
            download.setProgress("100");
            download.setDownloadDate(System.currentTimeMillis());
            finish(download, DownloadState.DOWNLOADED);
        } catch (IOException | ZipException e) {
            AppLog.error("DownloadManager", "Could not unzip edition " + download.getEditionId() + ": " + e);
            finish(download, DownloadState.FAILED);
        }
    }

    /**
     * Ends a download: a downloaded one goes in the list; otherwise its files are removed and a
     * new download leaves the list, while an updated edition keeps its earlier copy.
     */
    private void finish(Download download, DownloadState state) {
        long editionId = download.getEditionId();
        if (download.shouldShutDownScheduler()) {
            download.shutDownScheduler();
        }
        // Removes the entry only while it maps to this instance, so a newer download of the same
        // edition keeps its place.
        running.remove(editionId, download);
        download.setState(state);
        synchronized (this) {
            if (state == DownloadState.DOWNLOADED) {
                // For an update this new copy replaces the earlier one in the list.
                downloads.put(editionId, download);
            } else {
                try {
                    storage.getZipFile(editionId).delete();
                    storage.deleteRecursively(unzipDir(editionId));
                } catch (IOException e) {
                    AppLog.warn("DownloadManager", "Could not remove the files of edition " + editionId);
                }
                // Also conditional on the instance: a new download's own entry is removed, while
                // an updated edition's list entry is the earlier copy and stays.
                downloads.remove(editionId, download);
            }
        }
        saveDownloads();
        DownloadObserver.INSTANCE.onDownloadChanged(download);
    }

    public void cancelDownload(long editionId) {
        // Only in-flight downloads can be cancelled; other ids are ignored.
        Download download = running.get(editionId);
        if (download == null) {
            return;
        }
        download.setCancelled(true);
        // With a live poller, the next check sees the flag and cancels on its thread; otherwise
        // the cancel is done here on the caller's thread.
        if (!download.shouldShutDownScheduler()) {
            // Not polled while the app is stopped: cancelled at once.
            systemDownloads().remove(download.getDownloadReference());
            finish(download, DownloadState.CANCELLED);
        }
    }

    /** Removes the edition's folder, zip and entry. */
    public void deleteDownload(long editionId) {
        // Cancelled first so a running download stops, then the entry is removed whatever state it
        // had.
        cancelDownload(editionId);
        synchronized (this) {
            downloads.remove(editionId);
        }
        try {
            storage.deleteRecursively(storage.getEditionDir(editionId));
            storage.getZipFile(editionId).delete();
        } catch (IOException e) {
            AppLog.warn("DownloadManager", "Could not remove the files of edition " + editionId);
        }
        saveDownloads();
    }

    /** Fetches a downloaded edition again; the new copy replaces it once done. */
    public void updateDownload(long editionId) {
        Download current = getDownload(editionId);
        // Only an edition in the list with no download already in flight.
        if (current != null && !running.containsKey(editionId)) {
            // The encode-decode round trip gives a separate instance, which finish's
            // instance-based removals use to tell the new copy from the one in the list.
            fetch(Download.createFromEncodedString(current.toEncodedString()));
        }
    }

    /** Tells the page of every download, in flight ones as they stand now. */
    public void refresh() {
        List<Download> list = new ArrayList<>();
        synchronized (this) {
            for (Download download : downloads.values()) {
                // For an update the in-flight copy is shown, so the page sees its progress and not
                // the stored state.
                list.add(running.getOrDefault(download.getEditionId(), download));
            }
        }
        for (Download download : list) {
            DownloadObserver.INSTANCE.onDownloadChanged(download);
        }
    }

    /** Stops polling while the activity is stopped. */
    public void pause() {
        paused = true;
        // The downloads stay in running, so resume can poll them again.
        for (Download download : running.values()) {
            if (download.shouldShutDownScheduler()) {
                download.shutDownScheduler();
            }
        }
    }

    public void resume() {
        paused = false;
        for (Download download : running.values()) {
            // Uses the same test as pause and cancelDownload, so only downloads whose scheduler
            // pause shut down get a new one.
            if (!download.shouldShutDownScheduler()) {
                poll(download);
            }
        }
    }

    public synchronized boolean isDownloaded(long editionId) {
        Download download = downloads.get(editionId);
        // A new download is already in the list with state DOWNLOADING, so this stays false until
        // finish sets DOWNLOADED.
        return download != null && download.getState() == DownloadState.DOWNLOADED;
    }

    public synchronized boolean hasDownload(long editionId) {
        return downloads.containsKey(editionId);
    }

    public synchronized Download getDownload(long editionId) {
        return downloads.get(editionId);
    }

    public synchronized String getEditionTitle(long editionId) {
        Download download = downloads.get(editionId);
        // "" when the edition is not in the list.
        return download == null ? "" : download.getName();
    }

    public String getTitle(long editionId) {
        return getEditionTitle(editionId);
    }

    public synchronized String getLiveUrl(long editionId) {
        Download download = downloads.get(editionId);
        return download == null ? "" : download.getLiveUrl();
    }

    /** Each download's accessibility for the user with that email ("" when nobody is signed in). */
    public void updateAccesses(String email) {
        synchronized (this) {
            for (Download download : downloads.values()) {
                // Only the accessibility is copied from AccessManager's answer; the list is then
                // saved with the new values.
                download.setAccessibility(AccessManager.INSTANCE.getAccess(email, download.getEditionId()).getAccessibility());
            }
        }
        saveDownloads();
    }

    /**
     * Opens a downloaded edition's index page in the main page; false when it is not downloaded.
     */
    public boolean openFixedLayoutView(long editionId, boolean needsKey, boolean hideArrows, String query) {
        // A download that is still in flight or that failed opens nothing.
        if (!isDownloaded(editionId)) {
            return false;
        }
        try {
            activity.showEdition(storage.buildIndexUrl(getDownload(editionId), needsKey, hideArrows, query));
            return true;
        } catch (IOException e) {
            // A storage error building the URL also gives false.
            return false;
        }
    }

    /**
     * Opens a downloaded edition's articles in the article view; false when it is not downloaded.
     */
    public boolean openArticleView(long editionId, boolean needsKey, String query) {
        if (!isDownloaded(editionId)) {
            return false;
        }
        try {
            activity.openInArticleFragment(storage.buildEditionUrl(getDownload(editionId), needsKey, query));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
