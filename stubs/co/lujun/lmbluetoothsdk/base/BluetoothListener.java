// Stand-in for lmbluetoothsdk's classic listener (the library is not served here).
package co.lujun.lmbluetoothsdk.base;

import android.bluetooth.BluetoothDevice;

public interface BluetoothListener extends BaseListener {
    void onReadData(BluetoothDevice device, byte[] data);
}
