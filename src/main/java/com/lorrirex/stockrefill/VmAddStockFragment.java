/*
 * Creates stock for one vending-machine slot in two steps. The user picks a product, a unit count,
 * optional serial numbers, an expiry date and a remark. First, a GET to the CMS at
 * vmSetting.cms_path checks and generates the stock. Then the stocks it returns are sent as JSON
 * through the shared BluetoothClient to the machine's stock_create endpoint. onViewCreated wires
 * the views and loads the saved VmSetting, and onResume loads the active VM's products into the
 * spinner and preselects the incoming product_id. A progress overlay reports each step. vm_id,
 * slot_id, slot_label and product_id travel in bundles to and from the add-product screen.
 */
package com.lorrirex.stockrefill;

import static com.orm.query.Condition.prop;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.lorrirex.stockrefill.data.StockGenerate;
import com.lorrirex.stockrefill.data.orm.VmBluetoothDevice;
import com.lorrirex.stockrefill.data.orm.VmProduct;
import com.lorrirex.stockrefill.data.orm.VmSetting;
import com.lorrirex.stockrefill.data.orm.VmStock;
import com.lorrirex.stockrefill.data.response.CreateStockResponse;
import com.lorrirex.stockrefill.data.response.StockCreateResponse;
import com.orm.query.Select;
import com.travijuu.numberpicker.library.NumberPicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import pl.utkala.searchablespinner.SearchableSpinner;

public class VmAddStockFragment extends Fragment {

    private static final String LOG = "BT_";
    private BluetoothClient bt;

    private RelativeLayout rootView;
    private Long vmId;
    private Long slotId;
    private String slotLabel;
    private Long productId;

    private ArrayAdapter adapter;

    /**
     * Maps a spinner position to a product id and is rebuilt from scratch on every reindexProduct
     * call.
     */
    private HashMap<Integer, Long> productIndex = new HashMap<>();

    private VmProduct selectedProduct;

    private DatePickerDialog picker;

    private ProgressUi progressUi;

    /**
     * Kept in the same order as the spinner entries, so a spinner position indexes this list
     * directly.
     */
    private List<VmProduct> products;


    private TextView tvSlotValue;
    private TextView etExpiryValue;
    private TextView btnCalendar;
    /**
     * Stays null until a date is picked, and is sent as the expiry_date query parameter in the CMS
     * request.
     */
    private String selectedExpiryDate;


    // Vm Settings
    private VmSetting vmSetting;

    private NumberPicker etUnit;
    private EditText etSerial;
    private EditText etRemarksValue;
    private Button btnAddStock;
    private Button btnAddProduct;

    private String[] codes;

    private SearchableSpinner spinner;
    private AdapterView.OnItemSelectedListener onSelect;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_stock, container, false);
    }

    /**
     * Builds one label per product as sku, a space, then fullname, and records position to id in
     * the same pass. For example, a first product with sku "A1" and fullname "Cola" gives "A1
     * Cola" at index 0 mapped to its id.
     */
    public String[] reindexProduct(List<VmProduct> data) {
        String[] list = new String[data.size()];
        int ptr = 0;
        productIndex.clear();

        for(VmProduct product : data) {
            list[ptr] = product.sku + " " + product.fullname;
            productIndex.put(ptr, product.id);
            ptr ++;
        }

        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the root of fragment_add_stock to be a RelativeLayout, because the
        // progress overlay is added to it as a child.
        rootView = (RelativeLayout) view;
        progressUi = (ProgressUi) LayoutInflater.from(getContext()).inflate(R.layout.on_load_progress, rootView, false);
        progressUi.init();

        rootView.addView(progressUi);

        spinner = view.findViewById(R.id.spProducts);
        onSelect = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This writes productId, which onClickAddStock validates and onClickAddProduct
                // forwards.
                productId = products.get(position).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        spinner.setOnItemSelectedListener(onSelect);


        tvSlotValue = view.findViewById(R.id.tvSlotValue);
        etUnit = view.findViewById(R.id.etUnitCount);
        etSerial = view.findViewById(R.id.etSerialNo);
        etRemarksValue = view.findViewById(R.id.etLabel);
        btnAddStock = view.findViewById(R.id.btnAddStock);
        btnAddStock.setOnClickListener(e -> onClickAddStock());

        etExpiryValue = view.findViewById(R.id.etExpiryValue);

        btnCalendar = view.findViewById(R.id.btnCalendar);
        btnCalendar.setOnClickListener(e -> onClickShowCalendar());



        btnAddProduct = view.findViewById(R.id.btnAddProduct);
        btnAddProduct.setOnClickListener(e -> onClickAddProduct());


        // Reads the first VmSetting row, the one the connect screen saves after verifying the
        // device; cms_path and keycode for the CMS request come from it.
        vmSetting = Select.from(VmSetting.class).first();

    }

    private void onClickAddProduct() {
        Bundle bundle = new Bundle();
        // putLong takes a primitive, so vmId, slotId and productId must already be set by onResume
        // before this runs.
        bundle.putLong("vm_id", vmId);
        bundle.putString("slot_label", slotLabel);
        bundle.putLong("slot_id", slotId);
        bundle.putLong("product_id", productId);
        NavHostFragment.findNavController(VmAddStockFragment.this)
                .navigate(R.id.action_AddStockFragment_to_AddProductFragment, bundle);
    }

    private void onClickShowCalendar() {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        // The picker opens on today's date.
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mMonth = c.get(Calendar.MONTH);
        int mYear = c.get(Calendar.YEAR);

        picker = new DatePickerDialog(getActivity(), (view, year, monthOfYear, dayOfMonth) -> {
            // monthOfYear counts from zero, hence the +1; day 5 with month index 2 shows
            // "5/3/<year>" and stores "<year>-3-5", with no zero padding in either form.
            etExpiryValue.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
            selectedExpiryDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        }, mYear, mMonth, mDay);
        picker.show();
    }

    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity().getApplication() != null) {
            bt = ((App) getActivity().getApplication()).getBtClient();
            vmId = getArguments().getLong("vm_id");
            slotId = getArguments().getLong("slot_id");
            slotLabel = getArguments().getString("slot_label");
            productId = getArguments().getLong("product_id");

            // The product list is limited to the active device's vmId and skips rows whose
            // fullname or SKU is empty.
            VmBluetoothDevice device = VmBluetoothDevice.getActiveDevice();

            products =
                    Select.from(VmProduct.class)
                            .where(prop("VM_ID").eq(device.vmId), prop("FULLNAME").notEq(""), prop("SKU").notEq(""))
                            .list();

            adapter = new ArrayAdapter<>(getContext(),
                    R.layout.simple_list_item, reindexProduct(products));

            spinner.setAdapter(adapter);

            Log.d(LOG, "Slot Label:" + slotLabel);

            tvSlotValue.setText(slotLabel);

            // find selected product
            Integer productPosition = resolveProductPosition(productId);
            // Null when no loaded product has that id, for example a product_id of 0 from a
            // missing argument, and the spinner then keeps its default selection.
            if(productPosition != null) {
                spinner.setSelection(productPosition);
            }


        }
    }

    /**
     * Linear search over products by id, returning the index in spinner order.
     */
    private Integer resolveProductPosition(Long id) {
        int ptr = 0;
        for(VmProduct product : products) {
            if(product.id.equals(id)) {
                return ptr;
            }
            ptr ++;
        }

        return null;
    }


    /**
     * Trims each non-empty value and joins them with commas, so {" A ", "", "B"} becomes "A,B" and
     * an empty array gives "".
     */
    private String arrayToString(String[] array) {
        String result = "";

        for(String value : array) {
            if(!value.equals("")) {
                result += value.trim() + ",";
            }
        }

        if(result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }


    /**
     * First step, run against the CMS. The first call sends override "0". "Override Stock" repeats
     * the same call with "1". serialNo holds the units' serial numbers joined with commas, or "".
     */
    private void createStockI3dCMS(String sku, String keycode, Integer unit, Long vmSlotId, String override, String serialNo) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Every value goes as a query parameter, and doNotCacheResponse makes each call, including
        // an override retry, reach the server.
        ANRequest request = AndroidNetworking.get(vmSetting.cms_path + "api/vending_stock_create.php")
                .addQueryParameter("sku", sku)
                .addQueryParameter("keycode", keycode)
                .addQueryParameter("quantity", unit.toString())
                .addQueryParameter("vm_slot_id", vmSlotId.toString())
                .addQueryParameter("expiry_date", selectedExpiryDate)
                .addQueryParameter("override", override)
                .addQueryParameter("serial_no", serialNo)
                .setPriority(Priority.HIGH)
                .doNotCacheResponse()
                .build();

        Log.d("URL", "Add stock: " + request.getUrl());

        ParsedRequestListener listener = new ParsedRequestListener<CreateStockResponse>() {
            @Override
            public void onResponse(CreateStockResponse response) {
                // Only an OK status moves on to the machine step, passing the stock list that the
                // CMS generated.
                if (response.status.equals("OK")) {
                    progressUi.setMessage("Insert stock into vending machine");
                    StockGenerate stockGenerate = response.stock_generate;

                    createStockI3dAPP(stockGenerate.total,
                            stockGenerate.id.toString(),
                            stockGenerate.ref,
                            response.stocks
                            );
                } else {
                    // On a non-OK status the overlay stays visible until the user presses OK, or
                    // until the override retry takes over.
                    progressUi.setMessage("Stock problem.");
                    alertDialog.setTitle("Warning");
                    alertDialog.setMessage(response.message);
                    alertDialog.setNegativeButton("Override Stock", (dialog, i) -> {
                        dialog.dismiss();
                        progressUi.setMessage("Override stock count");
                        createStockI3dCMS(sku, keycode, unit, vmSlotId, "1", serialNo);
                    });
                    alertDialog.setPositiveButton("OK", (dialog, i) -> {
                        dialog.dismiss();
                        progressUi.hide();
                    });
                    alertDialog.create().show();
                }
            }

            @Override
            public void onError(ANError error) {
                // A network or parse failure ends the run here without reaching the machine.
                progressUi.hide();
                alertDialog.setTitle("Error");
                alertDialog.setMessage(error.getMessage());
                alertDialog.setPositiveButton("OK", (dialog, i) -> dialog.dismiss());
                alertDialog.create().show();

            }

        };

        // getAsObject runs asynchronously and parses the body into CreateStockResponse before
        // calling the listener.
        request.getAsObject(CreateStockResponse.class, listener);
    }


    /**
     * total, totalId and ref are not sent; they are only passed along to the Re-insert retry. The
     * body holds the remark, a random value and the stocks as JSON.
     */
    private void createStockI3dAPP(String total, String totalId, String ref, List<VmStock> stocks) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        StringBuilder url = new StringBuilder("http://localhost:9090/i3d/vending/api/stock_create");

        Log.d("AddStock", url.toString());

        HashMap<String, String> params = new HashMap<>();
        params.put("remark", etRemarksValue.getText().toString());
        params.put("rand", String.valueOf(Math.random() * 1000));

        try {
            // If serialization fails, the stack trace is printed and the request still goes out
            // without a stocks entry.
            params.put("stocks", Json.getJsonMapper().writeValueAsString(stocks));

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        bt.request(StockCreateResponse.class, new BluetoothClient.HttpRequest(url.toString(), params), response -> {
            if(response.status.equals("OK")) {
                progressUi.hide();

                alertDialog.setMessage("Done add stock.");


                alertDialog.setPositiveButton("OK", (dialog, i) -> {
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putLong("vm_id", vmId);
                    bundle.putString("slot_label", slotLabel);
                    bundle.putLong("slot_id", slotId);
                    // Returns to the slot screen with vm_id, slot_label and slot_id; no product_id
                    // is passed on this route.
                    NavHostFragment.findNavController(VmAddStockFragment.this)
                            .navigate(R.id.action_ThirdFragment_to_FourthFragment, bundle);
                });
                alertDialog.create().show();


            } else {
                progressUi.hide();
                alertDialog.setMessage("Problem create stock. " + response.message);

                alertDialog.setPositiveButton("Cancel", (dia, i) -> dia.dismiss());

                alertDialog.create().show();
            }

        }, () -> {
            progressUi.hide();
            alertDialog.setMessage("Problem insert stock. (VM no response)");
            // Re-insert repeats only the machine step with the same stocks, without calling the
            // CMS again.
            alertDialog.setPositiveButton("Re-insert", (dia, i) -> {
                dia.dismiss();
                createStockI3dAPP(total, totalId, ref, stocks);
            });
            alertDialog.create().show();
        });
    }

    private void onClickAddStock() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        StringBuilder errors = new StringBuilder();

        Integer number_of_unit = etUnit.getValue();
        String serial_no = etSerial.getText().toString();
        String[] serialNoCandidate = {};

        // Commas are tried first, then line breaks, and the piece count must equal the unit count.
        // With 3 units, "a\nb\nc" splits into 1 piece on commas, then 3 on line breaks, and is
        // accepted. "a,b" gives 2, then 1, and adds an error.
        if(serial_no != null && !serial_no.equals("")) {
            // serial numbers may be comma separated, otherwise one per line
            serialNoCandidate = serial_no.split(",");
            if(!number_of_unit.equals(serialNoCandidate.length)) {
                serialNoCandidate = serial_no.split("\\r?\\n");
            }

            if(!number_of_unit.equals(serialNoCandidate.length)) {
                errors.append("\n - Incorrect serial number count.");
            }

        }


        if(number_of_unit == null || number_of_unit.equals(0)) {
            errors.append("\n - Please specify quantity");
        }


        // productId comes from the arguments or the spinner, and 0 is the value Bundle.getLong
        // yields for a missing id.
        if(productId == null || productId.equals(0L)) {
            errors.append("\n - Product not specified");
        }

        // The product is looked up in the local store by id, and its sku is used only when
        // validation passes.
        VmProduct product = Select.from(VmProduct.class).where(prop("id").eq(productId)).first();

        if(errors.length() > 1) {
            builder.setTitle("Error");
            builder.setMessage(errors.toString());
            builder.setPositiveButton("OK", (dialog1, i) -> dialog1.dismiss());
            builder.create().show();

        } else {
            progressUi.show();
            progressUi.setMessage("Checking stock with server...");
            // The first attempt always sends override "0", and the serials go as one comma-joined
            // string, for example "a,b,c".
            createStockI3dCMS(product.sku, vmSetting.keycode, number_of_unit, slotId, "0", arrayToString(serialNoCandidate));
        }
    }
}
