/*
 * Covers the pairing screen opened from Scan on the saved machines list, which starts with the
 * bonded devices. Connect sends the machine a request and stores its id, detail and CMS path. The
 * test then checks that pairing again keeps one settings row. Other tests cover a reply split into
 * small pieces, a scan that replaces the list with the devices it finds, a device that never
 * answers, and one that answers with something other than a machine's reply. Each failure is
 * reported by a toast and leaves the pairing screen on top.
 */
package com.lorrirex.stockrefill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import co.lujun.lmbluetoothsdk.BluetoothController;

import com.lorrirex.stockrefill.data.orm.VmBluetoothDevice;
import com.lorrirex.stockrefill.data.orm.VmSetting;
import com.orm.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PairTest extends HostTest {
    private MainActivity activity;

    /** Opens the pairing screen from the saved machines' Scan. */
    private RecyclerView openPairing() {
        // Launch saves no machine, so everything asserted after connecting comes from the
        // machine's reply.
        activity = Host.launch();
        activity.findViewById(R.id.btnScan).performClick();
        Host.await(() -> Host.current(activity) instanceof ConnectFragment);
        return activity.findViewById(R.id.devices);
    }

    @Test
    public void connectVerifiesStoresAndOpensTheSlotGrid() {
        View row = Host.row(openPairing(), 0);
        // Rows show name and address joined by " @ ", and the linked-machine text stays empty
        // until the device has been paired.
        assertEquals(Host.MACHINE_NAME + " @ " + Host.MACHINE_ADDRESS, Host.text(row, R.id.device_name));
        assertEquals("", Host.text(row, R.id.tvVmDevice));
        row.findViewById(R.id.connect).performClick();
        Host.await(() -> Host.current(activity) instanceof VmSlotsFragment);

        VmBluetoothDevice active = VmBluetoothDevice.getActiveDevice();
        assertEquals(Host.MACHINE_ADDRESS, active.address);
        assertEquals(Long.valueOf(12), active.vmId);
        assertEquals("Lobby / Head office / CH01", active.detail);
        // The stored CMS path is the one the host gave the machine, passed on in its reply.
        assertEquals(host.cms.url(), Select.from(VmSetting.class).first().cms_path);

        // Pairing again keeps the single settings row, and the row shows the linked machine.
        activity.onBackPressed();
        Host.await(() -> Host.current(activity) instanceof ConnectFragment);
        row = Host.row(activity.findViewById(R.id.devices), 0);
        // This row has no space after the colon, unlike the saved list's detail line.
        assertEquals("VM:VM0012 (12)", Host.text(row, R.id.tvVmDevice));
        row.findViewById(R.id.connect).performClick();
        Host.await(() -> Host.current(activity) instanceof VmSlotsFragment);
        assertEquals(1, Select.from(VmSetting.class).count());
    }

    @Test
    public void aReplyArrivingInSeveralChunksIsPutTogether() {
        BluetoothController.attach(Host.MACHINE_ADDRESS, (data, reply) -> host.machine.receive(data, whole -> {
            // The reply is handed over five bytes at a time. For 12 bytes that gives 0 to 4, 5 to
            // 9 and 10 to 11, where Math.min keeps the last piece inside the array. The client
            // must keep what has arrived until the whole frame is there.
            for (int i = 0; i < whole.length; i += 5) reply.accept(Arrays.copyOfRange(whole, i, Math.min(whole.length, i + 5)));
        }));
        Host.row(openPairing(), 0).findViewById(R.id.connect).performClick();
        Host.await(() -> Host.current(activity) instanceof VmSlotsFragment);
    }

    @Test
    public void scanListsTheDevicesFound() {
        RecyclerView devices = openPairing();
        // A layout pass first makes the bonded row a child, so the count of 0 afterwards shows
        // that the scan cleared it.
        Host.row(devices, 0);
        activity.findViewById(R.id.btnScan).performClick();
        assertTrue(host.adapter.isDiscovering());
        // The rows listed before the scan go at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, devices.getChildCount());
        BluetoothDevice found = host.device("Other VM", "AA:BB:CC:DD:EE:01");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        Host.await(() -> devices.getAdapter().getItemCount() == 1);
        assertEquals("Other VM @ AA:BB:CC:DD:EE:01", Host.text(Host.row(devices, 0), R.id.device_name));
    }

    @Test
    public void aDeviceThatDoesNotAnswerFailsToConnectAfterTheTimeout() {
        // Nothing is attached at this address, so the device never answers.
        host.bond("Printer", "AA:BB:CC:DD:EE:02");
        RecyclerView devices = openPairing();
        Host.row(devices, 1).findViewById(R.id.connect).performClick();
        // No toast at 39 seconds but one at 40, so the connect timeout falls within the 40th
        // second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceThatIsNoMachineFailsToVerify() {
        host.bond("Headset", "AA:BB:CC:DD:EE:03");
        BluetoothController.attach("AA:BB:CC:DD:EE:03", (data, reply) -> {
            // Only frames whose first byte is 3 get an answer, and that answer is a framed "HTTP
            // 404 Not found". Connecting works, but verifying fails.
            if (data[0] == 3) reply.accept(UtilsTest.frame("HTTP 404 Not found"));
        });
        RecyclerView devices = openPairing();
        Host.row(devices, 1).findViewById(R.id.connect).performClick();
        Host.await(() -> "Failed to verify as i3D VM".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.current(activity) instanceof ConnectFragment);
    }
}
