/*
 * Lists the stock units in one vending-machine slot and lets the user void them. onResume reads
 * vm_id, slot_id and slot_label from the fragment arguments, requests the slot's stocks through
 * the app's BluetoothClient and hands them to the inner Adapter, which looks up product names in
 * the local database. Voiding has three steps: onStockVoid asks for confirmation, voidStocki3dCMS
 * calls the CMS under the saved setting's cms_path, and only after an OK status there does
 * voidStocki3dApp send the void over Bluetooth and then open the slot summary. The add button
 * moves on with the slot's identifiers and the first stock's product id.
 */
package com.lorrirex.stockrefill;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.lorrirex.stockrefill.data.orm.VmProduct;
import com.lorrirex.stockrefill.data.orm.VmSetting;
import com.lorrirex.stockrefill.data.orm.VmStock;
import com.lorrirex.stockrefill.data.response.StockResponse;
import com.lorrirex.stockrefill.data.response.VoidStockResponse;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VmStocksFragment extends Fragment {

    private static final String LOG = "BT_";

    /**
     * Taken from the App on every resume and used both for the stock list and for the machine-side
     * void.
     */
    private BluetoothClient bt;

    private TextView tvSlotLabel;
    private TextView tvStockCount;

    private Long vmId;
    private Long slotId;
    private String slotLabel;
    /**
     * Null until the first OK stock response, so onClickAdd checks for null before it reads the
     * first entry.
     */
    private List<VmStock> stocksList;

    private Button btnAddStock;

    private Adapter stockAdapter;

    /**
     * Loaded on each resume as the first VM_SETTING row; voidStocki3dCMS reads cms_path from it,
     * so it must be loaded before a void is confirmed.
     */
    private VmSetting vmSetting;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stocks, container, false);
    }

    /**
     * Binds the views and creates the adapter once per view; the rows only arrive later, in
     * onResume, through setData.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvSlotLabel = view.findViewById(R.id.tvSlotLabel);
        tvStockCount = view.findViewById(R.id.tvStockCount);

        RecyclerView rvStocks = view.findViewById(R.id.rvStocks);
        rvStocks.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvStocks.setAdapter(stockAdapter = new Adapter());

        btnAddStock = view.findViewById(R.id.btnAddStock);
    }

    /**
     * Rereads the arguments and fetches the stock list again on every resume, so coming back from
     * another screen reloads the slot.
     */
    @Override
    public void onResume() {
        super.onResume();

        bt = ((App)getActivity().getApplication()).getBtClient();

        vmId = this.getArguments().getLong("vm_id");

        slotId = this.getArguments().getLong("slot_id");
        slotLabel = this.getArguments().getString("slot_label");

        Log.d(LOG, "Slot Label:" + slotLabel);

        tvSlotLabel.setText(slotLabel);

        btnAddStock.setOnClickListener(view -> onClickAdd());

        // The result is keyed by slot id, and only the list under this slot's id is shown; a
        // status other than OK leaves the current rows as they are, and the second callback,
        // treated as a failure, only shows a toast.
        bt.request(StockResponse.class
                , new BluetoothClient.HttpRequest("http://localhost:9090/i3d/vending/api/stock/" + slotId)
                , response -> {
                    if (response.status.equals("OK")) {
                        stocksList = response.result.get(slotId);
                        stockAdapter.setData(stocksList);
                        tvStockCount.setText(String.valueOf(stocksList.size()));
                    }
                }, () -> {
                    Utils.Toast(getContext(), "Unable to get latest stocks", Toast.LENGTH_SHORT);
                });

        // Not needed to draw the list; it is read here so the setting is ready when a void is
        // confirmed.
        vmSetting = Select.from(VmSetting.class).first();
    }

    /**
     * Always passes the slot identifiers; a product id is added only when the list holds at least
     * one stock, taken from the first one.
     */
    private void onClickAdd() {
        Bundle b = new Bundle();
        b.putLong("vm_id", vmId);
        b.putString("slot_label", slotLabel);
        b.putLong("slot_id", slotId);

        if (stocksList != null && stocksList.size() > 0) {
            VmStock stock = stocksList.get(0);
            if (stock != null) {
                b.putLong("product_id", stock.product_id);
                b.putString("product_label", "X");
            }
        }

        NavHostFragment.findNavController(this)
                .navigate(R.id.action_FourthFragment_to_ThirdFragment, b);
    }

    /**
     * Only asks first; nothing is voided unless Confirm is pressed, which starts the CMS step.
     */
    private void onStockVoid(VmStock stock) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage("Remove stock " + stock.id + " / " + stock.code + "?");
        dialog.setPositiveButton("Confirm", (dialogInterface, i) -> {
            voidStocki3dCMS(stock);
        });
        dialog.setNegativeButton("Cancel", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        dialog.create().show();
    }

    /**
     * First void step: a GET to the CMS with the stock's code and creation date as query
     * parameters, with caching turned off. The Bluetooth void in voidStocki3dApp is sent only when
     * the CMS answers with status OK; any other status, or a network error, shows its message in
     * an error dialog instead.
     */
    private void voidStocki3dCMS(VmStock stock) {

        // One builder serves both listener branches, and only one of them runs for a request.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        ANRequest request = AndroidNetworking.get(vmSetting.cms_path + "api/vending_stock_void.php")
                .addQueryParameter("stock_code", stock.code)
                .addQueryParameter("create_date", stock.date_created)
                .setPriority(Priority.HIGH)
                .doNotCacheResponse()
                .build();

        Log.d("URL", "Void stock: " + request.getUrl());

        request.getAsObject(VoidStockResponse.class, new ParsedRequestListener<VoidStockResponse>() {
            @Override
            public void onResponse(VoidStockResponse response) {
                if (response.status.equals("OK")) {
                    voidStocki3dApp(stock);
                } else {
                    dialog.setTitle("Error");
                    dialog.setMessage(response.message);
                    dialog.setPositiveButton("OK", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    });
                    dialog.create().show();
                }
            }

            @Override
            public void onError(ANError anError) {
                dialog.setTitle("Error");
                dialog.setMessage(anError.getMessage());
                dialog.setPositiveButton("OK", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                dialog.create().show();
            }
        });
    }

    /**
     * Second void step, sent through the Bluetooth client as a query URL. The rand parameter adds
     * a random number from 0 up to but not including 1000, so two voids of the same stock produce
     * different URLs.
     */
    private void voidStocki3dApp(VmStock stock) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        StringBuilder url = new StringBuilder("http://localhost:9090/i3d/vending/api/stock_void?");
        url.append("stock_code="); url.append(stock.code); url.append("&");
        url.append("date_created="); url.append(stock.date_created); url.append("&");
        url.append("rand="); url.append(String.valueOf(Math.random() * 1000));

        Log.d("VoidStock", url.toString());

        bt.request(VoidStockResponse.class
                , new BluetoothClient.HttpRequest(url.toString())
                , response -> {
                    // On OK, pressing the button dismisses the dialog and opens the stock summary
                    // with the same slot arguments; the list on this screen is not reloaded.
                    if (response.status.equals("OK")) {
                        dialog.setMessage("Done void stock.");
                        dialog.setPositiveButton("OK", (d, i) -> {
                            d.dismiss();
                            Bundle b = new Bundle();
                            b.putLong("vm_id", vmId);
                            b.putString("slot_label", slotLabel);
                            b.putLong("slot_id", slotId);

                            NavHostFragment.findNavController(this)
                                    .navigate(R.id.action_StockList_to_StockSummary, b);
                        });
                        dialog.create().show();
                    } else {
                        dialog.setMessage("Problem void stock. " + response.message);
                        dialog.setPositiveButton("Cancel", (d, i) -> {
                            d.dismiss();
                        });
                        dialog.create().show();
                    }
                }, () -> {
                    dialog.setMessage("Problem void stock. (timeout)");
                    dialog.create().show();
                });
    }

    /**
     * Holds the rows shown by the RecyclerView and caches products by id; each row reaches back to
     * the fragment through VH.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        /**
         * Display format for expiry dates: two-digit day, month and year separated by slashes.
         */
        private DateFormat df = new SimpleDateFormat("dd/MM/yy");
        private DateFormat dfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        /**
         * Starts empty so getItemCount works before the first setData.
         */
        private List<VmStock> stocks = new ArrayList<>();

        // Cache of products already loaded from the database, keyed by product id
        private LongSparseArray<VmProduct> products = new LongSparseArray<>();

        /**
         * Checks the cache first and queries VM_PRODUCT by ID only on a miss; a product that is
         * not found is not cached, so each bind of that row queries again.
         */
        private VmProduct getProduct(Long productId) {
            VmProduct product = products.get(productId);
            if (product == null) {
                product = Select.from(VmProduct.class)
                        .where(Condition.prop("ID").eq(productId)).first();
                if (product != null)
                    products.put(productId, product);
            }
            return product;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getContext()).inflate(R.layout.rv_item_stocks
                    , parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // The fragment is passed so the row's void button can call onStockVoid.
            holder.bind(stocks.get(position), VmStocksFragment.this);
        }

        @Override
        public int getItemCount() {
            return stocks.size();
        }

        /**
         * Keeps the given list reference rather than copying it, so the adapter shows the
         * fragment's stocksList itself; notifyDataSetChanged redraws every row.
         */
        public void setData(List<VmStock> stocks) {
            this.stocks = stocks;
            this.notifyDataSetChanged();
        }

        /**
         * The click listener is set once in the constructor and reads fragment and currentStock
         * when clicked, so bind must set both for every position this recycled holder shows.
         */
        public class VH extends RecyclerView.ViewHolder {
            private final TextView tvSeqNo;
            private final TextView tvProductName;
            private final TextView tvProductCode;
            private final TextView tvExpiry;
            private final ImageView btnVoid;

            private VmStocksFragment fragment;
            private VmStock currentStock;

            public VH(@NonNull View itemView) {
                super(itemView);

                tvSeqNo = itemView.findViewById(R.id.tvSeqNo);
                tvProductName = itemView.findViewById(R.id.tvProductName);
                tvProductCode = itemView.findViewById(R.id.tvProductCode);
                tvExpiry = itemView.findViewById(R.id.tvExpiry);
                btnVoid = itemView.findViewById(R.id.btnVoid);
                btnVoid.setOnClickListener(view -> {
                    fragment.onStockVoid(currentStock);
                });
            }

            public void bind(VmStock stock, VmStocksFragment fragment) {
                this.fragment = fragment;
                this.currentStock = stock;

                // A stock without a product shows an empty row.
                if (stock.product_id == null) {
                    tvSeqNo.setText("");
                    tvProductName.setText("");
                    tvProductCode.setText("");
                    tvExpiry.setText("");
                    return;
                }
                tvSeqNo.setText(stock.id.toString());

                // Names come only from the local database, so a product that is not stored there
                // shows an empty name.
                VmProduct p = getProduct(stock.product_id);
                if (p != null) {
                    tvProductName.setText(p.fullname);
                } else {
                    tvProductName.setText("");
                }

                tvProductCode.setText(stock.code);

                // A missing date and the all-zero placeholder both show no expiry.
                if (stock.expiry_date == null || stock.expiry_date.equals("0000-00-00")) {
                    tvExpiry.setText("");
                } else {
                    DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // A date without a time parses as midnight at the start of that day in the
                        // default time zone, so on the expiry day itself the stock already counts
                        // as past below.
                        Date d = df2.parse(stock.expiry_date);
                        tvExpiry.setText(df.format(d));
                        // Expired stock is shown in red
                        if (d.getTime() < System.currentTimeMillis()) {
                            tvExpiry.setTextColor(Color.RED);
                        } else {
                            tvExpiry.setTextColor(Color.GRAY);
                        }
                    } catch (ParseException e) {
                        // A date that fails to parse is only logged.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
