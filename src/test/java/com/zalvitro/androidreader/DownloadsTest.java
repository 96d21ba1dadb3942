/*
 * Drives the reader's download pipeline end to end under Robolectric. Each test sends yudu:
 * commands to the side web view and plays Android's download service by writing a zip to a shadow
 * request's destination and marking it successful. It then checks the state scripts sent back to
 * the page, the files under the content cache, and what survives a restart.
 * DownloadManager.INSTANCE and AccessManager.INSTANCE outlive each activity, so restart() clears
 * their loaded state before start() to force a reload from the stored files, and the @After hook
 * pauses the download manager. Shadow request ids count up from 0 in the order request() is
 * called, which is how serve() and systemRequest() pick the right one.
 */
package com.zalvitro.androidreader;

import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.yudu.ReaderAIR2966641.R;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.DownloadManager;
import com.zalvitro.androidreader.helpers.StorageHelper;
import com.zalvitro.androidreader.helpers.Unzipper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowStatFs;

public class DownloadsTest extends AppTestBase {
    private static final String EMAIL = "reader@example.com";
    /**
     * Two categories with only the second marked selected, which is why the restored spinner later
     * shows "Sport".
     */
    private static final String CATEGORIES = "[{\"id\":\"1\",\"title\":\"News\",\"selected\":false,\"value\":1},"
            + "{\"id\":\"2\",\"title\":\"Sport\",\"selected\":true,\"value\":2}]";

    /** A device's external storage, with room. */
    @Before
    public void roomOnStorage() {
        // Registers 1<<20 total, free and available blocks for the external files folder so
        // free-space checks pass until a test lowers them.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void stopPolling() {
        // The download manager is a singleton that keeps polling the shadow service, so it is
        // paused to keep one test's polling out of the next.
        DownloadManager.INSTANCE.pause();
    }

    @Test
    public void downloadUnzipsIntoTheEditionFolderKeepsEditionsApartAndNeedsRoom() throws Exception {
        start();
        request(5);
        request(6);
        // request(5) becomes shadow request 0 and request(6) request 1, and each points at that
        // edition's own zip file in storage.
        assertEquals(Uri.parse("https://cdn.example.com/5.zip"), systemRequest(0).getUri());
        assertEquals(Uri.fromFile(storage().getZipFile(5)), systemRequest(0).getDestination());
        assertEquals(Uri.fromFile(storage().getZipFile(6)), systemRequest(1).getDestination());
        // Edition 6 is served first, showing that each edition completes on its own whatever the
        // order it was requested in.
        serve(1, zip("six", 0));
        awaitState(6, "downloaded");
        serve(0, zip("five", 0));
        awaitState(5, "downloaded");
        assertEquals(asList("downloading", "unzipping", "downloaded"), states(5));
        assertEquals("five", read(5, "html/index.html"));
        assertEquals("five", read(5, "html/htmlArticles/index.html"));
        assertEquals("six", read(6, "html/index.html"));
        // Once unpacked, neither zip is kept.
        assertFalse(storage().getZipFile(5).exists());
        assertFalse(storage().getZipFile(6).exists());

        // Available space drops to 10 blocks before edition 7 starts.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100, 10, 10);
        request(7);
        systemRequest(2).setTotalSize(1 << 20);
        // With 1048576 total bytes and 4096 still to come, progress is 1044480/1048576, about
        // 99.6%; the expected "99" means the percentage is truncated, not rounded.
        systemRequest(2).setBytesSoFar((1 << 20) - 4096);
        systemRequest(2).setStatus(STATUS_RUNNING);
        waitFor(() -> scripts(sideView()).contains("AppApi.editions.updateDownloadState(7,\"downloading\",\"99\")"));
        // Removing all free space mid-download fails the edition, removes its system request and
        // leaves it without a live URL.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100, 0, 0);
        awaitState(7, "failed");
        assertNull(service().getRequest(2));
        assertEquals("", liveUrl(7));
    }

    @Test
    public void cancelDeleteUpdateRefreshLiveUrlThumbnailAndTheListAcrossRestarts() throws Exception {
        start();
        request(5);
        request(7);
        // Edition 7 is shadow request 1, so cancelling it removes that request.
        side("yudu:downloadCancel:7");
        awaitState(7, "cancelled");
        assertNull(service().getRequest(1));
        stop();
        // Edition 5's pending request 0 survives the restart and still completes when served
        // afterwards.
        restart();
        serve(0, zip("five", 0));
        awaitState(5, "downloaded");
        assertEquals("https://live.example.com/5", liveUrl(5));
        assertEquals("", liveUrl(7));
        // The thumbnail bytes travel Base64-encoded, then URL-encoded, and are written as 5.jpg in
        // the thumbnails folder.
        side("yudu:saveThumbnail:5:" + enc(Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT)));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(storage().getThumbnailsDir(), "5.jpg").toPath()));

        // An update issues request 2 to the same zip file, while the earlier unpacked copy stays
        // readable until the new zip is served and unpacked.
        side("yudu:updateDownloadedEdition:5");
        assertEquals(Uri.fromFile(storage().getZipFile(5)), systemRequest(2).getDestination());
        assertEquals("five", read(5, "html/index.html"));
        serve(2, zip("five again", 0));
        awaitState(5, "downloaded");
        assertEquals("five again", read(5, "html/index.html"));

        stop();
        restart();
        assertEquals(asList("downloaded"), states(5));
        scripts(sideView()).clear();
        // Clearing the recorded scripts first means only the refresh's replies are checked.
        side("yudu:downloadRefresh");
        assertEquals(asList("downloaded"), states(5));
        side("yudu:downloadDelete:5");
        assertFalse(storage().getEditionDir(5).exists());
        assertEquals("", liveUrl(5));

        stop();
        // A downloads.json written while the app is stopped is read at the next start, so a
        // DOWNLOADED entry's live URL is available without any download.
        storage().saveJson("[{\"key\":9,\"uri\":\"https://cdn.example.com/9.zip\",\"liveUrl\":\"https://live.example.com/9\",\"state\":\"DOWNLOADED\"}]", "downloads.json");
        restart();
        assertEquals("https://live.example.com/9", liveUrl(9));
    }

    @Test
    public void openDownloadedEditionLoadsLocalPagesOnlyWithAccess() throws Exception {
        start();
        download(5, 0, "five");
        // Gives EMAIL access to edition 5 with needsKey true; the key K5 used below comes from the
        // download request.
        side(persist(EMAIL, false, "{" + access(5, true) + "}"));
        String folder = storage().getEditionDir(5).toURI().toString();

        // The fixed-layout open loads the local html/index.html in the main view with the key K5
        // from the request and the URL-encoded page=3 appended last.
        side("yudu:openDownloadedEdition:5:true:" + EMAIL + ":fixed_layout_view:" + enc("page=3"));
        String index = shadowOf(mainView()).getLastLoadedUrl();
        assertEquals(folder + "/html/index.html?isApp=true&key=K5&hideEditionNavigationArrows=true&page=3", index);
        // The query is cut off to check that the URL names a real unpacked file.
        assertTrue(new File(URI.create(index.substring(0, index.indexOf('?')))).isFile());
        assertEquals("AppApi.viewState.fixedLayoutViewDownloadOpened(5)", lastScript(sideView()));

        // article_view loads htmlArticles in the article fragment, with the extra query placed
        // before the key; without the extra query only the key remains.
        side("yudu:openDownloadedEdition:5:false:" + EMAIL + ":article_view:" + enc("page=3"));
        assertEquals(folder + "/html/htmlArticles/index.html?page=3&key=K5", articlesUrl());
        assertEquals("AppApi.viewState.articleViewDownloadOpened(5)", lastScript(sideView()));
        side("yudu:openDownloadedEdition:5:false:" + EMAIL + ":article_view");
        assertEquals(folder + "/html/htmlArticles/index.html?key=K5", articlesUrl());

        // An email with no stored access gets the cannot-open UI, and the main view keeps the page
        // it last loaded.
        side("yudu:openDownloadedEdition:5:false:other@example.com:fixed_layout_view");
        assertEquals("AppApi.editions.displayCannotOpenEditionUI(5,true)", lastScript(sideView()));
        assertEquals(index, shadowOf(mainView()).getLastLoadedUrl());
    }

    @Test
    public void accessesAreStoredEncryptedPrunedAndLoadedAtStart() throws Exception {
        start();
        // A normal start shows no dialog, so the dialog found at the end comes from the bad access
        // file.
        assertNull(ShadowDialog.getLatestDialog());
        download(5, 0, "five");
        // Before any access is stored, the downloaded edition is recorded as acquirable; after
        // persisting, it becomes accessible.
        assertTrue(storedDownloads().contains("\"accessibility\":\"acquirable\""));
        side(persist(EMAIL, false, "{" + access(5, false) + "," + access(6, false) + "," + access(7, false) + "}"));
        String stored = storage().readJsonFile("accessManager.json");
        // The file is encrypted, so the email does not appear in plain text; decrypted, it is an
        // object keyed by email holding three editions.
        assertFalse(stored.contains(EMAIL));
        assertEquals(3, new JSONObject(Reader.getAnalytics().decrypt(stored)).getJSONObject(EMAIL).length());
        assertTrue(storedDownloads().contains("\"accessibility\":\"accessible\""));
        // A second persist with remove true and only edition 6 changes what loads after the
        // restart: 7 is then restricted while 5 and 6 stay accessible.
        side(persist(EMAIL, true, "{" + access(6, false) + "}"));

        stop();
        restart();
        assertEquals("accessible", accessibility(EMAIL, 5));
        assertEquals("accessible", accessibility(EMAIL, 6));
        assertEquals("restricted", accessibility(EMAIL, 7));

        stop();
        // An older, array-shaped file encrypted by the same helper is read as well.
        storage().saveJson(Reader.getAnalytics().encrypt(
                "[{\"email\":\"old@example.com\",\"editionId\":8,\"accessible\":true,\"needsKey\":false}]"), "accessManager.json");
        restart();
        assertEquals("accessible", accessibility("old@example.com", 8));

        stop();
        // Raw bytes that were never passed through encrypt make the load fail, which shows an
        // alert with the load-error title and the contact-support message.
        storage().saveJson(Base64.encodeToString(new byte[64], Base64.NO_WRAP), "accessManager.json");
        restart();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_cannot_load_data), text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.error_fix_contact_support), text(dialog, android.R.id.message));
    }

    @Test
    public void downloadsViewCategoriesAreStoredAndLoadedIntoPageAndSpinner() throws Exception {
        start();
        // Combined view is enabled here, but showDownloadsView later sends a config without it.
        side("yudu:configValues:" + enc("{\"enableCategoriesInDownloadsView\":true,\"enableCombinedDownloadsView\":true}"));
        request(5);
        // Category names containing % and + come through the URL encoding intact.
        side("yudu:editionList:" + enc("[{\"editionId\":5,\"categories\":[\"50% off\",\"a+b\"]}]"));
        assertEquals(asList("50% off", "a+b"), DownloadManager.INSTANCE.getDownload(5).getCategories());
        side("yudu:categories:" + enc(CATEGORIES));
        // Categories received before the downloads view is showing are not stored.
        assertFalse(new File(storage().getAppDataDir(), "categoryList").exists());

        showDownloadsView();
        side("yudu:categories:" + enc(CATEGORIES));
        assertCategoriesCall();
        // The stored list is encrypted around a URL-encoded JSON array, so "Sport" does not appear
        // in plain text.
        String stored = storage().readJsonFile("categoryList");
        assertFalse(stored.contains("Sport"));
        assertEquals(new JSONArray(CATEGORIES).toString(), new JSONArray(Uri.decode(Reader.getAnalytics().decrypt(stored))).toString());

        stop();
        restart();
        showDownloadsView();
        // After the restart, loadCategoryList replays the stored list to the page and fills the
        // spinner, choosing the entry marked selected.
        side("yudu:loadCategoryList");
        assertCategoriesCall();
        Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getCount());
        assertEquals("Sport", spinner.getSelectedItem());
    }

    @Test
    public void aZipThatFailsToUnzipFailsAndAnUpdateKeepsTheEarlierCopy() throws Exception {
        start();
        // The first download uses request 0, the update request 1, and edition 6 request 2.
        download(5, 0, "five");
        side("yudu:updateDownloadedEdition:5");
        request(6);
        // The damaged zips keep valid headers, so the download itself succeeds and the failure
        // comes during unzipping.
        serve(1, damaged(zip("five again", 0)));
        serve(2, damaged(zip("six", 0)));
        awaitState(5, "failed");
        awaitState(6, "failed");
        assertEquals(asList("downloading", "unzipping", "failed"), states(6));
        // The failed update leaves the earlier unpacked copy of edition 5 in place.
        assertEquals("five", read(5, "html/index.html"));
        scripts(sideView()).clear();
        // After a refresh, 5 reports downloaded again and 6 reports nothing, since a failed first
        // download leaves no edition behind.
        side("yudu:downloadRefresh");
        assertEquals(asList("downloaded"), states(5));
        assertEquals(asList(), states(6));
        // Neither the zip nor the temporary .unzipping folder is left for either edition.
        for (long id : new long[] {5, 6}) {
            assertFalse(storage().getZipFile(id).exists());
            assertFalse(new File(storage().getEditionDir(id) + ".unzipping").exists());
        }
        assertFalse(storage().getEditionDir(6).exists());
    }

    @Test
    public void unzipStopsWhenCancelledWhileExtractionIsBusy() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        File zipFile = new File(folder, "large.zip");
        // A 64 MiB entry gives the unzipper plenty of work in which to notice the cancel.
        Files.write(zipFile.toPath(), zip("large", 64));
        List<Integer> progress = new ArrayList<>();
        // isCancelled answering true every time makes unzip return false before any progress is
        // reported.
        boolean complete = Reader.getUnzipper().unzip(zipFile, new File(folder, "out"), new Unzipper.ProgressListener() {
            public void onProgress(int percentDone) {
                progress.add(percentDone);
            }

            public boolean isCancelled() {
                return true;
            }
        });
        assertFalse(complete);
        assertTrue(progress.isEmpty());
    }

    private static StorageHelper storage() {
        return Reader.getContentCache();
    }

    private ShadowDownloadManager service() {
        // The shadow of the system download service that the app's requests go to.
        return shadowOf((android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowRequest systemRequest(long id) {
        return shadowOf(service().getRequest(id));
    }

    private void request(long id) {
        // Builds the downloadRequest payload with zip URL .../<id>.zip, live URL .../<id> and key
        // K<id>; %1$d reuses the first argument, so one id fills every slot.
        side("yudu:downloadRequest:" + enc(String.format("{\"editionId\":%d,\"name\":\"Edition %1$d\",\"wrapperZipUrl\":"
                + "\"https://cdn.example.com/%1$d.zip\",\"url\":\"https://live.example.com/%1$d\",\"key\":\"K%1$d\"}", id)));
    }

    private void download(long id, long requestId, String text) throws Exception {
        // requestId must be the shadow request index that this request() call creates.
        request(id);
        serve(requestId, zip(text, 0));
        awaitState(id, "downloaded");
    }

    /** Plays Android's download service: the zip lands at the request's destination, then succeeds. */
    private void serve(long requestId, byte[] zip) throws IOException {
        ShadowRequest request = systemRequest(requestId);
        // The zip is written to the destination path first and both sizes are set to its length,
        // so progress is complete before the status turns successful.
        Files.write(new File(request.getDestination().getPath()).toPath(), zip);
        request.setTotalSize(zip.length);
        request.setBytesSoFar(zip.length);
        request.setStatus(STATUS_SUCCESSFUL);
    }

    /** The states that the side page heard for the edition, repeats folded. */
    private List<String> states(long id) {
        List<String> states = new ArrayList<>();
        String prefix = "AppApi.editions.updateDownloadState(" + id + ",\"";
        for (String script : scripts(sideView())) {
            // Splitting on quotes takes the text between the first two, so
            // updateDownloadState(5,"downloading","40") gives downloading.
            String state = script.startsWith(prefix) ? script.split("\"")[1] : null;
            // A state is only added when it differs from the previous one, so repeated progress
            // reports of a state count once.
            if (state != null && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }

    private void awaitState(long id, String state) throws InterruptedException {
        // True when the last folded state is the wanted one; contains guards the empty list, where
        // lastIndexOf's -1 would equal size() - 1.
        waitFor(() -> states(id).lastIndexOf(state) == states(id).size() - 1 && states(id).contains(state));
    }

    private static String read(long id, String path) throws IOException {
        return new String(Files.readAllBytes(new File(storage().getEditionDir(id), path).toPath()), UTF_8);
    }

    /** The live URL handed to the main page, read as the JS string it is. */
    private String liveUrl(long id) throws Exception {
        side("yudu:getLiveUrl:" + id);
        String script = lastScript(mainView());
        // Cuts off the storeLiveUrl( wrapper and the closing bracket and parses the rest as a JS
        // string literal, undoing escapes; an empty literal gives "".
        return (String) new JSONTokener(script.substring("wrapperAction.storeLiveUrl(".length(), script.length() - 1)).nextValue();
    }

    private String articlesUrl() {
        return shadowOf((WebView) fragment("articleFragment").getView()).getLastLoadedUrl();
    }

    private static String persist(String email, boolean remove, String accesses) {
        // Builds a persistEditions command; remove is passed as text and the accesses JSON is
        // URL-encoded.
        return "yudu:persistEditions:false:" + email + ":" + remove + ":" + enc(accesses);
    }

    private static String access(long id, boolean needsKey) {
        // One map entry keyed by edition id, always accessible, with needsKey as given.
        return "\"" + id + "\":{\"editionId\":" + id + ",\"accessibility\":\"accessible\",\"needsKey\":" + needsKey + "}";
    }

    /** The accessibility handed to the page for the email's edition. */
    private String accessibility(String email, long id) {
        side("yudu:goLatestEdition:" + enc(email) + ":" + id);
        String script = lastScript(sideView());
        // Takes the text between the last ," and the closing "), so
        // goLatestEdition(9,"","restricted") gives restricted.
        return script.substring(script.lastIndexOf(",\"") + 2, script.length() - 2);
    }

    private static String storedDownloads() throws IOException {
        // downloads.json holds URL-encoded text, which is decoded here so plain JSON substrings
        // can be searched.
        return Uri.decode(storage().readJsonFile("downloads.json"));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void showDownloadsView() {
        side("yudu:configValues:" + enc("{\"enableCategoriesInDownloadsView\":true}"));
        // Opens the downloads-only edition list, the page on which received category lists get
        // stored.
        side("yudu:goURI:" + enc("editionList/index.html?downloadsOnly=true"));
    }

    private void assertCategoriesCall() {
        // The page receives the categories URL-encoded, exactly as the test sent them.
        assertTrue(scripts(mainView()).contains("AppApi.categoriesList(\"" + enc(CATEGORIES) + "\")"));
    }

    private void stop() {
        controller.pause().stop().destroy();
    }

    /** A new process: the stored downloads and accesses are read again. */
    private void restart() throws Exception {
        set(DownloadManager.INSTANCE, "storage", null);
        set(AccessManager.INSTANCE, "accesses", new HashMap<>());
        start();
    }

    private static byte[] zip(String text, int megabytes) throws IOException {
        // Both index pages hold the text, then html/large.bin follows with the given number of
        // zero-filled MiB, empty when the number is 0.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"html/index.html", "html/htmlArticles/index.html"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(text.getBytes(UTF_8));
            }
            zip.putNextEntry(new ZipEntry("html/large.bin"));
            for (int i = 0; i < megabytes; i++) {
                zip.write(new byte[1 << 20]);
            }
        }
        return bytes.toByteArray();
    }

    /** The first entry's data spoilt, the headers left whole. */
    private static byte[] damaged(byte[] zip) {
        // The first entry's data starts at offset 45, after a 30-byte local header and the
        // 15-character name html/index.html; XOR with 0x55 alters those 4 bytes and leaves the
        // header and central directory intact.
        for (int i = 45; i < 49; i++) {
            zip[i] ^= 0x55;
        }
        return zip;
    }
}
