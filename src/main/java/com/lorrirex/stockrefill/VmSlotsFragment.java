/*
 * Shows the slot grid for the active vending machine and refreshes it over the device link.
 * onViewCreated sets up a grid with totalCol spans, an adapter of the same size, and the image
 * base URL from the first stored VmSetting. onResume loads the slots saved for the active VM's id.
 * If any exist, it shows them and starts the refresh chain at the stock summary; otherwise it
 * fetches the slot list first. The chain runs stock summary, availability, products, product
 * images and finally the slot list again, and each step starts the next only from its success
 * callback, so a failure stops the chain with a toast.
 */
package com.lorrirex.stockrefill;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrirex.stockrefill.data.orm.VmBluetoothDevice;
import com.lorrirex.stockrefill.data.orm.VmProduct;
import com.lorrirex.stockrefill.data.orm.VmProductImage;
import com.lorrirex.stockrefill.data.orm.VmSetting;
import com.lorrirex.stockrefill.data.orm.VmSlot;
import com.lorrirex.stockrefill.data.response.ProductImageResponse;
import com.lorrirex.stockrefill.data.response.ProductResponse;
import com.lorrirex.stockrefill.data.response.SlotResponse;
import com.lorrirex.stockrefill.data.response.SlotStockSummaryResponse;
import com.lorrirex.stockrefill.data.response.StockAvailabilityResponse;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

public class VmSlotsFragment extends Fragment implements IOnBackPressed {

  private RecyclerView rv;
  private VmSlotsAdapter slotAdapter;
  /**
   * Grid size is fixed here at 5 rows by 14 columns; slot data does not change it.
   */
  private int totalRow = 5;
  private int totalCol = 14;
  private VmBluetoothDevice activeDevice;
  private BluetoothClient bt;
  private String baseUrl;

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState
  ) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_vmslots, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    rv = view.findViewById(R.id.rvSlots);
    // The span of 14 is used only when totalCol is below 1.
    rv.setLayoutManager(new GridLayoutManager(getContext(), (totalCol<1)?14:totalCol ));

    rv.addItemDecoration(new SpacesItemDecoration(4));

    slotAdapter = new VmSlotsAdapter(this);
    slotAdapter.setRowCol(totalRow, totalCol);

    rv.setAdapter(slotAdapter);

    // Depends on the settings row VmDevicesFragment saves before it navigates here.
    VmSetting vmSetting = Select.from(VmSetting.class).first();
    this.baseUrl = vmSetting.cms_path+"files/";

    slotAdapter.setBaseUrl(this.baseUrl);
  }

  @Override
  public void onResume() {
    super.onResume();

    if(getActivity()==null || getActivity().getApplication() ==null) return;
    bt = ((App) getActivity().getApplication()).getBtClient();
    activeDevice = VmBluetoothDevice.getActiveDevice();

    //load local recall
    List<VmSlot> slots = Select.from(VmSlot.class)
            .where(Condition.prop("VMID").eq(activeDevice.vmId))
            .list();
    if(slots.size()>0){
      slotAdapter.setSlots(slots);
      updateStockInfo();
    } else {
      // With no saved slots, the slot list is fetched first so the stock data has cells to fill.
      updateSlotInfo(() -> {
        updateStockInfo();
      });
    }
  }

  private void updateSlotInfo(Runnable then) {
    bt.request(SlotResponse.class,
            new BluetoothClient.HttpRequest("http://localhost:9090/i3d/vending/api/slot/all"),
            (result) -> {
              try {
                // The grid is filled before then.run starts the chain, so later stock updates land
                // on existing cells.
                this.slotAdapter.setSlots(result.result);
                if(then!=null) then.run();

                // The database write runs on its own thread after the grid is updated, so the
                // display does not wait for it; saveInTx stores all slots in one transaction.
                new Thread() {
                  @Override
                  public void run() {
                    SugarRecord.saveInTx(result.result);
                  }
                }.start();
              } catch(Exception e){
                // Exceptions from setSlots or from starting the chain are only printed, with no
                // toast.
                e.printStackTrace();
              }
            },
            () -> {
              Utils.Toast(getContext(), "Unable to load slot list", Toast.LENGTH_LONG);
            });
  }

  private void updateStockInfo() {
    bt.request(SlotStockSummaryResponse.class,
            new BluetoothClient.HttpRequest("http://localhost:9090/i3d/vending/api/slot_stock_summary"),
            (result) -> {
              this.slotAdapter.updateStockInfo(result.result);
              updateStockAvailability();
            },
            () -> {
              Utils.Toast(getContext(), "Unable to load slot list", Toast.LENGTH_LONG);
            });
  }

  private void updateStockAvailability() {
    bt.request(StockAvailabilityResponse.class,
            new BluetoothClient.HttpRequest("http://localhost:9090/i3d/vending/api/slot_availability_summary"),
            (result) -> {
              this.slotAdapter.updateStockAvailability(result.result);
              updateProductInfo();
            },
            () -> {
              Utils.Toast(getContext(), "Unable to load stock availability", Toast.LENGTH_LONG);
            });
  }

  private void updateProductInfo() {
    bt.request(ProductResponse.class,
            new BluetoothClient.HttpRequest("http://localhost:9090/i3d/vending/api/product_summary/all"),
            (result) -> {
              this.slotAdapter.updateProduct(result.result);
              // Stores the products under the active machine's vmId after they are shown.
              VmProduct.updateAll(this.activeDevice.vmId, result.result);
              updateProductPhoto();
            },
            () -> {
              Utils.Toast(getContext(), "Unable to load slot list", Toast.LENGTH_LONG);
            });
  }

  private  void  updateProductPhoto() {
    bt.request(ProductImageResponse.class,
            new BluetoothClient.HttpRequest("http://localhost:9090/i3d/vending/api/product_image/all"),
            (result) -> {
              VmProductImage.updateAll(this.activeDevice.vmId, result.result);
              // The last step fetches the slot list again with no follow-up, so the chain ends
              // here; with saved slots, this replaces them with the device's list and saves it.
              updateSlotInfo(null);
            }, () -> {
              Utils.Toast(getContext(), "Unable to load slot list", Toast.LENGTH_LONG);
            });
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gap in pixels on each side of a cell; with 4, neighbouring cells end up 8 apart because both
     * add it.
     */
    private int space;

    public SpacesItemDecoration(int space) {
      this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
      outRect.left = space;
      outRect.right = space;
      outRect.bottom = space;

      // Add top margin only for the first item to avoid double space between items
      if(parent.getChildLayoutPosition(view) == 0) {
        outRect.top = space;
      } else {
        outRect.top = 0;
      }
    }
  }
}
