// Stand-in for lmbluetoothsdk's BLE listener (the library is not served here).
package co.lujun.lmbluetoothsdk.base;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface BluetoothLEListener extends BaseListener {
    void onDiscoveringCharacteristics(List<BluetoothGattCharacteristic> characteristics);

    void onDiscoveringServices(List<BluetoothGattService> services);

    void onReadData(BluetoothGattCharacteristic characteristic);

    void onWriteData(BluetoothGattCharacteristic characteristic);

    void onDataChanged(BluetoothGattCharacteristic characteristic);
}
