/*
 * Starts an APK download through a shared instance; each getDownload call builds a new
 * DownloadControllerJava and enqueues the download with the given name and URL.
 */
package com.sollarix.downloadfile;

import android.content.Context;
import android.util.Log;

public class DownloadFile {

    DownloadControllerJava downloadController;


    int PERMISSION_REQUEST_STORAGE = 0;

    private static DownloadFile m_instance = null;

    public static DownloadFile instance() {
        if (m_instance == null) {
            m_instance = new DownloadFile();
        }
        return m_instance;
    }

    /**
     * The constructor also assigns m_instance, so the last object created with new is the one that
     * instance() returns.
     */
    public DownloadFile() {
        m_instance = this;

    }

    public void getDownload(Context context, String appName, String appUrl) {
        Log.e("Call Dll Get", "Download method");
        downloadController = new DownloadControllerJava(context, appUrl, appName);
        downloadController.enqueueDownload(context, appUrl, appName);
    }

}
