package com.sollarix.downloadfile;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class DownloadControllerJava  {
    private String FILE_NAME = "SampleDownloadApp.apk";
    private String FILE_BASE_PATH = "file://";
    private String MIME_TYPE = "application/vnd.android.package-archive";
    private String PROVIDER_PATH = ".provider";
    private String INSTALL_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Set by the constructor; enqueueDownload uses its own parameters rather than these fields.
     */
    Context context;
    String url, appName;

    public DownloadControllerJava(Context context, String url, String appName) {
        this.context = context;
        this.url = url;
        this.appName=appName;
    }

    void enqueueDownload(Context context, String url, String appName) {

        // The destination is the Downloads directory, a slash and appName; for example, appName
        // "app.apk" gives "<Downloads>/app.apk".
        String destination = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/";
        destination += appName;

        Log.e("Call Dll Get", "destination " + destination);

        Uri uri = Uri.parse(FILE_BASE_PATH + destination);
        Log.e("Call Dll Get", "destination uri " + uri);


        // Removing an older file at this path keeps the install step, which opens this exact path,
        // from finding a stale copy.
        File file = new File(destination);
        if (file.exists())
            file.delete();

        DownloadManager downloadManager = (DownloadManager) context.
                getSystemService(Context.DOWNLOAD_SERVICE);

        Log.e("Call Dll Get", "url " + url);
        Uri downloadUri = Uri.parse(url);
        Log.e("Call Dll Get", "downloadUri " + downloadUri);


        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setMimeType(MIME_TYPE);
        request.setTitle("APK is downloading");

        request.setDescription("Downloading...");
        Log.e("Call Dll Get", "Downloading... ");

        request.setDestinationUri(uri);

        showInstallOption(destination, uri);
        // Enqueue the download
        downloadManager.enqueue(request);
        Toast.makeText(context, "Downloading...", Toast.LENGTH_LONG).show();
    }

    private void showInstallOption(final String destination, final Uri uri) {

        Log.e("Call Dll Get", "showInstallOption... ");

        // set BroadcastReceiver to install app when .apk is downloaded
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    Log.e("Call Dll Get", "onComplete...VERSION_CODES.N ");

                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the installer open the content URI. The
                    // "kestrin.provider" authority must be declared and must cover the Downloads
                    // path, or getUriForFile throws.
                    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setDataAndType(FileProvider.getUriForFile(ctxt, "kestrin.provider", new File(destination)), INSTALL_MIME_TYPE);
                    ctxt.startActivity(install);
                    // Unregistering after handling the first completion broadcast gives one
                    // install prompt per enqueueDownload call.
                    ctxt.unregisterReceiver(this);

                } else {
                    Log.e("Call Dll Get", "onComplete...VERSION_CODES below N ");

                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    install.setDataAndType(uri, INSTALL_MIME_TYPE);
                    ctxt.startActivity(install);
                    ctxt.unregisterReceiver(this);

                }
                Log.e("Call Dll Get", "onComplete... ");

            }
        };
        //register receiver for when .apk download is complete
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
