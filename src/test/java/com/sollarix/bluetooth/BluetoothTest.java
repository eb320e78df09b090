/*
 * Tests the Bluetooth plug-in class on Robolectric's shadow adapter, sockets and main looper. It
 * reads the private chat service by reflection to check its state: 0 none, 1 listening, 3
 * connected. A peer either connects to the server socket of the listening service, or uses the one
 * RFCOMM socket that connectToDevice also connects. The peer reads the socket's output sink and
 * writes through its input feeder. The service reports through handler messages, so await idles
 * the main looper until a condition holds or five seconds pass. Results come from log tags and
 * from the application's broadcast intents.
 */
package com.sollarix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private static final String PEER = "00:11:22:33:44:55";

    private Activity activity;
    private Bluetooth bluetooth;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test builds its own Bluetooth rather than taking instance(), and hands it the
        // activity before anything else.
        bluetooth = new Bluetooth();
        bluetooth.initializeBluetooth(activity);
    }

    @After
    public void tearDown() {
        // onDestroy leaves the service stopped, in state 0.
        bluetooth.onDestroy();
    }

    @Test
    public void adapterTurnsOnAndOffAndOnStartTakesBothBranches() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enableBluetooth();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        bluetooth.onStart();
        // onStart asks again for the adapter to be enabled. The shadow adapter is on afterwards,
        // but no chat service exists yet, so service() is null.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(adapter.isEnabled());
        assertNull(service());
        // With no service, these three calls do not throw. "Not connected" is logged under the
        // "Bluetooth" tag.
        bluetooth.sendMessage("hello");
        bluetooth.connectToDevice(PEER);
        bluetooth.disconnect();
        assertTrue(errors().contains("Not connected"));

        bluetooth.onStart();
        // With the adapter already on, onStart starts nothing, and onResume leaves the service
        // listening.
        assertNull(shadowOf(activity).getNextStartedActivity());
        bluetooth.onResume();
        assertEquals(1, service().getState());

        bluetooth.disableBluetooth();
        assertFalse(adapter.isEnabled());
        bluetooth.enableBluetoothNew();
        assertTrue(adapter.isEnabled());
        bluetooth.disableBluetoothNew();
        assertFalse(adapter.isEnabled());
        // discoverable(null) turns the adapter back on.
        bluetooth.discoverable(null);
        assertTrue(adapter.isEnabled());

        bluetooth.onDestroy();
        assertEquals(0, service().getState());
    }

    @Test
    public void givesOwnBluetoothAndWifiAddresses() throws Exception {
        // The device's own Bluetooth address is read from the secure setting "bluetooth_address".
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_address", "AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", bluetooth.getBTMacAddress());

        setWifiAddress("192.168.1.5");
        // The IP address comes from the connection info that setWifiAddress installs on
        // WifiManager.
        assertEquals("192.168.1.5", bluetooth.getIpAddressOfDevice(activity));
    }

    @Test
    public void peerConnectingToTheListeningServiceGetsOwnIpAddress() throws Exception {
        setWifiAddress("10.0.0.7");
        listen();
        BluetoothSocket peer = peerConnects();

        // When a peer connects, the service first sends it a framed IP_ADDRESS message that ends
        // with the Wi‑Fi address set above. After that the state is 3.
        assertEquals("<start>IP_ADDRESS12342110.0.0.7<end>", readFromPeer(peer));
        assertEquals(3, service().getState());
    }

    @Test
    public void connectToDeviceThenSendMessageWritesTheFramedText() throws Exception {
        listen();
        bluetooth.connectToDevice(PEER);
        BluetoothSocket peer = sharedSocket();
        // No Wi‑Fi address was set in this test, so the expected message is compared as a literal.
        assertEquals("<start>IP_ADDRESS1234210.0.0.0<end>", readFromPeer(peer));

        // With popup messages on, a written message also shows a toast. The toast appears only
        // after the main looper delivers MESSAGE_WRITE.
        bluetooth.enableDisablePopupMessage(true);
        bluetooth.sendMessage("hello");
        assertEquals("<start>hello<end>", readFromPeer(peer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth MESSAGE_WRITE hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textFromPeerReachesUnityWholeOrInParts() throws Exception {
        BluetoothSocket peer = connectedPeer();

        fromPeer(peer, "<start>hello<end>");
        await(() -> unity().contains("GameObjectBluetooth handleMessage hello"));

        fromPeer(peer, "<start>weekend ");
        // Waiting for the "Read Message Part" log makes the two halves arrive as separate reads.
        // The whole text reaches Unity only after the part that holds <end>.
        await(() -> !ShadowLog.getLogsForTag("Read Message Part").isEmpty());
        fromPeer(peer, "plans<end>");
        await(() -> unity().contains("GameObjectBluetooth handleMessage weekend plans"));

        // A framed IP_ADDRESS message goes to Unity's handleIPAddressOfOtherDevice with the
        // address 10.1.2.3.
        fromPeer(peer, "<start>IP_ADDRESS12342110.1.2.3<end>");
        await(() -> unity().contains("GameObjectBluetooth handleIPAddressOfOtherDevice 10.1.2.3"));
    }

    @Test
    public void commandsFromPeerAreBroadcast() throws Exception {
        BluetoothSocket peer = connectedPeer();

        fromPeer(peer, "<start>OPEN_APP_WITH_PACKAGEcom.example.game<end>");
        fromPeer(peer, "<start>SEND_IN_BACKGROUND<end>");
        fromPeer(peer, "<start>OPEN_FROM_BACKGROUND<end>");
        // Each command becomes one broadcast, in order. Their data extras are 3, 1 and 2, and the
        // open-app command also carries the package name. None of them reaches Unity.
        await(() -> broadcasts().size() == 3);

        List<Intent> sent = broadcasts();
        assertEquals("braintech.com.demoandroidpushnotication.receiver.UnlockDeviceReceiver", sent.get(0).getAction());
        assertEquals(3, sent.get(0).getIntExtra("data", 0));
        assertEquals("com.example.game", sent.get(0).getStringExtra("packageName"));
        assertEquals(1, sent.get(1).getIntExtra("data", 0));
        assertEquals(2, sent.get(2).getIntExtra("data", 0));
        assertTrue(unity().isEmpty());
    }

    @Test
    public void disconnectFromPeerOrOwnDisconnectDropsTheLinkAndListensAgain() throws Exception {
        BluetoothSocket peer = connectedPeer();

        fromPeer(peer, "<start>DISCONNECT<end>");
        await(() -> ShadowLog.getLogsForTag("Message").stream().anyMatch(log -> log.msg.equals("DISCONNECT")));
        // Just after DISCONNECT is logged the service is still connected. It listens again only
        // once the main looper has been run one second ahead.
        assertEquals(3, service().getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, service().getState());

        peer = connectedPeer();
        bluetooth.disconnect();
        // An own disconnect sends a framed DISCONNECT to the peer, and the service is listening
        // again at once.
        assertEquals("<start>DISCONNECT<end>", readFromPeer(peer));
        assertEquals(1, service().getState());
    }

    @Test
    public void sendsNothingWhenNotConnectedOrEmptyAndSurvivesAMalformedAddress() throws Exception {
        listen();
        bluetooth.sendMessage("hello");
        assertTrue(errors().contains("Not connected"));

        // A malformed address does not throw, and the service keeps listening.
        bluetooth.connectToDevice("not a mac address");
        assertEquals(1, service().getState());

        BluetoothSocket peer = connectedPeer();
        bluetooth.sendMessage("");
        // An empty message writes nothing at all, not even the frame markers.
        assertEquals(0, shadowOf(peer).getOutputStreamSink().available());
    }

    @Test
    public void failedOrLostLinkIsLoggedAndTheServiceListensAgain() throws Exception {
        listen();
        // The shared socket is closed beforehand, so connectToDevice fails. The service logs
        // "Unable to connect device" and listens again.
        sharedSocket().close();
        bluetooth.connectToDevice(PEER);
        await(() -> errors().contains("Unable to connect device"));
        assertEquals(1, service().getState());

        BluetoothSocket peer = connectedPeer();
        // Closing the feeder ends the stream the service reads. It then logs "Device connection
        // was lost" and listens again.
        shadowOf(peer).getInputStreamFeeder().close();
        await(() -> errors().contains("Device connection was lost"));
        assertEquals(1, service().getState());
    }

    @Test
    public void sendMessageHandsAMessageToTheHandler() {
        Message message = new Message();
        message.what = Bluetooth.MESSAGE_TOAST;
        Bundle data = new Bundle();
        data.putString(Bluetooth.TOAST, "handed on");
        message.setData(data);

        // This overload hands a ready Message to the handler. Its TOAST text is logged under
        // "Bluetooth" once the looper is idled.
        bluetooth.sendMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors().contains("handed on"));
    }

    private void listen() {
        // The shadow adapter is turned on directly, so onStart asks for nothing.
        BluetoothAdapter.getDefaultAdapter().enable();
        bluetooth.onStart();
        bluetooth.onResume();
    }

    /** Listens, and a peer connects and reads this device's IP address. */
    private BluetoothSocket connectedPeer() throws IOException {
        listen();
        BluetoothSocket peer = peerConnects();
        // Reading the IP address message here leaves later reads with only what the test itself
        // sends.
        readFromPeer(peer);
        return peer;
    }

    /** A peer connects to the server socket that the listening service opened. */
    private BluetoothSocket peerConnects() {
        // The reflection goes from Bluetooth's mChatService to mAcceptThread to mmServerSocket.
        // Renaming any of these private fields breaks it.
        Object acceptThread = ReflectionHelpers.getField(service(), "mAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
        // deviceConnected gives the server's accept() a socket and returns the peer's end of it.
        return shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER));
    }

    /** Robolectric gives one RFCOMM socket per test: the one that connectToDevice connects. */
    private static BluetoothSocket sharedSocket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private BluetoothChatService service() {
        return ReflectionHelpers.getField(bluetooth, "mChatService");
    }

    private void setWifiAddress(String address) throws Exception {
        // The WifiInfo carries the given address and is installed on the WifiManager of the
        // application context.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static String readFromPeer(BluetoothSocket peer) throws IOException {
        InputStream sink = shadowOf(peer).getOutputStreamSink();
        await(() -> {
            try {
                return sink.available() > 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Only what is available now is read, in one call, and the string is built from the count
        // that read returns.
        byte[] bytes = new byte[sink.available()];
        return new String(bytes, 0, sink.read(bytes));
    }

    /** Sends text from the peer and waits until the service has read it. */
    private static void fromPeer(BluetoothSocket peer, String text) throws IOException {
        // The helper then waits until the service's reading thread has drained the input. This
        // keeps two calls of fromPeer from being read as one.
        shadowOf(peer).getInputStreamFeeder().write(text.getBytes());
        InputStream input = peer.getInputStream();
        await(() -> {
            try {
                return input.available() == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the main looper until the condition holds, as the service's threads report to it. */
    private static void await(BooleanSupplier condition) {
        // The deadline is 5000 ms. The looper is idled before each check, and the test fails with
        // "timed out" after the deadline.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Errors and toast texts both land under the "Bluetooth" tag.
     */
    private static List<String> errors() {
        return ShadowLog.getLogsForTag("Bluetooth").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }
}
