// Stand-in for lmbluetoothsdk's BLE controller (the library is not served here), kept for
// BluetoothBLEClient, which nothing creates. It runs through Android's GATT API: connection
// states (3 connected, 4 disconnected), services, characteristics and data reach the listener on
// the main looper.
package co.lujun.lmbluetoothsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import co.lujun.lmbluetoothsdk.base.BaseListener;
import co.lujun.lmbluetoothsdk.base.BluetoothLEListener;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLEController extends BluetoothBase {
    private static BluetoothLEController instance;

    private BluetoothLEListener listener;
    private String readCharacteristic;
    private String writeCharacteristic;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    private int state;

    public static synchronized BluetoothLEController getInstance() {
        if (instance == null) instance = new BluetoothLEController();
        return instance;
    }

    public BluetoothLEController build(Context context) {
        setUp(context);
        return this;
    }

    public boolean isSupportBLE() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void setBluetoothListener(BluetoothLEListener listener) {
        this.listener = listener;
    }

    public void setReadCharacteristic(String uuid) {
        readCharacteristic = uuid;
    }

    public void setWriteCharacteristic(String uuid) {
        writeCharacteristic = uuid;
    }

    public int getConnectionState() {
        return state;
    }

    public BluetoothDevice getConnectedDevice() {
        return state == 3 ? gatt.getDevice() : null;
    }

    public void connect(String address) {
        gatt = find(address).connectGatt(context, false, callback);
    }

    public void disconnect() {
        if (gatt != null) gatt.disconnect();
    }

    public void write(byte[] data) {
        if (writer == null) return;
        writer.setValue(data);
        gatt.writeCharacteristic(writer);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            state = newState == BluetoothProfile.STATE_CONNECTED ? 3 : 4;
            post(state);
            if (state == 3) g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            List<BluetoothGattService> services = g.getServices();
            List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
            for (BluetoothGattService service : services) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    characteristics.add(c);
                    String id = c.getUuid().toString();
                    if (id.equalsIgnoreCase(writeCharacteristic)) writer = c;
                    if (id.equalsIgnoreCase(readCharacteristic)) g.setCharacteristicNotification(c, true);
                }
            }
            main.post(() -> {
                listener.onDiscoveringServices(services);
                listener.onDiscoveringCharacteristics(characteristics);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> listener.onReadData(c));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> listener.onWriteData(c));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            main.post(() -> listener.onDataChanged(c));
        }
    };

    @Override
    BaseListener listener() {
        return listener;
    }
}
