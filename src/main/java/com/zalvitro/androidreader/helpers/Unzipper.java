package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

/**
 * A class for performing zip operations, such as getting the uncompressed size
 * of a zip file, or unzipping a file.
 */
public class Unzipper {

    /**
     * Used to keep track of the progress of a zip operation.
     */
    public interface ProgressListener {
        /**
         * Called periodically by the Unzipper with the current progress.
         *
         * @param percentDone percentage of the task that has been completed (0 to 100).
         */
        void onProgress(int percentDone);

        /**
         * @return true if the callee wants the zip operation to be cancelled.
         */
        boolean isCancelled();
    }

    public Unzipper(Context context) {
    }

    /**
     * Parses the headers of a zip file to determine its uncompressed size.
     *
     * @param file - zip file to determine uncompressed size of.
     * @return uncompressed size in bytes
     */
    public long getUncompressedSize(File file) throws ZipException {
        ZipFile zipFile = new ZipFile(file);
        long decompressedSize = 0;
        // Sums the uncompressed size from every entry header without extracting anything.
        for (FileHeader fileHeader : (List<FileHeader>)zipFile.getFileHeaders())
            decompressedSize += fileHeader.getUncompressedSize();
        return decompressedSize;
    }

    /**
     * Blocking method to unzip a ZIP file.
     *
     * @param destDir directory to put extracted files/folders in.
     * @return true if unzipping was successful, false if the operation was cancelled.
     */
    public boolean unzip(File zipFile, File destDir, ProgressListener listener) throws ZipException {
        // Setup
        ZipFile zipFileObj = new ZipFile(zipFile.getPath());
        // Sets run-in-thread mode so extraction below returns at once and progress is polled.
        zipFileObj.setRunInThread(true);

        // Start unzipping (in a different thread)
        ProgressMonitor progMonitor = zipFileObj.getProgressMonitor();
        zipFileObj.extractAll(destDir.getPath());

        // Wait until completed (since we are waiting, method is synchronous/blocking)
        try {
            // Polls every 3 seconds while the monitor reports state 1, so cancellation and
            // progress lag by up to that long.
            while(progMonitor.getState()==ProgressMonitor.STATE_BUSY){
                if (listener.isCancelled()) {
                    // Asks the extraction to cancel; files already written stay in destDir.
                    progMonitor.cancelAllTasks();
                    return false;
                }
                int percent = progMonitor.getPercentDone();
                listener.onProgress(percent);
                Thread.sleep(3000);
            }
        } catch (InterruptedException e) {
            Log.e("Unzipper", "Zip interrupted");
            throw new ZipException(e);
        }
        // Result 2 from the monitor is turned into a thrown exception carrying the monitor's
        // cause.
        if (progMonitor.getResult()==ProgressMonitor.RESULT_ERROR)
            throw new ZipException(progMonitor.getException());
        return true;
    }
}
