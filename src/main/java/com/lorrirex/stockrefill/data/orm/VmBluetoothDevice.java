/*
 * Stores known Bluetooth devices in the VM_BT_DEVICE table and tracks which one is active.
 * setActiveDevice clears the active flag on every row, then updates the row with the device's
 * address or creates a new one, fills it from the device, the Vm and the channel, and marks it
 * active. getActiveDevice reads that row back, and find looks a device up by address.
 */
package com.lorrirex.stockrefill.data.orm;

import android.bluetooth.BluetoothDevice;

import com.lorrirex.stockrefill.data.Vm;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

@Table(name="VM_BT_DEVICE")
public class VmBluetoothDevice {

    public Long id;
    public Long vmId;
    public String isVendingMachine;
    public String detail;

    public String name;
    public String address;
    public String keycode;

    public Boolean isActive;

    /**
     * Kept only on the object in memory and never written to the table.
     */
    @Ignore
    public Boolean isFound = false;

    public static void setActiveDevice(BluetoothDevice device, Vm vm, String channelCode, String channelDescription) {
        // Only one device may be active at a time
        String sql = "UPDATE VM_BT_DEVICE SET IS_ACTIVE = 0 WHERE IS_ACTIVE = 1";
        SugarRecord.executeQuery(sql);

        VmBluetoothDevice toSet = Select.from(VmBluetoothDevice.class).where(Condition.prop("ADDRESS").eq(device.getAddress())).first();
        // The vm id is set only on a new row; an existing row keeps the vm id it already has.
        if (toSet == null) {
            toSet = new VmBluetoothDevice();
            toSet.vmId = vm.id;
        }
        toSet.isVendingMachine = "1";
        toSet.detail = vm.remark + " / " + channelDescription + " / " + channelCode;
        toSet.name = device.getName();
        toSet.address = device.getAddress();
        toSet.keycode = vm.keycode;
        toSet.isActive = true;
        SugarRecord.save(toSet);
    }

    /**
     * Matches the flag that setActiveDevice stores; it returns the first match, or null when no
     * device has been made active.
     */
    public static VmBluetoothDevice getActiveDevice() {
        return Select.from(VmBluetoothDevice.class).where(Condition.prop("IS_ACTIVE").eq("1")).first();
    }

    public static VmBluetoothDevice find(String address) {
        return Select.from(VmBluetoothDevice.class)
                .where(Condition.prop("ADDRESS").eq(address))
                .limit("1").first();
    }
}
