package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import com.zalvitro.androidreader.downloads.Download;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class StorageHelper {

    private Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }

    private File getEditionsDir() throws IOException {
        return getExternalSubDir("editions");
    }

    private File getZippedEditionsDir() throws IOException {
        return getExternalSubDir("zippedEditions");
    }

    /* BEGIN METHODS HANDLING READING ASSETS */

    // checks if external storage is available
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public String readAsset(String filename) {
        String asset = null;

        try{
            AssetManager assetManager = this.context.getAssets();
            InputStream is = assetManager.open(filename);
            asset = readStream(is);
        } catch (IOException e) {
            // Do nothing, leaving asset null
        }

        return asset;
    }

    /* END METHODS HANDLING READING ASSETS */

    /* BEGIN METHODS HANDLING THE FILESAVER IT FINDS THE FILE SAVER */

    /**
     * @return The number of bytes available on the external storage.
     * @throws IOException if the external storage is not mounted.
     */
    public long getAvailableExternalBytes() throws IOException {
        // StatFs needs a real path, so the mount check comes first to turn an unmounted volume
        // into an IOException.
        if (!isExternalStorageMounted())
            throw new IOException();
        File dir = this.context.getExternalFilesDir(null);
        StatFs stat = new StatFs(dir.getPath());
        long bytes = stat.getAvailableBytes();
        return bytes;
    }
    /* END METHODS HANDLING THE FILESAVER IT FINDS THE FILE SAVER */

    /* BEGIN METHODS STANDARDIZING FILE LOCATIONS FTW YUPPPPP */

    /**
     * Gets the directory where edition thumbnails will be stored. If the directory
     * does not exist, it will be created.
     *
     * @return A File for the thumbnails directory
     * @throws IOException if the directory could not be created due to an unavailable
     * external volume.
     */
    public File getThumbnailsDir() throws IOException {
        return getExternalSubDir("thumbnails");
    }

    /**
     * Gets a subdirectory of the external files directory, creating it if necessary.
     *
     * @throws IOException if the directory could not be created due to an unavailable
     * external volume.
     */
    private File getExternalSubDir(String childName) throws IOException {
        if (!isExternalStorageMounted())
            throw new IOException();
        File externalDir = this.context.getExternalFilesDir(null);
        File childDir = new File(externalDir, childName);
        // mkdirs() returns false when the folder already exists, so false here is not treated as a
        // failure.
        if (childDir.mkdirs())
            Log.v("StorageHelper", "Created new folder: " + childDir.getPath());
        return childDir;
    }

    /**
     * Gets a subdirectory of the internal files directory, creating it if necessary.
     */
    private File getInternalSubDir(String childName) {
        File internalDir = this.context.getFilesDir();
        File childDir = new File(internalDir, childName);
        if (childDir.mkdirs())
            Log.v("StorageHelper", "Created new folder: " + childDir.getPath());
        return childDir;
    }

    /**
     * Gets the appData directory, in which the reader stores its own files.
     *
     * If the appData directory does not exist, it will be created.
     */
    public File getAppDataDir() {
        return getInternalSubDir("appData");
    }

    /**
     * Gets the folder in which the edition corresponding to an edition ID is stored.
     *
     * @throws IOException if the external storage is not mounted.
     */
    public File getEditionDir(long editionId) throws IOException {
            return new File(getEditionsDir(), String.valueOf(editionId));
    }

    /* END METHODS STANDARDIZING FILE LOCATIONS FTW YUPPPPP */

    /* BEGIN METHODS GETTING FILE LOCATIONS AS STRINGS */

    public String buildEditionUrl(Download edition, boolean isOnline, String params) throws IOException {
        String url = getArticlesIndexUrl(edition.getEditionId());
        if (StringUtils.isNotBlank(params))
            url += "?" + params;
        // The key joins with "&" when params already opened the query, otherwise it starts the
        // query with "?".
        return isOnline ? url + (StringUtils.isNotBlank(params) ? "&" : "?") + "key=" + edition.getAccessKey() : url;
    }

    /**
     * Gets a url to the index for an edition, based on its edition ID.
     */
    private String getEditionIndexUrl(long editionID) throws IOException {
        // The index URL always carries "?isApp=true", which is why buildIndexUrl appends every
        // further parameter with "&".
        return getEditionDir(editionID).toURI() + "/html/index.html?isApp=true";
    }

    public File getZipFile(long editionId) throws IOException {
        return new File(getZippedEditionsDir(), editionId + ".zip");
    }

    /**
     * Gets the url for the htmlArticles/index.html file based on the editionId of a download.
     */
    private String getArticlesIndexUrl(long editionId) throws IOException {
        return getEditionDir(editionId).toURI() + "/html/htmlArticles/index.html";
    }

    /**
     * Parameter order is key (online only), hideEditionNavigationArrows, then params, e.g.
     * "...index.html?isApp=true&key=K&hideEditionNavigationArrows=true".
     */
    public String buildIndexUrl(Download edition, boolean isOnline, boolean hideArrows,  String params) throws IOException {
        String url = getEditionIndexUrl(edition.getEditionId());
        if (isOnline)
            url += "&key=" + edition.getAccessKey();
        url += "&hideEditionNavigationArrows=" + hideArrows;
        if (StringUtils.isNotBlank(params))
            url += "&" + params;
        return url;
    }

    /* END METHODS GETTING FILE LOCATION AS STRINGS */

    /* BEGIN READING AND WRITING JSONS HERE */

    private boolean isZipFile(File zipFile) {
        return zipFile.getAbsolutePath().endsWith(".zip");
    }

    private String readBase64File(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        String base64 = readStream(in);
        // Stored JSON files hold Base64 text; readStream adds a newline after each line, which
        // Base64.DEFAULT decoding ignores as whitespace.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return new String(data, "UTF-8");
    }

    public String readJsonFile(String filename) throws IOException {
        File appDataDir = getAppDataDir();
        File jsonFile = new File(appDataDir, filename);
        return readBase64File(jsonFile);
    }

    /**
     * Deletes children before the directory itself, since a non-empty directory cannot be deleted;
     * delete results are not checked.
     */
    public void deleteRecursively(File directory) {
        boolean needsLibraryScreenRefresh = directory.isDirectory();
        if (needsLibraryScreenRefresh)
            for (File child : directory.listFiles())
                deleteRecursively(child);
        directory.delete();
        // This flag is local and never returned, so it has no effect outside the method.
        needsLibraryScreenRefresh |= isZipFile(directory);
    }

    private void saveJsonFile(String json, File file) throws IOException {
        // Uses the platform default charset, while readBase64File decodes as UTF-8.
        String base64 = Base64.encodeToString(json.getBytes(), Base64.DEFAULT);

        // The JSON is written to a temporary file first and then passed with the target to
        // FileUtils.copyFile; every save reuses the same temporary name.
        File tempFile = new File(getAppDataDir(), "tempFile.json");

        BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
        try {
            writer.write(base64);
        } finally {
            writer.close();
        }

        FileUtils.copyFile(tempFile, file);

        if (!tempFile.delete())
            Log.v("StorageHelper", "Failed to delete temporary file when saving JSON.");
    }

    public void saveJson(String jsonStr, String filename) throws IOException {
        File file = new File(getAppDataDir(), filename);
        saveJsonFile(jsonStr, file);
    }

    /* END READING AND WRITING JSONS HERE */

    /* HELPER METHODS TO ASSIST READING AND WRITING FROM FILES */

    private String readStream(InputStream is) throws IOException {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
            br = new BufferedReader(new InputStreamReader(is));
            // readLine drops line terminators, so every line, the last included, ends with "\n" in
            // the result.
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
            is.close();
        return sb.toString();
    }

}
