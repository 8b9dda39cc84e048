// Stand-in for lmbluetoothsdk (not served here): what the classic and BLE controllers share.
// Adapter state, bonded devices and discovery come from Android's BluetoothAdapter; its broadcasts
// (found devices among them) reach the controller's listener on the main looper.
package co.lujun.lmbluetoothsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import co.lujun.lmbluetoothsdk.base.BaseListener;

import java.util.Set;

abstract class BluetoothBase {
    Context context;
    BluetoothAdapter adapter;
    Handler main;

    void setUp(Context context) {
        this.context = context.getApplicationContext();
        adapter = BluetoothAdapter.getDefaultAdapter();
        main = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                BaseListener listener = listener();
                if (listener == null) return;
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    listener.onActionDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                            intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    listener.onActionStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1),
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
                } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                    listener.onActionScanModeChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1),
                            intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1));
                } else {
                    listener.onActionDiscoveryStateChanged(action);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    abstract BaseListener listener();

    /** Reports a connection state to the listener, posted to the main looper. */
    void post(int state) {
        main.post(() -> {
            BaseListener listener = listener();
            if (listener != null) listener.onBluetoothServiceStateChanged(state);
        });
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void openBluetooth() {
        if (!adapter.isEnabled()) adapter.enable();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

    public void startScan() {
        adapter.startDiscovery();
    }

    /** The bonded device at that address (it knows its name), else the adapter's remote device. */
    BluetoothDevice find(String address) {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equals(address)) return device;
        }
        return adapter.getRemoteDevice(address);
    }
}
