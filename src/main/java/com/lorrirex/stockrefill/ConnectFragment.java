/*
 * Lists Bluetooth devices (the paired ones, plus any a scan reports) and lets the user connect to
 * one of them. onResume takes the shared client from App, fills the adapter and registers a
 * found-device callback, and the scan button clears the list and starts a new scan. A row's
 * connect button opens a connection, or reuses an existing one, then asks the device for its
 * vending machine details. On a success status it stores the active device and settings and moves
 * to the slots screen.
 */
package com.lorrirex.stockrefill;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrirex.stockrefill.data.orm.VmBluetoothDevice;
import com.lorrirex.stockrefill.data.orm.VmSetting;
import com.lorrirex.stockrefill.data.response.VmResponse;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A simple {@link Fragment} subclass.
 */
public class ConnectFragment extends Fragment {

    /**
     * Shared client from App, set in onResume and again on every connect click; it is null until
     * the first onResume sets it.
     */
    private BluetoothClient btc;
    /**
     * Created in onViewCreated, before onResume runs, because onResume fills it straight away.
     */
    private BTDeviceAdapter deviceAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView rv = view.findViewById(R.id.devices);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(deviceAdapter = new BTDeviceAdapter());

        Button btnScan = view.findViewById(R.id.btnScan);
        btnScan.setOnClickListener(v -> {
            // Relies on btc having been set in onResume. The list empties at once; the scan adds
            // each device it finds.
            deviceAdapter.clearDevices();
            btc.startScan();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the activity or application is absent, btc stays unset and the list stays empty.
        if (getActivity() != null && getActivity().getApplication() != null) {
            btc = ((App) getActivity().getApplication()).getBtClient();
            if (btc.isBluetoothEnabled()) {
                deviceAdapter.clearDevices();
                // Paired devices are listed first, and each scan result is appended as a
                // one-element set. Nothing checks for addresses already in the list, so one device
                // can appear twice.
                deviceAdapter.setData(btc.getBondedDevices());
                btc.setOnDeviceFound(d -> deviceAdapter.setData(Collections.singleton(d)));
            } else {
                // With Bluetooth off, the list is not filled and no found-device callback is set;
                // the dialog's OK launches the system enable request.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Please enable Bluetooth");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 901);
                    System.exit(0);
                });
                builder.create().show();
            }
        }
    }

    public class BTDeviceAdapter extends RecyclerView.Adapter<BTDeviceAdapter.VH> {
        /**
         * Rows in display order; every change calls notifyDataSetChanged, which redraws the whole
         * list.
         */
        private final List<VmBluetoothDevice> devices = new ArrayList<>();

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ConnectFragment.this.getContext())
                    .inflate(R.layout.rv_item_device, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH vh, int position) {
            vh.bind(devices.get(position));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        public void addDevice(VmBluetoothDevice d) {
            devices.add(d);
            notifyDataSetChanged();
        }

        public void clearDevices() {
            devices.clear();
            notifyDataSetChanged();
        }

        /**
         * Copies only the name and address of each system device into a new VmBluetoothDevice; an
         * empty set adds nothing.
         */
        public void setData(Set<BluetoothDevice> bondedDevices) {
            for (BluetoothDevice d : bondedDevices) {
                VmBluetoothDevice device = new VmBluetoothDevice();
                device.name = d.getName();
                device.address = d.getAddress();
                addDevice(device);
            }
        }

        public class VH extends RecyclerView.ViewHolder {
            private final TextView tv;
            private final TextView tvVmDevice;
            private final Button button;
            /**
             * Set by bind and read by the click listener, so a recycled holder connects to the row
             * it currently shows.
             */
            private VmBluetoothDevice device;

            public VH(View view) {
                super(view);
                tv = view.findViewById(R.id.device_name);
                tvVmDevice = view.findViewById(R.id.tvVmDevice);
                button = view.findViewById(R.id.connect);

                button.setOnClickListener(v -> {
                    // Gray marks an attempt in progress; the text turns green on connect and red
                    // on failure.
                    tv.setTextColor(Color.GRAY);
                    button.setBackgroundColor(Color.GRAY);
                    ConnectFragment.this.btc = ((App) ConnectFragment.this.getActivity().getApplication()).getBtClient();
                    BluetoothClient.OnBluetoothConnected onBluetoothConnected = (bd) -> {
                        button.setText("Connected");
                        tv.setTextColor(Color.GREEN);
                        updateVmDevice(btc, bd);
                    };

                    // When this address is already connected, connect is skipped and the callback
                    // runs with the client's current device, so the VM lookup still happens.
                    if (ConnectFragment.this.btc.isNotConnected(device.address)) {
                        ConnectFragment.this.btc.connect(device.address, onBluetoothConnected, () -> {
                            tv.setTextColor(Color.RED);
                            Utils.Toast(ConnectFragment.this.getContext(), "Failed to connect", Toast.LENGTH_LONG);
                        });
                    } else {
                        onBluetoothConnected.run(ConnectFragment.this.btc.getConnectedDevice());
                    }
                });
            }

            public void bind(VmBluetoothDevice device) {
                this.device = device;
                // A null name leaves just the address, for example "" + address; otherwise the row
                // reads "name @ address".
                String name = device.name != null ? device.name + " @ " : "";
                String mac = device.address != null ? device.address : "";
                button.setBackgroundColor(Color.BLUE);
                tv.setText(name + mac);

                // Looks up a stored VM record by address; the label is cleared when none exists,
                // so a recycled row does not keep old text.
                VmBluetoothDevice vmDevice = VmBluetoothDevice.find(device.address);
                if (vmDevice != null) {
                    tvVmDevice.setText("VM:" + vmDevice.keycode + " (" + vmDevice.vmId + ")");
                } else {
                    tvVmDevice.setText("");
                }
            }

            private void updateVmDevice(BluetoothClient btc, BluetoothDevice bd) {
                btc.request(VmResponse.class, new BluetoothClient.HttpRequest("http://localhost:9090/i3d/vending/api/vm"),
                    (res) -> {
                        try {
                            // Only status "1" with a VM id is accepted; any other response does
                            // nothing and shows no message. A null field throws here and ends in
                            // the toast below.
                            if (res.status.equals("1") && res.vm.id != null) {
                                VmBluetoothDevice.setActiveDevice(bd, res.vm, res.settings.channel_code, res.settings.channel_description);
                                VmSetting setting = Select.from(VmSetting.class).first();
                                if (setting != null) {
                                    // Reusing the first stored setting's id makes the save
                                    // overwrite that row instead of adding another.
                                    res.settings.id = setting.id;
                                }
                                SugarRecord.save(res.settings);

                                // Navigation happens only after the device and settings are saved.
                                NavHostFragment.findNavController(ConnectFragment.this)
                                        .navigate(R.id.action_ConnectFragment_to_VmSlotsFragment);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Utils.Toast(ConnectFragment.this.getContext(), "Failed to verify as i3D VM", Toast.LENGTH_LONG);
                        }
                    }, () -> {
                        // The request's failure callback shows the same message as a parse
                        // failure.
                        Utils.Toast(ConnectFragment.this.getContext(), "Failed to verify as i3D VM", Toast.LENGTH_LONG);
                    });
            }
        }
    }
}
