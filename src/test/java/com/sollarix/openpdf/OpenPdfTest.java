/*
 * Tests the web page and PDF openers by the intents they start on a Robolectric Activity. Web
 * addresses open browser choosers. A local PDF opens through a chooser or a direct view, with a
 * FileProvider content URI. OpenPdfClassNew first asks for a PDF and then views the pick. chosen
 * checks a chooser's title and unwraps it, and pdf writes a small file with a PDF header into the
 * app's external files folder.
 */
package com.sollarix.openpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.sollarix.bluetooth.Bluetooth;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// FileProvider keeps the paths of an authority from its first use, while each test has a new data
// folder: each test starts with none kept.
@RunWith(RobolectricTestRunner.class)
public class OpenPdfTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void webPagesOpenInAChosenBrowser() {
        new Bluetooth().openUrl(activity, "https://example.com/a");
        new PDFLauncherClass().openUrl(activity, "https://example.com/b");
        new OpenPdfClassJava();
        OpenPdfClassJava.instance().openPdfMethod("https://example.com/c", activity);

        // getNextStartedActivity is expected to give the most recently started intent first, so
        // the pages are checked in reverse order of opening.
        for (String page : new String[] {"c", "b", "a"}) {
            Intent view = chosen(shadowOf(activity).getNextStartedActivity(), "Choose browser");
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("https://example.com/" + page), view.getData());
        }
    }

    @Test
    public void openPdfClassOffersAViewerForAFileThroughProviderDana() throws Exception {
        new OpenPdfClass();
        OpenPdfClass.Companion.instance().openPdfMethod(new File(activity.getExternalFilesDir(null), "absent.pdf").getPath(), activity);
        // A path to a file that does not exist starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        OpenPdfClass.Companion.instance().openPdfMethod(pdf().getPath(), activity);

        // An existing file opens an "Open File" chooser around a view of the provider's content
        // URI, with the PDF type and a read grant.
        Intent view = chosen(shadowOf(activity).getNextStartedActivity(), "Open File");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("dana", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pdfLauncherViewsAFileThroughProviderKestrin() throws Exception {
        new PDFLauncherClass().openPDF(activity, pdf().getPath());

        // PDFLauncherClass starts the view directly, without a chooser, and through a different
        // provider authority.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("kestrin.provider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void pdfScreenAsksForAPdfAndHandsThePickOnToAViewer() {
        OpenPdfClassNew screen = Robolectric.buildActivity(OpenPdfClassNew.class).setup().get();
        // Setup puts one child view into the content view.
        assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
        ShadowActivity shadow = shadowOf(screen);
        // On creation the screen asks for a PDF through a "Select PDF" chooser around GET_CONTENT.
        Intent ask = shadow.getNextStartedActivity();
        Intent pick = chosen(ask, "Select PDF");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());

        shadow.receiveResult(ask, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts nothing.
        assertNull(shadow.getNextStartedActivity());

        Uri picked = Uri.parse("content://documents/document/42");
        shadow.receiveResult(ask, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked URI goes on unchanged to an "Open File" chooser, with the PDF type.
        Intent view = chosen(shadow.getNextStartedActivity(), "Open File");
        assertEquals(picked, view.getData());
        assertEquals("application/pdf", view.getType());

        // The call asks again through the "Select PDF" chooser. The given path is not among what
        // the test checks.
        screen.callMethodOpenPdfWithPath("/sdcard/other.pdf");
        chosen(shadow.getNextStartedActivity(), "Select PDF");
    }

    @Test
    public void callsWithoutArgumentsLogThatThePluginIsReachable() {
        new OpenPdfClass().openPdfMethod();
        new OpenPdfClassJava().openPdfMethod();
        // Each no-argument call logs one fixed message under its own tag, and the test checks the
        // first entry of each tag.
        assertEquals("Ranger", ShadowLog.getLogsForTag("Alex").get(0).msg);
        assertEquals("Kestrin", ShadowLog.getLogsForTag("Orvel").get(0).msg);
    }

    private File pdf() throws Exception {
        File file = new File(activity.getExternalFilesDir(null), "manual.pdf");
        // A few bytes with a PDF header are enough for these openers.
        Files.write(file.toPath(), "%PDF-1.4".getBytes());
        return file;
    }

    /** The intent inside a chooser, after checking the chooser's title. */
    private static Intent chosen(Intent chooser, String title) {
        // The test fails unless this is a chooser with the expected title. The intent it wraps is
        // returned.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
