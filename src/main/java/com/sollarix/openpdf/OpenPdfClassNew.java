package com.sollarix.openpdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.sollarix.R;

import java.io.File;

public class OpenPdfClassNew extends AppCompatActivity {

    /**
     * Request code that ties the picker result in onActivityResult back to selectPdfFromStorage.
     */
    private final int PDF_SELECTION_CODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_pdf_class_new);

        String samplePdfPath = "storage/emulated/0/Android/data/com.MMD.Unitycontroller/files/VF_Sample__A(2020-09-15_08-03-39).pdf";

        Log.e("Orvel", samplePdfPath);
        callMethodOpenPdf();
    }

    public void callMethodOpenPdf() {
        String samplePdfPath = "storage/emulated/0/Android/data/com.MMD.Unitycontroller/files/VF_Sample__A(2020-09-15_08-03-39).pdf";

        Log.e("Orvel", samplePdfPath);
        // On API 29 and above the sample path is only logged, and the user picks a file instead.
        if (Build.VERSION.SDK_INT >= 29) {
            selectPdfFromStorage();
        } else {
            openPdf(samplePdfPath);
        }
    }

    public void callMethodOpenPdfWithPath(String path) {
        Log.e("Orvel", path);
        // The same routing applies here: on API 29 and above the path argument is only logged.
        if (Build.VERSION.SDK_INT >= 29) {
            selectPdfFromStorage();
        } else {
            openPdf(path);
        }
    }

    private void openPdf(String pdfPath) {
        Log.e("Orvel openPdf", pdfPath);
        try {
            File file = new File(pdfPath);

            // Reset the VM policy so a file:// uri can be handed to another app
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            String mimeType = "";
            String fileName = Uri.fromFile(file).toString();
            // The extension comes from the URI string; for example, ".../a.pdf" gives "pdf" and
            // then "application/pdf". An unknown extension leaves mimeType null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // If the file does not exist, nothing opens and no error is reported.
            if (file.exists()) {
                Uri uri = Uri.parse("file:///" + file.getAbsolutePath());


                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uri, mimeType);
                startActivity(intent);


            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectPdfFromStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent intentChooser = Intent.createChooser(intent, "Select PDF");
        startActivityForResult(intentChooser, PDF_SELECTION_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result for this request code is handled, so a cancelled picker returns
        // without opening anything.
        if (requestCode == PDF_SELECTION_CODE && resultCode == RESULT_OK) {
            if (intent != null) {
                Uri path = intent.getData();


                Log.e("path->", path.toString());
                Log.e("path->", "" + path);
                showPdfFromUri(path);
            }
        }
    }

    /**
     * Unlike openPdf, the type here is fixed to application/pdf, because the picker only offered
     * PDFs.
     */
    private void showPdfFromUri(Uri uri) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent chooserIntent = Intent.createChooser(intent, "Open File");
        startActivity(chooserIntent);

    }
}
