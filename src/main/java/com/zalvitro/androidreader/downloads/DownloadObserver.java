package com.zalvitro.androidreader.downloads;

import android.util.Base64;

import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.helpers.AppLog;
import com.zalvitro.androidreader.helpers.CategoryEncoder;
import com.zalvitro.androidreader.helpers.UrlDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tells the page of each change of a download, and keeps the thumbnails that the page hands over.
 */
public enum DownloadObserver {
    INSTANCE;

    private BaseActivity activity;

    public void attachActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /** The download's state (as Download.getStateString gives it) and progress, to the page. */
    void onDownloadChanged(Download download) {
        // With no activity the change is dropped. refresh can send every state later.
        if (activity != null) {
            activity.callWithArgs("AppApi.editions.updateDownloadState", String.valueOf(download.getEditionId()),
                    CategoryEncoder.encode(download.getStateString()), CategoryEncoder.encode(download.getProgress()));
        }
    }

    /**
     * Writes the URL-encoded Base64 image data[1] as the thumbnail of edition data[0]; bad Base64
     * throws IllegalArgumentException.
     */
    public void saveThumbnail(String... data) {
        // Needs at least two args; fewer throw ArrayIndexOutOfBoundsException. data[1] is
        // URL-decoded before Base64 decoding.
        byte[] image = Base64.decode(UrlDecoder.decode(data[1]), Base64.DEFAULT);
        try {
            // Named after the edition id, for example "42.jpg". A thumbnail already there is
            // overwritten.
            FileOutputStream out = new FileOutputStream(new File(Reader.getContentCache().getThumbnailsDir(), data[0] + ".jpg"));
            try {
                out.write(image);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Write failures are only logged. Decoding failures are thrown to the caller.
            AppLog.error("DownloadObserver", "Could not save the thumbnail of edition " + data[0] + ": " + e);
        }
    }
}
