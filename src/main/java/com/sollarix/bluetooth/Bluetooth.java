/*
 * Connects an Android Bluetooth chat link with a Unity scene. Unity-side calls turn the adapter on
 * or off, create the chat service, connect, and send text framed between <start> and <end>. Bytes
 * from the service arrive through mHandler, are rebuilt in sbNewMessage from those markers, and go
 * to handleReadMessage, which sends broadcasts, schedules a disconnect, or forwards text to Unity.
 * initializeBluetooth must run first because it sets activity, the adapter and the read buffer.
 * setupChat (or onStart with Bluetooth already on) must run before onResume, connect or send do
 * anything.
 */
package com.sollarix.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.sollarix.MacAddress;

public class Bluetooth {

    /**
     * Set only by initializeBluetooth and used for toasts, broadcasts, enable prompts and the
     * content resolver, so those paths need that call first.
     */
    Activity activity;

    /**
     * Request code used by onStart's enable prompt; enableBluetooth passes 1 instead.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * handleMessage has no case for MESSAGE_STATE_CHANGE or MESSAGE_DISCONNECT, so messages with
     * those codes are ignored.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_DISCONNECT =6;

    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Command strings checked in handleReadMessage: OPEN_APP and IP_ADDRESS are matched with
     * contains and stripped as prefixes, while the other three must equal the whole message.
     */
    final String OPEN_APP = "OPEN_APP_WITH_PACKAGE";
    final String SEND_IN_BACKGROUND = "SEND_IN_BACKGROUND";
    final String OPEN_FROM_BACKGROUND = "OPEN_FROM_BACKGROUND";
    final String DISCONNECT = "DISCONNECT";
    final String IP_ADDRESS = "IP_ADDRESS123421";

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;

    // Accumulates the parts of an incoming message until its end marker arrives
    StringBuilder sbNewMessage;

    // Singleton instance
    private static Bluetooth m_instance;

    /**
     * Gates every toast in this class and is changed only by enableDisablePopupMessage.
     */
    private boolean isShowBluetoothMessage = false;

    /**
     * Each construction overwrites m_instance, so instance() returns the most recently built
     * object and creates one only when none exists.
     */
    public Bluetooth() {
        m_instance = this;
    }

    public static Bluetooth instance() {
        if (m_instance == null) {
            m_instance = new Bluetooth();
        }

        return m_instance;
    }

    // The action listener for the EditText widget, to listen for the return key
    private TextView.OnEditorActionListener mWriteListener =
            new TextView.OnEditorActionListener() {
                // Always returns true, so this listener consumes every editor action, not only the
                // return-key release it sends on.
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // If the action is a key-up event on the return key, send the message
                    if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                        String message = view.getText().toString();
                        sendMessage(message);
                    }
                    return true;
                }
            };

    /**
     * The Handler that gets information back from the BluetoothChatService
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The Handler is built without a Looper argument, so this runs on the thread that
            // constructed Bluetooth.
            switch (msg.what) {
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    // The write echo is only displayed; markers are stripped for the toast and
                    // nothing else happens.
                    if (isShowBluetoothMessage) {
                        String text = writeMessage.replace("<start>", "").replace("<end>", "");
                        Toast.makeText(activity, "Bluetooth MESSAGE_WRITE " + text, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    // Rebuilds framed messages from chunks. With "<start>HEL" then "LO<end>", the
                    // first chunk starts a new buffer and the second appends, giving
                    // "<start>HELLO<end>", which is stripped to "HELLO". A chunk holding both
                    // markers is handled alone and discards any partial buffer. replace also
                    // removes markers inside the payload.
                    if (readMessage.contains("<start>") && readMessage.contains("<end>")) {
                        sbNewMessage = new StringBuilder();
                        String text = readMessage.replace("<start>", "").replace("<end>", "");
                        handleReadMessage(text);
                        Log.i("Read Message Full", text);
                    } else if (readMessage.contains("<end>")) {
                        sbNewMessage.append(readMessage);
                        String fullMessage = sbNewMessage.toString().replace("<start>", "").replace("<end>", "");
                        handleReadMessage(fullMessage);
                        Log.i("Read Message Full", fullMessage);
                    } else if (readMessage.contains("<start>")) {
                        sbNewMessage = new StringBuilder();
                        sbNewMessage.append(readMessage);
                        Log.i("Read Message Part", sbNewMessage.toString());
                    } else {
                        // A chunk with no marker is appended to whatever is buffered. The buffer
                        // is not cleared after <end>, only when the next <start> arrives.
                        sbNewMessage.append(readMessage);
                        Log.i("Read Message Part", sbNewMessage.toString());
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);

                    new MacAddress();

                    // The first thing sent after connecting is this device's IP with the
                    // IP_ADDRESS prefix, which the peer routes to Unity. sendMessage drops it if
                    // the service is not yet in STATE_CONNECTED.
                    Bluetooth.this.sendMessage(IP_ADDRESS+getIpAddressOfDevice(activity));

                    Log.d("Bluetooth","Connected to " + mConnectedDeviceName);
                    if (isShowBluetoothMessage) {
                        Toast.makeText(activity, "Connected to "
                                + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MESSAGE_TOAST:
                    // Service error texts are only logged, never shown.
                    Log.e("Bluetooth",msg.getData().getString(TOAST));
                    break;
            }
        }
    };

    /**
     * A null adapter is only logged. onStart and enableBluetooth check for it, but
     * chatWithAddress, disableBluetooth, ensureDiscoverable and connectToDevice use it directly
     * and would throw NullPointerException.
     */
    public void initializeBluetooth(Activity _activity)
    {
        activity = _activity;
        sbNewMessage = new StringBuilder();

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if(mBluetoothAdapter == null) {
            Log.e("Bluetooth","Bluetooth is not available");
        }

    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address; it is not caught
     * here. Connecting does nothing until setupChat has created mChatService.
     */
    public void chatWithAddress(String address) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        if (mChatService != null)
            mChatService.connect(device);
    }

    /**
     * Passing mHandler makes every service callback arrive in handleMessage. If onStart found
     * Bluetooth off, this is not called there, and until it is, sends and connects are dropped.
     */
    public void setupChat() {

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(activity, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    public void enableDisablePopupMessage(boolean isEnable)
    {
        isShowBluetoothMessage = isEnable;
    }
    /**
     * When Bluetooth is off, this both shows the system enable prompt and calls enable() directly,
     * and it skips setupChat in that branch.
     */
    public void onStart() {
        if (mBluetoothAdapter == null) return;
        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

            mBluetoothAdapter.enable();

            // Otherwise, setup the chat session
        } else {
            if (mChatService == null) {
                setupChat();
            }
        }

        Log.d("mBluetoothAdapter",""+ android.provider.Settings.Secure.getString(activity.getContentResolver(),
                "bluetooth_address"));
    }

    public void disableBluetooth()
    {
        mBluetoothAdapter.disable();
        Log.d("Bluetooth Disable","");
    }

    /**
     * Only shows the system prompt; the adapter turns on only if the user accepts.
     */
    public void enableBluetooth()
    {
        if (mBluetoothAdapter == null) {
            Log.d("Bluetooth Not Supported","");
            // Device does not support Bluetooth
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent,1);
            Log.d("Bluetooth Turned ON","");
        }

        Log.d("Bluetooth Enable","");
    }

    /**
     * Reads the default adapter fresh rather than the field, so it works without
     * initializeBluetooth, and enables without a prompt; a device with no adapter would throw
     * here.
     */
    public void enableBluetoothNew() {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(!adapter.isEnabled())
        {
            adapter.enable();
            Log.d("Bluetooth Enable","");
        }
    }
    public void disableBluetoothNew() {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter.isEnabled())
        {
            adapter.disable();
            Log.d("Bluetooth Disable","");
        }
    }

    /**
     * Reads the "bluetooth_address" secure setting, which may be null; the log concatenation
     * prints it as "null".
     */
    public String getBTMacAddress() {
        String mac = android.provider.Settings.Secure.getString(activity.getContentResolver(),
                "bluetooth_address");
        Log.d("mBluetoothAdapter",""+ mac);

        return mac;
    }

    /**
     * Uses its activity parameter, not the field, and wraps the view intent in a chooser.
     */
    public void openUrl(Activity activity, String url) {
        Log.e("Open Url", " dll " + url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(Intent.createChooser(i, "Choose browser"));
    }

    /**
     * Starts the service only from STATE_NONE, so repeated calls while listening or connected do
     * nothing. disconnect and disconnectCurrentDevice rely on this to listen again after stop.
     */
    public synchronized void onResume() {

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart()
        if (mChatService != null) {
            // Only if the state is none, do we know that we haven't started
            // already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    /**
     * Posts straight into handleMessage, so callers can inject messages as if they came from the
     * service.
     */
    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void onDestroy() {
        if (mChatService != null)
            mChatService.stop();
    }

    public void ensureDiscoverable() {
        mBluetoothAdapter.enable();
    }

    /**
     * A null message throws on length(), and an empty one is dropped. Bytes use the platform
     * default charset, the same one the read path decodes with.
     */
    public void sendMessage(String message)
    {
        // Check that we're actually connected before trying anything
        if (mChatService == null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Log.e("Bluetooth","Not connected");
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            String msg = "<start>" + message + "<end>";
            byte[] send = msg.getBytes();
            mChatService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }

    public String getIpAddressOfDevice(Activity activity) {
        try {
            final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            final int ipAddress = wifiInfo.getIpAddress();
            String ip = String.format("%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
            Log.e("Ip Address", ip);
            return ip;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void connect() {
    }

    /**
     * Branch order matters: OPEN_APP is tested first with contains, so any message containing it
     * is an open-app request. The broadcast extra "data" is 3 for open-app, 1 for
     * SEND_IN_BACKGROUND and 2 for OPEN_FROM_BACKGROUND.
     */
    public void handleReadMessage(String msg) {
        Log.e("Message", msg);
        if (msg.contains(OPEN_APP)) {
            // All occurrences of the command are removed, so "OPEN_APP_WITH_PACKAGEpkg.name"
            // yields "pkg.name".
            String packageName = msg.replace(OPEN_APP, "");
            Intent intent = new Intent();
            intent.setAction("braintech.com.demoandroidpushnotication.receiver.UnlockDeviceReceiver");
            intent.putExtra("data", 3);
            intent.putExtra("packageName", packageName);
            activity.sendBroadcast(intent);
        } else if (msg.equals(SEND_IN_BACKGROUND)) {
            Log.e("Message", "Lock Now");
            Intent intent = new Intent();
            intent.setAction("braintech.com.demoandroidpushnotication.receiver.UnlockDeviceReceiver");
            intent.putExtra("data", 1);
            activity.sendBroadcast(intent);
        } else if (msg.equals(DISCONNECT)) {
            // A peer's disconnect request stops the service one second later on this thread's
            // looper, after this handling has returned.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    disconnectCurrentDevice();
                }
            }, 1000);
        } else if (msg.equals(OPEN_FROM_BACKGROUND)) {
            Intent intent = new Intent();
            intent.setAction("braintech.com.demoandroidpushnotication.receiver.UnlockDeviceReceiver");
            intent.putExtra("data", 2);
            activity.sendBroadcast(intent);
            Log.e("Message", "Open Now");
        } else if (msg.contains(IP_ADDRESS)) {
            String remoteIPAddress = msg.replace(IP_ADDRESS, "");
            sendIpAddressToUnityScript(remoteIPAddress);
        } else {
            // Text matching no command goes to Unity's handleMessage.
            if (isShowBluetoothMessage) {
                Toast.makeText(activity, "Bluetooth MESSAGE_READ " + msg, Toast.LENGTH_SHORT).show();
            }
            sendMessageToUnityScript(msg);

        }
    }

    public void sendIpAddressToUnityScript(String ipAddress) {
        // UnitySendMessage calls a method by name on the named GameObject, so both strings must
        // match the Unity scene.
        UnityPlayer.UnitySendMessage("GameObjectBluetooth", "handleIPAddressOfOtherDevice", ipAddress);
    }

    public void sendMessageToUnityScript(String message) {
        UnityPlayer.UnitySendMessage("GameObjectBluetooth", "handleMessage", message);
    }

    /**
     * Unlike chatWithAddress, a malformed MAC is caught and only printed.
     */
    public void connectToDevice(String macAddress) {
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);
            // Attempt to connect to the device
            if (mChatService != null)
                mChatService.connect(device);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * No null check: this needs setupChat to have run. onResume then starts listening again once
     * the service is back in STATE_NONE.
     */
    public void disconnectCurrentDevice() {
        mChatService.stop();
        onResume();
    }

    /**
     * DISCONNECT is sent before stop, while still connected, so the peer receives it; sending
     * after stop would log "Not connected".
     */
    public void disconnect() {
        sendMessage(DISCONNECT);
        if (mChatService != null)
            mChatService.stop();
        onResume();
    }

    /**
     * The View is ignored; this only enables the adapter.
     */
    public void discoverable(View view) {
        ensureDiscoverable();
    }
}
