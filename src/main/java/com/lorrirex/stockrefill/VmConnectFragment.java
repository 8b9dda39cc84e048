/*
 * Finds and connects to a vending machine over Bluetooth and confirms it is one before moving on.
 * Bonded devices fill the list on resume, and the scan button clears the list and appends devices
 * as the BluetoothClient reports them. Tapping a row connects through the app's shared client, or
 * reuses an existing connection. It then requests the machine's vm info over the link. A status of
 * "1" with a VM id marks the device active, saves the settings as the one local VmSetting row, and
 * navigates to the slots screen.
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

public class VmConnectFragment extends Fragment {

    private BTDeviceAdapter deviceAdapter;
    /**
     * Fetched from the App in onResume; the scan button and the device-found callback both depend
     * on it.
     */
    private BluetoothClient btc;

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

        Button button = view.findViewById(R.id.btnScan);
        button.setOnClickListener(e -> {
            // Clearing also removes the bonded devices listed in onResume, so after a scan the
            // list holds only devices reported by the callback set in onResume.
            deviceAdapter.clearDevices();
            btc.startScan();
                });
    }

    public void onResume() {
        super.onResume();
        if(getActivity() != null && getActivity().getApplication() != null) {

            btc = ((App) getActivity().getApplication()).getBtClient();

            if(btc.isBluetoothEnabled()) {
                deviceAdapter.clearDevices();
                // The list is cleared first because setData appends, so each resume starts from
                // the current bonded set.
                deviceAdapter.setData(btc.getBondedDevices());
                // Each found device is wrapped in a one-element set and appended to the list.
                btc.setOnDeviceFound(d -> deviceAdapter.setData(Collections.singleton(d)));

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Please enable Bluetooth");
                builder.setPositiveButton("OK", (dialog, i) -> {
                    dialog.dismiss();

                    // The enable request is started and the process is ended right after with
                    // System.exit, so no code in this fragment runs after it.
                    Intent btEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(btEnable, 901);

                    System.exit(0);
                });

                builder.create().show();
            }
        }
    }


    /**
     * Wraps platform BluetoothDevice objects in VmBluetoothDevice holders that carry only a name
     * and an address; these holders are not saved here.
     */
    public class BTDeviceAdapter extends RecyclerView.Adapter<BTDeviceAdapter.VH> {

        private final List<VmBluetoothDevice> devices = new ArrayList<>();

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.rv_item_dev_bluetooth, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            holder.bind(devices.get(position));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        public void addDevice(VmBluetoothDevice device) {
            devices.add(device);
            notifyDataSetChanged();
        }

        public void clearDevices() {
            devices.clear();
            notifyDataSetChanged();
        }

        /**
         * Appends to the current list rather than replacing it, and a device name may be null.
         */
        public void setData(Set<BluetoothDevice> list) {
            for(BluetoothDevice device : list) {
                VmBluetoothDevice vmDev = new VmBluetoothDevice();
                vmDev.name = device.getName();
                vmDev.address = device.getAddress();

                this.addDevice(vmDev);
            }
        }

        public class VH extends RecyclerView.ViewHolder {

            private VmBluetoothDevice device;

            private final TextView tvDeviceName;

            private final Button button;

            public VH(@NonNull View itemView) {

                super(itemView);

                tvDeviceName = itemView.findViewById(R.id.tvDeviceName);

                button = itemView.findViewById(R.id.connect);
                // Gray marks a connection in progress, green a success and red a failure. If the
                // address is already connected, the success path runs at once with the connected
                // device.
                button.setOnClickListener(e -> {
                    tvDeviceName.setTextColor(Color.GRAY);
                    button.setBackgroundColor(Color.GRAY);
                    // The client is fetched again from the App here, so a click does not rely on
                    // the value stored at onResume.
                    btc = ((App) getActivity().getApplication()).getBtClient();

                    BluetoothClient.OnBluetoothConnected onBluetoothConnected = (BluetoothDevice dev) -> {
                        button.setText("Connected");
                        tvDeviceName.setTextColor(Color.GREEN);
                        updateVmDevice(btc, dev);
                    };

                    if(btc.isNotConnected(device.address)) {
                        btc.connect(device.address, onBluetoothConnected, () -> {
                            tvDeviceName.setTextColor(Color.RED);
                            Utils.Toast(getContext(), "Failed to connect", Toast.LENGTH_LONG);

                        });
                    } else {
                        onBluetoothConnected.run(btc.getConnectedDevice());
                    }
                });

            }

            public void bind(VmBluetoothDevice device) {
                this.device = device;

                // A null name shows only the address; otherwise the name is on its own line above
                // the address.
                String name = device.name != null ? device.name + "\n" : "";
                String address = device.address != null ? device.address : "";

                // Bind resets the button colour because view holders are recycled between rows.
                button.setBackgroundColor(Color.BLUE);

                tvDeviceName.setText(name + address);

            }

            private void updateVmDevice(BluetoothClient btc, BluetoothDevice device) {
                // Asks the connected machine for its vm record over the same BluetoothClient
                // request path used elsewhere in the app.
                btc.request(VmResponse.class,
                        new BluetoothClient.HttpRequest("http://localhost:9090/i3d/vending/api/vm"),
                        response -> {

                            try {
                                // Only status "1" with a non-null vm.id proceeds; any other answer
                                // ends here with no message.
                                if(response.status.equals("1")) {
                                    if (response.vm.id != null) {

                                        // response.settings must be present. Any exception is
                                        // caught below and shown as a failed verification.
                                        VmBluetoothDevice.setActiveDevice(device, response.vm, response.settings.channel_code, response.settings.channel_description);

                                        VmSetting settings = Select.from(VmSetting.class).first();

                                        if(settings != null) {
                                            // replace id to update existing settings record (workaround)
                                            response.settings.id = settings.id;
                                        }


                                        // After the id swap above, save updates the existing row
                                        // instead of inserting a second one.
                                        SugarRecord.save(response.settings);

                                        // Navigation happens only after the active device and
                                        // settings are stored, because the slot and stock screens
                                        // read them.
                                        NavHostFragment.findNavController(VmConnectFragment.this)
                                                .navigate(R.id.action_ConnectFragment_to_VmSlotsFragment);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                Utils.Toast(getContext(), "Failed to verify as i3D VM", Toast.LENGTH_LONG);
                            }
                        },
                        () -> Utils.Toast(getContext(), "Failed to verify as i3D VM", Toast.LENGTH_LONG));
            }
        }
    }
}
