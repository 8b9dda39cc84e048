/*
 * Lets the user enter a SKU, label and price for a new product and create it on the vending
 * machine with a product_create request sent through the app's shared BluetoothClient. Arguments
 * read in onResume are held only for logging and to be handed back when the user returns to the
 * add-stock screen after a success. Every product in the response's result map is saved to the
 * local Sugar ORM store, whether or not the status is OK. A timeout only shows a message.
 */
package com.lorrirex.stockrefill;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.lorrirex.stockrefill.data.orm.VmProduct;
import com.lorrirex.stockrefill.data.response.ProductCreateResponse;
import com.orm.SugarRecord;

import java.util.HashMap;

public class VmAddProductFragment extends Fragment {

    private static final String LOG = "BT_";
    /**
     * Fetched from the App in onResume, so a click is handled only after onResume has run at least
     * once.
     */
    private BluetoothClient bt;
    private EditText etSku, etLabel, etPrice;

    private Button btnAddProduct;

    /**
     * Copied from the fragment arguments in onResume and used only for logging and for the bundle
     * passed back to the add-stock screen.
     */
    private Long vmId;
    private Long slotId;
    private String slotLabel;
    private Long productId;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_product, container, false);
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etSku = view.findViewById(R.id.etSku);
        etLabel = view.findViewById(R.id.etLabel);
        etPrice = view.findViewById(R.id.etPrice);



        btnAddProduct = view.findViewById(R.id.btnAddProduct);
        // The click starts the whole validate-then-send path in onClickAddProduct.
        btnAddProduct.setOnClickListener(e -> onClickAddProduct());

    }

    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity().getApplication() != null) {
            bt = ((App) getActivity().getApplication()).getBtClient();
            // Bundle.getLong gives 0 for a missing key and getString gives null, so absent
            // arguments show up as 0 or null rather than failing here.
            vmId = getArguments().getLong("vm_id");
            slotId = getArguments().getLong("slot_id");
            slotLabel = getArguments().getString("slot_label");
            productId = getArguments().getLong("product_id");

            Log.d(LOG, "Slot Label:" + slotLabel);

        }
    }

    private void onClickAddProduct() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Each missing field adds one line that starts with a newline, so any error makes the
        // buffer longer than one character.
        StringBuilder errors = new StringBuilder();

        String sku = etSku.getText().toString();
        String label = etLabel.getText().toString();
        String price = etPrice.getText().toString();


        // The check is on the raw text, so a value of only spaces passes as present.
        if(sku == null || sku.equals("")) {
            errors.append("\n - SKU is required");
        }

        if(label == null || label.equals("")) {
            errors.append("\n - Label is required");
        }

        if(price == null || price.equals("")) {
            errors.append("\n - Price is required");
        }

        // With SKU and price left empty the message reads "\n - SKU is required\n - Price is
        // required" and no request is sent.
        if(errors.length() > 1) {
            builder.setTitle("Error");
            builder.setMessage(errors.toString());
            builder.setPositiveButton("OK", (dialog1, i) -> dialog1.dismiss());
            builder.create().show();
        } else {
            // The query is built by hand, and every user value goes through Uri.encode so spaces
            // and '&' cannot break the parameters.
            StringBuilder url = new StringBuilder("http://localhost:9090/i3d/vending/api/product_create?");
            url.append("sku=");
            url.append(Uri.encode(sku));
            url.append("&name=");
            url.append(Uri.encode(label));

            // The label is sent as name, fullname and description alike. Only the price is
            // trimmed. Each value is URL-encoded.
            url.append("&fullname=");
            url.append(Uri.encode(label));

            url.append("&description=");
            url.append(Uri.encode(label));

            url.append("&price=");
            url.append(Uri.encode(price.trim()));


            url.append("&rand=");
            // Math.random() * 1000 gives a double in [0, 1000), for example "523.81...", so each
            // request URL differs from the last.
            url.append(String.valueOf(Math.random() * 1000));

            Log.d("AddProduct", url.toString());



            // BluetoothClient.request takes the response type, the request, a callback for a
            // parsed response and a callback for timeout; the same dialog builder is reused by
            // both callbacks.
            bt.request(ProductCreateResponse.class, new BluetoothClient.HttpRequest(url.toString()), response -> {
                if(response.status.equals("OK")) {
                    if (response.result instanceof HashMap) {
                        // Each entry of the result map is saved on its own with SugarRecord.save.
                        HashMap<Long, VmProduct> products = response.result;

                        for (Long key : products.keySet()) {
                            SugarRecord.save(products.get(key));
                        }
                    }

                    builder.setMessage("Done add product.");

                    // Pressing OK sends vm_id, slot_label, slot_id and product_id back unchanged,
                    // so the add-stock screen reopens on the same slot.
                    builder.setPositiveButton("OK", (dialog, i) -> {
                        dialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putLong("vm_id", vmId);
                        bundle.putString("slot_label", slotLabel);
                        bundle.putLong("slot_id", slotId);
                        bundle.putLong("product_id", productId);
                        NavHostFragment.findNavController(VmAddProductFragment.this)
                                .navigate(R.id.action_AddProductFragment_to_AddStockFragment, bundle);
                    });

                    builder.create().show();

                } else {
                    // The server's message is appended on a new line, and any products the
                    // response still carries are saved after the dialog is shown.
                    builder.setMessage("Problem create product." + "\n" + response.message);

                    builder.setPositiveButton("Cancel", (dia, i) -> dia.dismiss());

                    builder.create().show();

                    if (response.result instanceof HashMap) {
                        HashMap<Long, VmProduct> products = response.result;

                        for(Long key : products.keySet()) {
                            SugarRecord.save(products.get(key));
                        }
                    }
                }

            }, () -> {
                // No button is set on this dialog, unlike the other two outcomes.
                builder.setMessage("Problem create product. (timeout)");
                builder.create().show();
            });


        }
    }


}
