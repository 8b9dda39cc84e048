/*
 * Exchanges request/response messages with a BLE device through the lmbluetoothsdk controller. A
 * request is serialised as JSON wrapped in >>>HTTP … <<<, written to the write characteristic, and
 * the reply arrives as notifications that a Buffer reassembles and parses into the caller's type.
 * connect stores callbacks and arms a timeout that service discovery cancels; discovery also
 * records the device that request reconnects to. init must run first, since every method uses the
 * controller it builds, and setActivity must be called before replies arrive, because results are
 * posted to that activity's UI thread.
 */
package com.lorrirex.stockrefill;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import co.lujun.lmbluetoothsdk.BluetoothLEController;
import co.lujun.lmbluetoothsdk.base.BluetoothLEListener;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothBLEClient {
    private static String LOG = "BT_CLIENT";
    private static final String SERVICE_ID = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXXX";
    private static final String WRITE_CHARACTERISTIC_ID = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXXX";
    private static final String READ_CHARACTERISTIC_ID = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXXX";
    /**
     * Set only when services are discovered; request reconnects to this device's address, so a
     * request needs a prior successful connect.
     */
    private BluetoothDevice connectedDevice;
    private BluetoothLEController mBLEController;
    private AppCompatActivity activity;
    UUID uuid;
    /**
     * Receiver for the current request's reply: each request replaces it, and it stays null until
     * the first one, which onDataChanged checks.
     */
    private Buffer buffer;

    /**
     * Frame markers for toBuffer: four STX bytes in a row restart a frame and four ETX bytes in a
     * row complete it.
     */
    private int STX = 2;
    private int ETX = 3;

    /**
     * 3 is the connected state. Otherwise it reconnects to the last device and retries the same
     * request once connected; if the reconnect times out, onFail runs.
     */
    public <T> void request(Class<T> responseType, HttpRequest httpRequest, OnResponseCompleted cb, Runnable onFail) {
        Log.d(LOG, "request() curr conn state:" + mBLEController.getConnectionState() + mBLEController.isAvailable());
        // 3 = connected
        if (mBLEController.getConnectionState() != 3) {
            Log.d(LOG, "RECONNECT BT");
            // The retry re-enters request, so the state check runs again before anything is
            // written.
            connect(connectedDevice.getAddress(), device -> {
                request(responseType, httpRequest, cb, onFail);
            }, onFail);
            return;
        }
        // Kept in a field rather than captured, so a newer request's callback replaces this one
        // even for a reply still in flight.
        onResponseCompleted = cb;

        // Wraps onFail so it runs on the UI thread only while an activity is set; the same wrapper
        // serves as the timeout and as the failure path of the buffer below.
        onRequestFail = () -> {
            if (activity != null && activity.getApplicationContext() != null) {
                activity.runOnUiThread(onFail);
            }
        };

        // If no reply is parsed or rejected within 60 000 ms, onFail runs; both buffer outcomes
        // remove this callback first.
        handler.postDelayed(onRequestFail, 60000);

        // Overrides the no-op hooks of Buffer, which its receive methods call once a full reply is
        // assembled.
        buffer = new Buffer() {
            @Override
            void onComplete(String data) {
                try {
                    // A body that does not fit responseType throws an IOException (Jackson's
                    // JsonProcessingException is one) and is routed to onFail.
                    T result = Json.getJsonMapper().readValue(data, responseType);
                    handler.removeCallbacks(onRequestFail);
                    activity.runOnUiThread(() -> {

                        // only deliver while the activity still has a context
                        if (activity.getApplicationContext() != null) {
                            onResponseCompleted.run(result);
                        } else {
                            Log.e(LOG, "Context IS NULL");
                        }

                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // Calls the overridden onFail below, so a parse error ends like a device error
                    // and the message is not passed on.
                    onFail(e.getMessage());
                }
            }

            @Override
            void onFail(String error) {
                handler.removeCallbacks(onRequestFail);
                activity.runOnUiThread(() -> {

                    // only deliver while the activity still has a context
                    if (activity.getApplicationContext() != null) {
                        onRequestFail.run();
                    } else {
                        Log.e(LOG, "Context IS NULL");
                    }
                });
            }
        };

        mBLEController.write(httpRequest.toString().getBytes());
    }

    /**
     * Serialised whole by Jackson, so the public fields method, url and data become the JSON keys
     * the device receives.
     */
    public static class HttpRequest {
        public String method = "GET";
        public String url;
        public Object data;

        public HttpRequest(String url) {
            this.url = url;
        }

        /**
         * Supplying a body makes it a POST; the one-argument constructor keeps GET with null data.
         */
        public HttpRequest(String url, Object data) {
            this.url = url;
            this.data = data;
            this.method = "POST";
        }

        @Override
        public String toString() {
            try {
                // If serialisation fails the empty string is returned, and request then writes
                // zero bytes.
                return ">>>HTTP " + Json.getJsonMapper().writeValueAsString(this) + "<<<";
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Two receive paths: collectStringBuffer handles text chunks delimited by >>> and <<<, and
     * toBuffer handles a compressed byte stream framed by STX and ETX runs.
     */
    private class Buffer {
        private List<Byte> byteBuffer = new ArrayList();
        private StringBuffer dataBuffer = new StringBuffer();
        boolean isCompleted = false;

        /**
         * While fewer than four bytes are held it returns zeros, which match neither STX (2) nor
         * ETX (3), so a short buffer never counts as a marker.
         */
        private byte[] lastFour() {
            byte[] array = new byte[4];
            if (byteBuffer.size() < 4) return array;
            array[0] = byteBuffer.get(byteBuffer.size() - 4);
            array[1] = byteBuffer.get(byteBuffer.size() - 3);
            array[2] = byteBuffer.get(byteBuffer.size() - 2);
            array[3] = byteBuffer.get(byteBuffer.size() - 1);
            return array;
        }

        private boolean isStx() {
            byte[] last4 = lastFour();
            return last4[0] == STX && last4[1] == STX && last4[2] == STX && last4[3] == STX;
        }

        private boolean isEtx() {
            byte[] last4 = lastFour();
            return last4[0] == ETX && last4[1] == ETX && last4[2] == ETX && last4[3] == ETX;
        }

        /**
         * Each notification is one chunk. Example: chunks >>>HTTP OK {"a" and :1}<<< first start a
         * new dataBuffer, then append and complete with body {"a":1}; a chunk carrying both
         * markers is handled at once.
         */
        private void collectStringBuffer(String data) {
            //request, response
            if (data.startsWith(">>>") && data.endsWith("<<<")) {
                String d = data.replace(">>>", "").replace("<<<", "");
                // Anything other than an HTTP OK reply fails with an empty message.
                if (d.startsWith("HTTP OK")) {
                    onComplete(d.replace("HTTP OK ", ""));
                } else {
                    onFail("");
                }
            } else if (data.startsWith(">>>")) {
                String d = data.replace(">>>", "");
                // A start marker discards any partial reply collected before it.
                dataBuffer = new StringBuffer(d);

            } else if (data.endsWith("<<<")) {
                String d = data.replace("<<<", "");
                dataBuffer.append(d);

                String collected = dataBuffer.toString();

                //collected data buffer callback
                if (collected.startsWith("HTTP OK")) {
                    onComplete(collected.replace("HTTP OK ", ""));
                } else {
                    onFail("");
                }
            } else {
                // Middle chunks are appended to whatever was started; before any start marker they
                // go into the initial empty buffer.
                dataBuffer.append(data);
            }
        }

        public void toBuffer(byte[] buffer) {
            String strData = "";

            // Markers are checked after every byte, so a run of four STX clears everything
            // including the markers, and the frame is what follows.
            for (int c = 0; c < buffer.length; c++) {
                byteBuffer.add(buffer[c]);

                if (isStx()) {
                    byteBuffer.clear();
                    isCompleted = false;
                }

                // The ETX bytes remain in byteBuffer and are passed to decompress with the
                // payload.
                if (isEtx()) {
                    isCompleted = true;
                }
            }

            if (isCompleted) {
                try {
                    byte[] msg = new byte[byteBuffer.size()];
                    int c = 0;
                    for (byte m : byteBuffer) {
                        msg[c++] = m;
                    }

                    strData = Utils.decompress(msg);
                    Log.d(LOG, "recv: complete: " + strData);

                    if (strData.startsWith("HTTP OK")) {
                        // substring(7) drops exactly the seven characters of HTTP OK; a following
                        // space, if any, stays in the body.
                        onComplete(strData.substring(7)); // remove HTTP OK
                    } else {
                        onFail(strData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFail(e.getMessage());
                }
            }

        }

        void onComplete(String data) {

        }

        void onFail(String errorMsg) {

        }
    }

    private Runnable onRequestFail;

    /**
     * Bound to the main looper, so the connect and request timeouts fire on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable onBluetoothConnectFail;
    private OnBluetoothConnected onBluetoothConnected;

    /**
     * The callbacks are held in fields, so a later connect replaces them. The failure runnable is
     * posted to run after 40 s unless the device's services are found first.
     */
    public void connect(String address, OnBluetoothConnected onBluetoothConnected, Runnable onBluetoothConnectFail) {
        this.onBluetoothConnected = onBluetoothConnected;
        this.onBluetoothConnectFail = onBluetoothConnectFail;

        mBLEController.connect(address);
        handler.postDelayed(onBluetoothConnectFail, 40000);
    }

    public void startScan() {
        mBLEController.startScan();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return mBLEController.getBondedDevices();
    }

    /**
     * After this disconnect the next request sees a non-connected state and reconnects to
     * connectedDevice first.
     */
    public void onActivityPause() {
        if (activity != null && mBLEController != null) {
            mBLEController.disconnect();
        }
    }

    public boolean isNotConnected(String macAddress) {
        return !isConnectedTo(macAddress);
    }

    /**
     * Asks the controller for its current device rather than using connectedDevice, so it reflects
     * the live link; the address must match exactly as a string.
     */
    public boolean isConnectedTo(String macAddress) {
        BluetoothDevice connDev = mBLEController.getConnectedDevice();
        return connDev != null && connDev.getAddress().equals(macAddress);
    }

    public BluetoothDevice getConnectedDevice() {
        return mBLEController.getConnectedDevice();
    }

    public boolean isBluetoothEnabled() {
        return mBLEController.isEnabled();
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    private OnResponseCompleted onResponseCompleted;

    /**
     * Callbacks from the controller; only service discovery and data changes alter state, the rest
     * only log.
     */
    private BluetoothLEListener mBluetoothLEListener = new BluetoothLEListener() {

        @Override
        public void onDiscoveringCharacteristics(List<BluetoothGattCharacteristic> characteristics) {
            for (BluetoothGattCharacteristic temp : characteristics) {
                Log.d(LOG, "onDiscoveringCharacteristics - characteristic : " + temp.getUuid());
            }
        }

        /**
         * Once the services are found, the characteristics can be written: the link counts as
         * connected and the connect callback runs.
         */
        @Override
        public void onDiscoveringServices(List<BluetoothGattService> services) {
            for (BluetoothGattService temp : services) {
                Log.d(LOG, "onDiscoveringServices - service : " + temp.getUuid());
                // HELLO is written once per discovered service.
                mBLEController.write("HELLO".getBytes());

            }
            connectedDevice = mBLEController.getConnectedDevice();
            // Cancels the 40 s failure callback armed by connect.
            handler.removeCallbacks(onBluetoothConnectFail);
            if (onBluetoothConnected != null) {
                // The activity must be set by now, because the callback is dispatched through its
                // UI thread.
                activity.runOnUiThread(() -> onBluetoothConnected.run(connectedDevice));
            }
        }

        @Override
        public void onReadData(BluetoothGattCharacteristic gattCharacteristic) {
            Log.d(LOG, "onReadData  : " + new String(gattCharacteristic.getValue()));
        }

        @Override
        public void onWriteData(BluetoothGattCharacteristic gattCharacteristic) {
            Log.d(LOG, "onWriteData  : " + new String(gattCharacteristic.getValue()));
        }

        @Override
        public void onDataChanged(BluetoothGattCharacteristic gattCharacteristic) {
            // A notification may answer the HELLO written before any request.
            if (buffer != null) {
                // Reads the value as a string from offset 0 and passes it to collectStringBuffer,
                // so replies take the text path, not toBuffer.
                buffer.collectStringBuffer(gattCharacteristic.getStringValue(0));
            }
        }

        @Override
        public void onActionStateChanged(int preState, int state) {
            Log.d(LOG, "onActionStateChanged: " + state);
        }

        @Override
        public void onActionDiscoveryStateChanged(String discoveryState) {
            if (discoveryState.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Log.d(LOG, "onActionDiscoveryStateChanged() : ACTION_DISCOVERY_STARTED");
            } else if (discoveryState.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d(LOG, "onActionDiscoveryStateChanged() : ACTION_DISCOVERY_FINISHED");
            }
        }

        @Override
        public void onActionScanModeChanged(int preScanMode, int scanMode) {
            Log.d(LOG, "onActionScanModeChanged:  " + scanMode);
        }

        @Override
        public void onBluetoothServiceStateChanged(int state) {
            Log.d(LOG, "onBluetoothServiceStateChanged:  " + Utils.transConnStateAsString(state));
        }


        @Override
        public void onActionDeviceFound(BluetoothDevice device, short rssi) {
            Log.d(LOG, device.getName() + "@" + device.getAddress());
        }
    };

    /**
     * Builds the shared controller, registers the listener and sets both characteristics before
     * anything else. If Bluetooth is disabled it returns after that setup without opening
     * Bluetooth or listing bonded devices.
     */
    public void init(Context context) {
        uuid = UUID.fromString("6b36e854-9fa7-4139-aa04-7b2c5d873a5b");

        mBLEController = BluetoothLEController.getInstance().build(context);

        if (mBLEController.isSupportBLE()) {
            Log.d(LOG, "Support BLE");
        }

        mBLEController.setBluetoothListener(mBluetoothLEListener);
        mBLEController.setReadCharacteristic(READ_CHARACTERISTIC_ID);
        mBLEController.setWriteCharacteristic(WRITE_CHARACTERISTIC_ID);


        if (!mBLEController.isEnabled()) {
            return;
        }
        mBLEController.openBluetooth();

        for (BluetoothDevice device : mBLEController.getBondedDevices()) {
            Log.d(LOG, "bonded:" + device.getName() + " mac:" + device.getAddress());
        }
    }

    public interface OnDeviceFound {
        public void run(BluetoothDevice device);

    }

    private OnDeviceFound onDeviceFound;

    public void setOnDeviceFound(OnDeviceFound onDeviceFound) {
        this.onDeviceFound = onDeviceFound;
    }

    public interface OnBluetoothConnected {
        public void run(BluetoothDevice device);
    }

    /**
     * Receives the parsed result typed as Object; the caller casts it to the responseType it
     * passed to request.
     */
    public interface OnResponseCompleted {
        public void run(Object data);
    }
}
