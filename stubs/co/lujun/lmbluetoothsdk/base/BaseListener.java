// Stand-in for lmbluetoothsdk (not served here): the events that the classic and BLE listeners
// share.
package co.lujun.lmbluetoothsdk.base;

import android.bluetooth.BluetoothDevice;

public interface BaseListener {
    void onActionStateChanged(int preState, int state);

    void onActionDiscoveryStateChanged(String discoveryState);

    void onActionScanModeChanged(int preScanMode, int scanMode);

    void onBluetoothServiceStateChanged(int state);

    void onActionDeviceFound(BluetoothDevice device, short rssi);
}
