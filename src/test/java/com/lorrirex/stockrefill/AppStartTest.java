/*
 * Checks what the first screen does in two cases. When a Host is built first, Bluetooth is on, the
 * permissions are granted, and no dialog appears. Without a Host, the adapter keeps its default
 * off state and the app asks for Bluetooth to be enabled. In both cases the saved machines list is
 * on top.
 */
package com.lorrirex.stockrefill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensTheSavedMachines() throws Exception {
        // The Host is built before the activity so that the adapter is enabled and the permissions
        // are granted when onCreate sets up Bluetooth.
        Host host = new Host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> Host.current(activity) != null);
        assertTrue(Host.current(activity) instanceof VmDevicesFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // This class does not extend HostTest, so the test stops the host's CMS itself.
        host.stop();
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please enable Bluetooth", shadowOf(dialog).getMessage().toString());
        assertTrue(Host.current(activity) instanceof VmDevicesFragment);
    }
}
