/*
 * Opens a PDF at a filesystem path in another app. openPdfMethod stores the context and path in
 * fields, fileProvider turns an existing file into a content URI via FileProvider, and
 * showPdfFromUri launches a chooser for it. Exceptions are caught and logged, so the caller learns
 * nothing about failure.
 */
package com.sollarix.openpdf

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

public class OpenPdfClass {

    var context: Context? = null
    var pdfPath = ""

    init {
        // Each construction replaces the shared instance, so instance() returns the newest object.
        m_instance = this
    }

    companion object {
        private var m_instance: OpenPdfClass? = null

        fun instance(): OpenPdfClass {
            if (m_instance == null) m_instance =
                OpenPdfClass()
            return m_instance!!
        }
    }

    fun openPdfMethod(path:String,context: Context) {
        this.context = context
        pdfPath = path
        Log.e("openPdfMethod","-->"+ path)
        Log.d("openPdfMethod","-->"+ path)
        try {
            fileProvider()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * A missing file is skipped silently, with no log and no viewer.
     */
    private fun fileProvider()
    {
        val target = Intent(Intent.ACTION_VIEW)
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val file = File(pdfPath)

        if (file.exists()) {
            var fileURI: Uri = Uri.parse("")

            try {
                // Throws when no provider with this authority covers the file's directory; the
                // catch then logs and no viewer opens.
                fileURI = FileProvider.getUriForFile(
                    context!!,
                    "dana",
                    file)
                Log.e("uri",fileURI.toString())
                showPdfFromUri(fileURI)

            }
            catch (e: Exception) {
                Log.e("ex:",""+e)
            }
        }
    }

    private fun showPdfFromUri(uri: Uri) {
        val share = Intent(Intent.ACTION_VIEW)
        share.setDataAndType(uri, "application/pdf")
        // Lets the chosen app read the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        val chooser = Intent.createChooser(
            share, "Open File")
        context!!.startActivity(chooser)
    }
    /**
     * This overload only writes logs and opens nothing.
     */
    fun openPdfMethod() {

         try {
             Log.d("Alex 09092020", "Ranger")
             Log.e("Alex", "Ranger")
         }catch (e:Exception){
             e.printStackTrace()
         }
    }
}
