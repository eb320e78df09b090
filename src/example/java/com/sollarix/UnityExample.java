/*
 * Runs the plug-in's entry points one after another on a Robolectric Activity and prints what
 * comes back: a Bluetooth chat with a simulated peer, a network status broadcast, an APK download
 * request, and the web page and PDF openers. The peer's side of the link is the shadow socket: its
 * output sink holds what the plug-in wrote, and its input feeder carries what the peer says. The
 * plug-in's threads report through handler messages, so await keeps idling the main looper until a
 * condition holds. printUnity reads and then clears the log entries under the "Unity" tag.
 * printStarted takes the next started activity intent and unwraps it when it is a chooser.
 */
package com.sollarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sollarix.bluetooth.Bluetooth;
import com.sollarix.downloadfile.DownloadFile;
import com.sollarix.openpdf.OpenPdfClass;
import com.sollarix.openpdf.OpenPdfClassJava;
import com.sollarix.openpdf.OpenPdfClassNew;
import com.sollarix.openpdf.PDFLauncherClass;
import com.sollarix.receiver.Constants;
import com.sollarix.receiver.NetworkHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The example: it plays the part of the Unity game's C# scripts. On a real Activity under Robolectric (the
 * Android host) it calls the plug-in's entry points as the scripts do, and prints what comes back. The remote
 * Bluetooth device, the network and the download service are Robolectric's shadows; UnityPlayer is the
 * stand-in in stubs/. Not one of the tests: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * connectToDevice gets this address and getRemoteDevice resolves it for the peer's socket, so
     * both ends name the same device.
     */
    private static final String PEER = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through create, start and resume, so it can start activities
        // and send broadcasts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("== Bluetooth chat with " + PEER);
        Bluetooth bluetooth = Bluetooth.instance();
        bluetooth.initializeBluetooth(activity);
        // The adapter is on before onStart runs. BluetoothTest shows that onStart with the adapter
        // on asks for nothing, and that onResume then leaves the chat service listening.
        bluetooth.enableBluetoothNew();
        bluetooth.onStart();
        bluetooth.onResume();
        bluetooth.connectToDevice(PEER);
        // The peer's end of the link (Robolectric gives the same RFCOMM socket to everyone)
        BluetoothSocket peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The first thing the peer reads is the framed IP address message that the plug-in sends
        // once it is connected.
        System.out.println("peer reads: " + readFromPeer(peer));
        // BluetoothTest expects the text to reach the peer wrapped as <start>…<end>.
        bluetooth.sendMessage("Hello from Unity");
        System.out.println("peer reads: " + readFromPeer(peer));
        // The bytes reach the plug-in's reading thread. Its report becomes a "Unity" log entry
        // only when the main looper is idled, which await does.
        shadowOf(peer).getInputStreamFeeder().write("<start>Hello from the peer<end>".getBytes());
        await(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        printUnity();
        // BluetoothTest shows that this command produces a broadcast with the data extra set to 1,
        // not a Unity message.
        shadowOf(peer).getInputStreamFeeder().write("<start>SEND_IN_BACKGROUND<end>".getBytes());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        await(() -> !broadcasts.isEmpty());
        // getIntExtra prints 0 when the "data" extra is absent.
        System.out.println("broadcast sent: " + broadcasts.get(0).getAction() + " data=" + broadcasts.get(0).getIntExtra("data", 0));
        bluetooth.disconnect();
        // disconnect first sends a framed DISCONNECT to the peer, and that is what is read here.
        System.out.println("peer reads: " + readFromPeer(peer));
        // BluetoothTest shows the chat service in state 0 after onDestroy.
        bluetooth.onDestroy();

        System.out.println("== Network status");
        NetworkHelper.instance().startBroadcast(activity);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // For this connected Wi‑Fi network, NetworkUtil.getConnectivityStatusString gives
        // CONNECT_TO_WIFI.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(Constants.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper. Idling it runs the receiver before
        // printUnity reads the log.
        shadowOf(Looper.getMainLooper()).idle();
        printUnity();
        // Unregistering here keeps later sections from reaching the receiver.
        NetworkHelper.instance().stopBroadcast(activity);

        System.out.println("== App download");
        DownloadFile.instance().getDownload(activity, "Game.apk", "https://example.com/game.apk");
        // Index 0 is the first request enqueued on the shadow DownloadManager, the one getDownload
        // just made.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        System.out.println("download request: " + request.getUri() + " -> " + request.getDestination()
                + " (" + request.getMimeType() + ", \"" + request.getTitle() + "\")");

        System.out.println("== Web pages and PDFs");
        File pdf = new File(activity.getExternalFilesDir(null), "manual.pdf");
        // An existing file with a PDF header is needed here. OpenPdfTest shows that OpenPdfClass
        // starts nothing for a path that does not exist.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        bluetooth.openUrl(activity, "https://example.com/help");
        // Each call of printStarted takes one started intent. Every opener before it must have
        // started exactly one activity, or the intent is null.
        printStarted(activity);
        // OpenPdfTest shows that a web address given here opens a "Choose browser" chooser, as
        // openUrl does.
        OpenPdfClassJava.instance().openPdfMethod("https://example.com/manual", activity);
        printStarted(activity);
        OpenPdfClass.Companion.instance().openPdfMethod(pdf.getPath(), activity);
        printStarted(activity);
        // PDFLauncherClass starts the view directly, without a chooser, so printStarted prints no
        // chooser part.
        new PDFLauncherClass().openPDF(activity, pdf.getPath());
        printStarted(activity);
        // OpenPdfClassNew is itself an Activity. Setting it up starts a "Select PDF" chooser,
        // which is read from that activity's own shadow.
        printStarted(Robolectric.buildActivity(OpenPdfClassNew.class).setup().get());
    }

    private static void printUnity() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage: " + item.msg);
        }
        // clear() drops the logs of every tag, so each section prints only its own messages.
        ShadowLog.clear();
    }

    private static void printStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String chooser = "";
        // A chooser is unwrapped: its title comes from EXTRA_TITLE and the real intent from
        // EXTRA_INTENT. For example, openUrl prints chooser "Choose browser" around the view
        // action, the page URI and a null type.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            chooser = "chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" around ";
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        System.out.println("started: " + chooser + intent.getAction() + " " + intent.getData() + " " + intent.getType());
    }

    private static String readFromPeer(BluetoothSocket peer) throws Exception {
        InputStream sink = shadowOf(peer).getOutputStreamSink();
        await(() -> {
            try {
                // BooleanSupplier cannot throw checked exceptions, so an IOException from
                // available() is rethrown unchecked.
                return sink.available() > 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The code reads only what is available at this moment, in one read call, and builds the
        // string from the count that read returns. Bytes that arrive later stay for the next call.
        byte[] bytes = new byte[sink.available()];
        return new String(bytes, 0, sink.read(bytes));
    }

    /** Runs the main looper, where the plug-in's Bluetooth threads report, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before any idling, and there is no timeout: a condition that
        // never holds keeps this loop running.
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the plug-in's background threads time to run between idles.
            Thread.sleep(10);
        }
    }
}
