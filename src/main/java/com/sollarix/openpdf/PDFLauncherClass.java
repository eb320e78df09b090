/*
 * Stateless helpers that hand a URL or a local PDF to another app through ACTION_VIEW. openUrl
 * shows a chooser for any URI string. openPDF serves an existing file through FileProvider, with a
 * MIME type derived from its extension. Errors in openPDF are printed and logged rather than
 * thrown.
 */
package com.sollarix.openpdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

public class PDFLauncherClass {

    public void openUrl(Activity activity, String url) {
        Log.e("Open Url", " dll "+url);

        // No try/catch here, so an exception such as one from a null url reaches the caller,
        // unlike in openPDF.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                Uri.parse(url)), "Choose browser"));

    }


    public void openPDF(Activity activity, String path) {

        Log.e("Orvel Path 1",path);
        try {
            File file = new File(path);

            Log.e("Orvel Path 2",path);
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

        Log.e("Orvel Path 3",path);
            String mimeType = "";
            String fileName = Uri.fromFile(file).toString();
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        Log.e("Orvel Path 4",path);
            // getMimeTypeFromExtension returns null for an unrecognised extension, and that null
            // type is then set on the intent.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Log.e("Orvel Path 5",path);
            if (file.exists()) {

                Log.e("Orvel Path 6",path);
                Log.e("Orvel Path 7",Uri.fromFile(file).toString());
                // The "kestrin.provider" authority must be declared with a path covering this
                // file; otherwise getUriForFile throws and the outer catch logs the error.
                Uri uri = FileProvider.getUriForFile(activity, "kestrin.provider", file);
                Log.e("Orvel Path 8",path);


                Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the chosen viewer open the content URI; NO_HISTORY keeps it
                // off the back stack.
                pdfOpenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pdfOpenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                pdfOpenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pdfOpenIntent.setDataAndType(uri, mimeType);
                activity.startActivity(pdfOpenIntent);

                Log.e("Orvel Path 9",path);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Log.e("Orvel Path 10",path);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Orvel Path 11",path);

        }

    }
}
