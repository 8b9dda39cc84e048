package com.lorrirex.stockrefill;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.lmbluetoothsdk.BluetoothController;

import com.lorrirex.stockrefill.data.orm.VmBluetoothDevice;
import com.lorrirex.stockrefill.data.orm.VmProduct;
import com.lorrirex.stockrefill.data.orm.VmProductImage;
import com.lorrirex.stockrefill.data.orm.VmSlot;
import com.orm.SugarRecord;
import com.orm.query.Select;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.Cms;
import standin.VendingMachine;

/**
 * The host's part, for the start and the tests: Bluetooth on, the vending machine stand-in bonded
 * under a name and address and attached there, the CMS stand-in serving.
 */
public class Host {
    public static final String MACHINE_NAME = "i3D-VM-12";
    public static final String MACHINE_ADDRESS = "00:11:22:33:44:55";

    public final VendingMachine machine;
    public final Cms cms;
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    public Host() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
        machine = new VendingMachine(Paths.get("stubs/standin/machine.json"));
        cms = new Cms(machine, Paths.get("stubs/standin/files"));
        machine.setCmsPath(cms.url());
        bond(MACHINE_NAME, MACHINE_ADDRESS);
        BluetoothController.attach(MACHINE_ADDRESS, machine);
    }

    /** Bonds a device of that name and address with the adapter. */
    public BluetoothDevice bond(String name, String address) {
        BluetoothDevice device = device(name, address);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    public BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    public void stop() {
        cms.stop();
    }

    /** Starts the app as the launcher does. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> current(activity) != null);
        return activity;
    }

    /** Stores the machine as an earlier pairing would have, then starts the app. */
    public MainActivity launchWithSavedMachine() {
        VmBluetoothDevice saved = new VmBluetoothDevice();
        saved.name = MACHINE_NAME;
        saved.address = MACHINE_ADDRESS;
        saved.detail = "Lobby / Head office / CH01";
        saved.keycode = "VM0012";
        saved.vmId = 12L;
        saved.isActive = false;
        SugarRecord.save(saved);
        return launch();
    }

    /** Opens the saved machine's slot grid and waits for its refresh to store slots, products and images. */
    public MainActivity openSlotGrid() {
        MainActivity activity = launchWithSavedMachine();
        row(activity.findViewById(R.id.devices), 0).performClick();
        await(() -> current(activity) instanceof VmSlotsFragment && Select.from(VmSlot.class).count() == 4
                && Select.from(VmProduct.class).count() == 3 && Select.from(VmProductImage.class).count() == 2);
        return activity;
    }

    /** Opens the stock list of the grid cell at that position and waits for its stocks. */
    public MainActivity openStocks(int cell) {
        MainActivity activity = openSlotGrid();
        row(activity.findViewById(R.id.rvSlots), cell).performClick();
        await(() -> current(activity) instanceof VmStocksFragment
                && !((TextView) activity.findViewById(R.id.tvStockCount)).getText().toString().isEmpty());
        return activity;
    }

    /** Opens add stock from the stock list of slot A1. */
    public MainActivity openAddStock() {
        MainActivity activity = openStocks(0);
        activity.findViewById(R.id.btnAddStock).performClick();
        await(() -> current(activity) instanceof VmAddStockFragment);
        return activity;
    }

    public static void type(AppCompatActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The latest dialog, once it shows that message. */
    public static AlertDialog dialog(String message) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The row at that position, after a layout pass. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The screen on top of the navigation graph. */
    public static Fragment current(AppCompatActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Runs the main looper until the condition holds, while the link and HTTP threads work. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
