/*
 * Lists the stored vending-machine Bluetooth devices, highlights those the shared BluetoothClient
 * reports as found, and on a tap connects to the chosen device, asks it for its VM record, stores
 * the reply and moves to the stock summary screen. onViewCreated builds the list and the scan
 * button. onResume reloads the rows from the SugarORM table each time the fragment returns and
 * registers onDeviceFound with the client. The inner adapter's view holders share the fragment's
 * root view, progress bar and client field: they dim the view with fadeOut while a connection or
 * request runs and call fadeIn when it ends.
 */
package com.lorrirex.stockrefill;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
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
import java.util.List;

public class VmDevicesFragment extends Fragment {

    /**
     * Root view saved in onViewCreated; fadeOut and fadeIn change its alpha, so they need
     * onViewCreated to have run first.
     */
    private View view;
    /**
     * After setData the adapter holds this same list object, so onDeviceFound's running index
     * matches adapter positions.
     */
    private List<VmBluetoothDevice> devices = new ArrayList<>();
    private ProgressBar progressBar;
    private VmBtDeviceAdapter deviceAdapter;
    /**
     * Fetched from the App on every resume and fetched again on each tap.
     */
    private BluetoothClient btc;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vm_devices, container, false);
    }

    /**
     * Half alpha marks a connection or VM check in progress; fadeIn restores full alpha.
     */
    public void fadeOut() {
        view.setAlpha(0.5f);
    }

    public void fadeIn() {
        view.setAlpha(1.0f);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        // Setup UI
        progressBar = view.findViewById(R.id.pb);

        // Recycle Device List
        RecyclerView rv = view.findViewById(R.id.devices);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        deviceAdapter = new VmBtDeviceAdapter();
        rv.setAdapter(deviceAdapter);

        // Btn Scan
        Button btnScan = view.findViewById(R.id.btnScan);
        btnScan.setOnClickListener((v) -> {
            NavHostFragment.findNavController(VmDevicesFragment.this)
                    .navigate(R.id.action_VmDevicesFragment_to_ConnectFragment);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the spinner and restores alpha on every return, so state left by an earlier tap
        // does not carry over.
        this.progressBar.setVisibility(View.INVISIBLE);

        this.fadeIn();

        // Without an attached activity there is no App to get the client from, so nothing is
        // loaded.
        if(getActivity() == null || getActivity().getApplication() == null) return;

        btc = ((App) getActivity().getApplication()).getBtClient();

        // A missing client or disabled Bluetooth shows a dialog instead of the list; its OK button
        // asks the system to enable Bluetooth and then calls System.exit(0).
        if (btc == null || btc.isBluetoothEnabled() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Please enable Bluetooth");
            builder.setPositiveButton("OK", (dialog, id) -> {
                dialog.dismiss();
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 901);
                System.exit(0);
            });
            builder.create().show();
        } else {
            // The adapter's current list is emptied before the stored devices replace it; setData
            // below triggers the redraw.
            deviceAdapter.clearDevices();
            devices = Select.from(VmBluetoothDevice.class).list();
            // With no stored device, a placeholder row shows the hint. It has only detail set,
            // with no name, address or keycode, so tapping it connects to nothing.
            if (devices == null || devices.isEmpty()) {
                devices = new ArrayList<>();
                VmBluetoothDevice device = new VmBluetoothDevice();
                device.detail = "No device yet. Please add vending machine.";
                devices.add(device);
            }

            deviceAdapter.setData(devices);
            // Registered after setData so found reports are matched against the rows just loaded;
            // each resume registers it again.
            btc.setOnDeviceFound(this::onDeviceFound);
        }
    }

    /**
     * Compares the found device's address with each row and redraws only the matching rows. A
     * match in the third row calls notifyItemChanged(2). The placeholder row has a null address,
     * so equals is false and it is never marked. Duplicate addresses mark every matching row.
     */
    private void onDeviceFound(BluetoothDevice device) {
        Log.d("Scan", "Found:" + device.getName() + "@" + device.getAddress());
        int index = 0;
        for(VmBluetoothDevice dev: devices){
            if(device.getAddress().equals(dev.address)) {
                dev.isFound = true;
                deviceAdapter.notifyItemChanged(index);
            }
            index++;
        }
    }

    /**
     * Inner class, so it reads the fragment's context, progress bar and client directly.
     */
    public class VmBtDeviceAdapter extends RecyclerView.Adapter<VmBtDeviceAdapter.VH>{

        private List<VmBluetoothDevice> devices = new ArrayList<>();

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.rv_item_dev_vending, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            holder.bind(devices.get(position));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Keeps the caller's list rather than a copy, so isFound flags set later on that list show
         * up when a row is redrawn.
         */
        public void setData(List<VmBluetoothDevice> devices){
            this.devices = devices;
            notifyDataSetChanged();
        }

        /**
         * Clears without notifying; onResume follows this with setData, which does notify.
         */
        public void clearDevices() {
          this.devices.clear();
        }

        public class VH extends RecyclerView.ViewHolder{

            private final TextView tvBtName;
            private final TextView tvVmName;
            private final TextView tvVmDevice;
            /**
             * Row set by the latest bind; onClick reads it, so it follows whichever row the
             * recycled holder shows.
             */
            private VmBluetoothDevice device;

            public VH(@NonNull View itemView) {
                super(itemView);

                tvBtName = itemView.findViewById(R.id.tvBtName);
                tvVmName = itemView.findViewById(R.id.tvDeviceName);
                tvVmDevice = itemView.findViewById(R.id.tvDeviceDetail);

                itemView.setOnClickListener(v -> onClick());
            }

            public void onClick() {
              if (device.address == null) return;
              progressBar.setVisibility(View.VISIBLE);
              progressBar.setProgress(20);

              tvVmName.setTextColor(Color.GRAY);

              // The client is fetched again here instead of reusing the one from onResume.
              btc = ((App) getActivity().getApplication()).getBtClient();

              // Used for both a new connection and an existing one: it turns the name green and
              // then starts the VM check on that device.
              BluetoothClient.OnBluetoothConnected onBtConnectedListener = (conn_device) -> {
                tvVmName.setTextColor(Color.GREEN);
                updateVmDevice(btc, conn_device);
              };

              // If this address is already connected, the connected device goes straight to the
              // listener without reconnecting. Otherwise connect calls the listener on success or
              // the failure lambda, which hides the spinner, restores alpha and shows the name in
              // red.
              if (btc.isNotConnected(device.address)) {
                fadeOut();
                btc.connect(device.address, onBtConnectedListener,
                        () -> {
                          progressBar.setVisibility(View.INVISIBLE);
                          fadeIn();
                          tvVmName.setTextColor(Color.RED);
                          Utils.Toast(getContext(), "Failed to connect", Toast.LENGTH_LONG);

                        });
              } else {
                fadeOut();
                onBtConnectedListener.run(btc.getConnectedDevice());
              }
            }

            /**
             * Sends the VM request through the client. The success callback checks the reply,
             * stores the active device and settings, then navigates. A null status, vm or settings
             * in the reply throws inside the try, and the catch restores the view and shows a
             * toast. The error callback does the same.
             */
            private void updateVmDevice(BluetoothClient btc, BluetoothDevice conn_device) {
              btc.request(VmResponse.class,
                      new BluetoothClient.HttpRequest("http://localhost:9090/i3d/vending/api/vm"),
                      (vmResponse) -> {
                        try {
                          // Only status "1" with a VM id is accepted. Otherwise the progress bar
                          // hides and the view is restored.
                          if (!vmResponse.status.equals("1") || vmResponse.vm.id == null) {
                            progressBar.setVisibility(View.INVISIBLE);
                            fadeIn();
                            return;
                          }

                          // Saves the connected device as active with its VM and channel fields;
                          // VmSlotsFragment later reads it back with getActiveDevice.
                          VmBluetoothDevice.setActiveDevice(conn_device,
                                  vmResponse.vm,
                                  vmResponse.settings.channel_code,
                                  vmResponse.settings.channel_description
                          );

                          // Copying the id of the first stored VmSetting makes save write over
                          // that row instead of adding another. With no stored row, save inserts a
                          // new one.
                          VmSetting settings = Select.from(VmSetting.class).first();
                          if (settings != null) {
                            vmResponse.settings.id = settings.id;
                          }
                          SugarRecord.save(vmResponse.settings);

                          fadeIn();

                          // The spinner is left visible here; onResume hides it when the user
                          // comes back to this screen.
                          NavHostFragment.findNavController(VmDevicesFragment.this)
                                  .navigate(R.id.action_VmDevicesFragment_to_StockSummaryFragment);
                        } catch(Exception e){
                            e.printStackTrace();
                            progressBar.setVisibility(View.INVISIBLE);
                            fadeIn();
                            Utils.Toast(getContext(), "Failed to verify as i3D VM", Toast.LENGTH_LONG);
                        }
                      },
                      () -> {
                        progressBar.setVisibility(View.INVISIBLE);
                        fadeIn();
                        Utils.Toast(getContext(), "Failed to verify as i3D VM", Toast.LENGTH_LONG);
                      });
            }

            public void bind(VmBluetoothDevice device){
                this.device = device;
                tvBtName.setText(device.name);
                tvVmName.setText(device.detail);

                // A row without a keycode, such as the placeholder, gets an empty third line.
                // Otherwise keycode "A1" with vmId 7 shows "VM: A1 (7)".
                if(device.keycode == null) tvVmDevice.setText("");
                else tvVmDevice.setText("VM: " + device.keycode + " (" + device.vmId + ")");

                // Both branches set a colour because a recycled view keeps the previous row's
                // colour.
                if(device.isFound) {
                    tvBtName.setTextColor(Color.BLUE);
                } else {
                    tvBtName.setTextColor(Color.DKGRAY);
                }
            }
        }
    }
}
