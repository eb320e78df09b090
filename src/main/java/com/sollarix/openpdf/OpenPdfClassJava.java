/*
 * Opens a path or URL with whichever app the user picks from a chooser, keeping the last Activity
 * for later intents. openPdfMethod(String, Activity) parses the string as a URI and starts an
 * ACTION_VIEW chooser, logging any exception instead of throwing it. fileProvider and
 * showPdfFromUri serve pdfPath through FileProvider and open it as application/pdf. Both depend on
 * activity having been set first by openPdfMethod.
 */
package com.sollarix.openpdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class OpenPdfClassJava {
    String pdfPath = "";

    private static OpenPdfClassJava m_instance = null;
    Activity activity;

    public static OpenPdfClassJava instance() {
        if (m_instance == null) {
            m_instance = new OpenPdfClassJava();
        }
        return m_instance;
    }

    /**
     * As in DownloadFile, constructing with new overwrites the instance that instance() returns.
     */
    public OpenPdfClassJava() {
        m_instance = this;

    }

    public void openPdfMethod(String path, Activity activity) {
        // Stored so that fileProvider and showPdfFromUri can start activities later.
        this.activity = activity;
        try {
            Log.d("Orvel 09092020", path);


            Log.e("Orvel", path);
            Log.e("Open Url", " dll " + path);
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(path)), "Choose browser"));



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fileProvider() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File file = new File(pdfPath);
        Log.e("Orvel", "fileProvider 1");
        // When no file exists at pdfPath, nothing opens and only a log line records the case.
        if (file.exists()) {
            Log.e("Orvel", "fileProvider 2");
            Uri fileUri = Uri.parse("");
            try {
                Log.e("Orvel", "fileProvider 3");
                Log.e("Orvel", "activity " + activity);
                // getUriForFile throws if the "tavrel" authority or the file's location is not
                // configured; the catch logs the error and no viewer opens.
                fileUri = FileProvider.getUriForFile(
                        activity,
                        "tavrel",
                        file);
                Log.e("Orvel", "fileProvider 4");
                Log.e("uri", fileUri.toString());
                Log.e("Orvel", "fileProvider 9");

                showPdfFromUri(fileUri);
            } catch (Exception ex) {
                Log.e("ex:", "" + ex);
                Log.e("Orvel", "fileProvider 5");
            }

        } else {
            Log.e("Orvel", "fileProvider 6");
        }

    }

    private void showPdfFromUri(Uri uri) {
        Log.e("Orvel", "showPdfFromUri 1");


        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");

        // The read grant lets the chosen viewer open the content URI; NO_HISTORY keeps the viewer
        // off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent chooserIntent = Intent.createChooser(intent, "Open File");
        activity.startActivity(chooserIntent);

        Log.e("Orvel", "showPdfFromUri 2");
    }

    /**
     * This no-argument overload only writes log lines.
     */
    public void openPdfMethod() {
        try {
            Log.d("Orvel 09092020", "Kestrin");


            Log.e("Orvel", "Kestrin");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
