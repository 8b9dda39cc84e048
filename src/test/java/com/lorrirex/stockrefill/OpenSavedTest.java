/*
 * Covers the saved machines list. A machine stored as if paired earlier is shown with its name and
 * detail, and tapping it connects, makes it the active device and opens the slot grid. A scan
 * broadcast for the same address recolours its name without leaving the list.
 */
package com.lorrirex.stockrefill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrirex.stockrefill.data.orm.VmBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSavedTest extends HostTest {

    @Test
    public void tappingASavedMachineVerifiesItAndOpensTheSlotGrid() {
        MainActivity activity = host.launchWithSavedMachine();
        View row = Host.row(activity.findViewById(R.id.devices), 0);
        assertEquals(Host.MACHINE_NAME, Host.text(row, R.id.tvBtName));
        // The detail line is built from the saved keycode VM0012 and vmId 12, with a space after
        // the colon.
        assertEquals("VM: VM0012 (12)", Host.text(row, R.id.tvDeviceDetail));
        row.performClick();
        Host.await(() -> Host.current(activity) instanceof VmSlotsFragment);
        // The machine was saved with isActive false, so being the active device now shows that
        // opening it set the flag.
        assertEquals(Host.MACHINE_ADDRESS, VmBluetoothDevice.getActiveDevice().address);
    }

    @Test
    public void devicesSeenByTheScanAreMarked() {
        MainActivity activity = host.launchWithSavedMachine();
        RecyclerView devices = activity.findViewById(R.id.devices);
        TextView name = Host.row(devices, 0).findViewById(R.id.tvBtName);
        // Dark grey marks a saved machine that has not been seen. After the ACTION_FOUND broadcast
        // for its address, the test waits for blue.
        assertEquals(Color.DKGRAY, name.getCurrentTextColor());
        BluetoothDevice seen = host.device(Host.MACHINE_NAME, Host.MACHINE_ADDRESS);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, seen));
        Host.await(() -> ((TextView) Host.row(devices, 0).findViewById(R.id.tvBtName)).getCurrentTextColor() == Color.BLUE);
        assertTrue(Host.current(activity) instanceof VmDevicesFragment);
    }
}
