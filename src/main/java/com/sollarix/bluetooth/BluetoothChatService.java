package com.sollarix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Sets up and manages the Bluetooth link with one peer: a thread that listens for incoming connections,
 * a thread that connects to a device, and a thread that carries the data once connected.
 * Everything it has to tell goes to the Handler as Bluetooth's MESSAGE_* messages.
 */
public class BluetoothChatService {

    private static final String TAG = "BluetoothChatService";

    // Service name and UUID: the same on both devices, so that two of them meet
    private static final String NAME = "BluetoothChat";
    private static final UUID MY_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

    // Connection states
    public static final int STATE_NONE = 0;       // doing nothing
    public static final int STATE_LISTEN = 1;     // listening for incoming connections
    public static final int STATE_CONNECTING = 2; // connecting to a device
    public static final int STATE_CONNECTED = 3;  // connected to a device

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Listens for a peer (state listen), dropping any connection or connection attempt.
     */
    public synchronized void start() {
        cancelConnecting();
        cancelConnected();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        mState = STATE_LISTEN;
    }

    /**
     * Connects to the device off the calling thread (state connecting).
     */
    public synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "connect to: " + device);
        cancelConnecting();
        cancelConnected();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        mState = STATE_CONNECTING;
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnecting();
        cancelConnected();
        cancelAccepting();
        mConnectedThread = new ConnectedThread(socket);
        mState = STATE_CONNECTED;
        mConnectedThread.start();

        tell(Bluetooth.MESSAGE_DEVICE_NAME, Bluetooth.DEVICE_NAME, device.getName());
    }

    /**
     * Stops every thread and closes every socket (state none).
     */
    public synchronized void stop() {
        cancelConnecting();
        cancelConnected();
        cancelAccepting();
        mState = STATE_NONE;
    }

    /**
     * Writes to the connected peer; does nothing when not connected.
     */
    public void write(byte[] out) {
        ConnectedThread connectedThread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            connectedThread = mConnectedThread;
        }
        connectedThread.write(out);
    }

    private void cancelAccepting() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Tells the Handler what went wrong with the link of this thread, and listens again. A thread that was
     * stopped or replaced meanwhile tells nothing.
     */
    private synchronized void failed(Thread thread, String text) {
        if (thread != mConnectThread && thread != mConnectedThread) return;
        tell(Bluetooth.MESSAGE_TOAST, Bluetooth.TOAST, text);
        start();
    }

    private void tell(int what, String key, String text) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "close() failed", e);
        }
    }

    /**
     * Waits for a peer to connect, then hands the link on.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            BluetoothServerSocket serverSocket = null;
            try {
                serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = serverSocket;
        }

        @Override
        public void run() {
            if (mmServerSocket == null) return;
            BluetoothSocket socket;
            try {
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                Log.d(TAG, "accept() ended: " + e);
                return;
            }
            synchronized (BluetoothChatService.this) {
                if (mAcceptThread != this) {
                    // Connected by another way, or stopped, meanwhile
                    close(socket);
                    return;
                }
                connected(socket, socket.getRemoteDevice());
            }
        }

        void cancel() {
            interrupt();
            close(mmServerSocket);
        }
    }

    /**
     * Connects to a device, then hands the link on.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                failed(this, "Unable to connect device");
                return;
            }
            synchronized (BluetoothChatService.this) {
                if (mConnectThread != this) {
                    close(mmSocket);
                    return;
                }
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    /**
     * Carries the data of an open link: reads in a loop, writes on demand.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            while (true) {
                byte[] buffer = new byte[1024];
                int bytes;
                try {
                    bytes = mmSocket.getInputStream().read(buffer);
                    if (bytes < 0) throw new IOException("end of stream");
                } catch (IOException e) {
                    failed(this, "Device connection was lost");
                    return;
                }
                synchronized (BluetoothChatService.this) {
                    if (mConnectedThread != this) return;
                }
                mHandler.obtainMessage(Bluetooth.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
            }
        }

        void write(byte[] buffer) {
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write(buffer);
                out.flush();
                mHandler.obtainMessage(Bluetooth.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write() failed", e);
            }
        }

        void cancel() {
            interrupt();
            close(mmSocket);
        }
    }
}
