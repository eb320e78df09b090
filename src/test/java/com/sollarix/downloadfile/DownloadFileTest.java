/*
 * Tests DownloadFile's APK download. getDownload must delete an old file in the public Downloads
 * folder and enqueue one DownloadManager request. The completion broadcast must start an install
 * view through a FileProvider content URI and then unregister its receiver. Setup points external
 * storage at the parent of the public folders and empties FileProvider's static path cache, so
 * each test resolves paths against its own storage.
 */
package com.sollarix.downloadfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {

    /**
     * The download request and the install intent must both carry this MIME type.
     */
    private static final String APK = "application/vnd.android.package-archive";
    private static final String URL = "https://example.com/files/game.apk";

    private Activity activity;
    private File target;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Game.apk");
        // As on a device, the public folders lie in external storage; FileProvider keeps no paths of a former test.
        ShadowEnvironment.setExternalStorageDirectory(target.getParentFile().getParentFile().toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        new DownloadFile();
    }

    @Test
    public void getDownloadDeletesTheOldFileAndEnqueuesTheApk() throws Exception {
        target.getParentFile().mkdirs();
        // A three-byte file plays the earlier download, so the test can see getDownload delete it.
        Files.write(target.toPath(), new byte[] {1, 2, 3});

        DownloadFile.instance().getDownload(activity, "Game.apk", URL);

        assertFalse(target.exists());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(URL), request.getUri());
        // The destination is a file URI of the target path in public Downloads.
        assertEquals(Uri.parse("file://" + target.getPath()), request.getDestination());
        assertEquals(APK, request.getMimeType());
        assertEquals("APK is downloading", request.getTitle());
        // A toast announces that the download has started.
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedDownloadStartsTheInstallOnce() {
        DownloadFile.instance().getDownload(activity, "Game.apk", URL);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete);
        // After getDownload exactly one receiver listens for ACTION_DOWNLOAD_COMPLETE.
        assertEquals(1, receivers.size());

        // Calling onReceive directly plays the download finishing.
        receivers.get(0).onReceive(activity, complete);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI of the provider, not the file path.
        assertEquals("content://kestrin.provider/external/" + Environment.DIRECTORY_DOWNLOADS + "/Game.apk",
                install.getDataString());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(APK, install.getType());
        // The receiver unregisters after the first completion, so a later completion would start
        // nothing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete).isEmpty());
    }
}
