/*
 * Lays out vending-machine slots as a fixed row-by-column grid, with one cell per grid position
 * and an empty view wherever no slot sits. setSlots builds a row-to-column-to-list-index map, and
 * getSlot converts an adapter position to row and column numbers and looks the slot up there.
 * Stock summaries, availability and products each arrive through their own update method, which
 * swaps in a new map and redraws every cell. onBindViewHolder joins those maps for each slot, and
 * a tapped cell opens the slot detail screen with the slot and product ids in a Bundle.
 */
package com.lorrirex.stockrefill;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.climate.mirage.Mirage;
import com.lorrirex.stockrefill.data.orm.VmProduct;
import com.lorrirex.stockrefill.data.orm.VmProductImage;
import com.lorrirex.stockrefill.data.orm.VmSlot;
import com.lorrirex.stockrefill.data.response.AvailabilitySummary;
import com.lorrirex.stockrefill.data.response.SlotSummary;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class VmSlotsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private List<VmSlot> slots = new ArrayList<>();
  private Context context;
  private final VmSlotsFragment fragment;
  private LongSparseArray<Integer> slotPositions = new LongSparseArray<>();
  private HashMap<Long, VmProduct> products = new HashMap<>();
  private HashMap<Long, SlotSummary> slotStockSummary = new HashMap<>();
  /**
   * Maps row number to a map of column number to index in slots.
   */
  private SparseArray<SparseArray<Integer>> slotLocation = new SparseArray<>();
  /**
   * getItemCount returns totalRow * totalCol, so every cell is drawn even without a slot; a 5 by
   * 14 grid gives 70 items.
   */
  private int totalRow = 1;
  private int totalCol = 1;
  private String baseUrl;
  private HashMap<Long, AvailabilitySummary> availability = new HashMap<>();

  public VmSlotsAdapter(VmSlotsFragment fragment) {
    this.fragment = fragment;
    context = fragment.getContext();
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder vh = null;

    // Type 0 is a bare empty View and type 1 is the inflated slot cell. baseUrl is read when a
    // cell is created, so setBaseUrl must run before the first cells are created.
    switch (viewType) {
      case 0:
        vh = new VhEmpty(new View(parent.getContext()));
        break;
      case 1:
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_item_slot, parent, false);
        vh = new VhSlot(view, baseUrl);
        break;
    }

    return vh;
  }

  public VmSlot getSlot(int position) {
    // Rows are counted from 1 at the top; columns are counted from 1 at the right, because cP runs
    // downward as position rises. With 14 columns, position 0 gives row ceil(1/14)=1 and column
    // 14-0=14, and position 15 gives row ceil(16/14)=2 and column 14-1=13.
    int rP = (int) Math.ceil((double) (position + 1) / totalCol);
    int cP = totalCol - position % totalCol;

    VmSlot rs = null;

    // A missing row makes the inner get run on null, a missing column fails when the null Integer
    // is unboxed, and a stale index fails in slots.get; each throws and leaves rs null.
    try {
      rs = slots.get(slotLocation.get(rP).get(cP));
    } catch (Exception e) {
      // No slot at this grid cell
    }

    return rs;
  }

  @Override
  public int getItemViewType(int position) {
    return getSlot(position) == null ? 0 : 1;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    switch (getItemViewType(position)) {
      case 1:
        VmSlot slot = getSlot(position);
        SlotSummary summary = slotStockSummary.get(slot.id);
        // The product is found only through the slot's stock summary, so a slot without a summary
        // shows no product.
        VmProduct product = summary != null ? products.get(summary.getProduct()) : null;
        AvailabilitySummary avail = availability.get(slot.id);
        ((VhSlot) holder).bind(fragment, slot, summary, product, avail);
        break;
    }
  }

  @Override
  public int getItemCount() {
    return totalRow * totalCol;
  }

  /**
   * Location entries are rebuilt from the new list, so a pair that is absent from it shows an
   * empty cell. When two slots share a row and column, the later one wins.
   */
  public void setSlots(List<VmSlot> result) {
    this.slots = result;
    slotLocation.clear();
    int pos = 0;
    for (VmSlot slot : result) {
      this.slotPositions.put(slot.id, pos);
      // Creates a row's column map the first time that row number appears.
      if (slotLocation.get(slot.row_no) == null) {
        slotLocation.put(slot.row_no, new SparseArray<Integer>());
      }
      slotLocation.get(slot.row_no).put(slot.col_no, pos);
      pos++;
    }
    notifyDataSetChanged();
  }

  /**
   * Replaces the whole map rather than merging and then redraws every cell; the other update
   * methods below work the same way.
   */
  public void updateProduct(HashMap<Long, VmProduct> result) {
    this.products = result;
    notifyDataSetChanged();
  }

  public void updateStockInfo(HashMap<Long, SlotSummary> result) {
    this.slotStockSummary = result;
    notifyDataSetChanged();
  }

  /**
   * Sets the item count only; the fragment sets the GridLayoutManager span to the same column
   * count so rows line up.
   */
  public void setRowCol(int row, int col) {
    this.totalRow = row;
    this.totalCol = col;
    notifyDataSetChanged();
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void updateStockAvailability(HashMap<Long, AvailabilitySummary> result) {
    this.availability = result;
    notifyDataSetChanged();
  }

  public static class VhEmpty extends RecyclerView.ViewHolder {

    public VhEmpty(View itemView) {
      super(itemView);
    }
  }

  public static class VhSlot extends RecyclerView.ViewHolder {

    private final ImageView ivProduct;
    private final TextView tvSlotLabel;
    private final TextView tvUnitCount;
    private final TextView tvProductName;
    private final TextView tvExpiredCount;
    private final String baseUrl;
    private VmSlot currentSlot;
    private VmSlotsFragment fragment;
    private VmProduct product;

    public VhSlot(@NonNull View itemView, String baseUrl) {
      super(itemView);

      ivProduct = itemView.findViewById(R.id.ivProduct);
      tvSlotLabel = itemView.findViewById(R.id.tvSlotLable);
      tvUnitCount = itemView.findViewById(R.id.tvUnitCount);
      tvExpiredCount = itemView.findViewById(R.id.tvExpiredCount);
      tvProductName = itemView.findViewById(R.id.tvProductName);
      this.baseUrl = baseUrl;

      // Set once when the cell is created. It reads currentSlot, product and fragment from the
      // latest bind. product_id and product_label are added only when the slot has a product.
      itemView.setOnClickListener((e) -> {
        Bundle bundle = new Bundle();
        bundle.putLong("vm_id", currentSlot.vm_id);
        bundle.putString("slot_label", currentSlot.label);
        bundle.putLong("slot_id", currentSlot.id);
        if (product != null) {
          bundle.putLong("product_id", product.id);
          bundle.putString("product_label", product.fullname);
        }
        NavHostFragment.findNavController(fragment)
                .navigate(R.id.action_SecondFragment_to_FourthFragment, bundle);

      });
    }

    public void bind(VmSlotsFragment fragment, VmSlot slot, SlotSummary summary, VmProduct product, AvailabilitySummary avail) {
      this.currentSlot = slot;
      this.product = product;
      this.fragment = fragment;

      // Resets the count colour each bind because a recycled cell may still be red from a slot
      // that showed "0".
      tvUnitCount.setTextColor(Color.GRAY);

      tvSlotLabel.setText(slot.label);

      if(avail != null && avail.expired > 0) {
        tvExpiredCount.setText(("(" + avail.expired + ")"));
        tvExpiredCount.setVisibility(View.VISIBLE);
      } else {
        tvExpiredCount.setVisibility(View.GONE);
      }

      // Count display: a non-null count is shown as is, a null count with a product shows a red
      // "0", and a null count without a product shows nothing.
      if (summary != null) {
        if (summary.count != null) {
          tvUnitCount.setText(summary.count.toString());
        } else if (product != null) {
          tvUnitCount.setText("0");
          tvUnitCount.setTextColor(Color.RED);
        } else {
          tvUnitCount.setText("");
        }

        if (product != null) {
          tvProductName.setText(product.fullname);

          // The image row is read from the local table on every bind, matched on the PRODUCTID
          // column.
          VmProductImage image = Select.from(VmProductImage.class)
                  .where(Condition.prop("PRODUCTID").eq(product.id))
                  .first();

          if (image != null) {
            // baseUrl comes from VmSlotsFragment as the CMS path plus "files/", and the stored
            // relative path is appended to it.
            String imgUrl = baseUrl + image.url_path;
            Log.d("IMG", imgUrl);
            Mirage.get(ivProduct.getContext()).load(imgUrl).into(ivProduct).fade().go();
          } else {
            // Clearing the image keeps a recycled cell from showing another product's picture.
            this.ivProduct.setImageBitmap(null);
          }
        } else {
          this.ivProduct.setImageBitmap(null);
          tvProductName.setText("");
        }

      } else {
        this.ivProduct.setImageBitmap(null);
        tvUnitCount.setText("");
        tvProductName.setText("");
      }
    }
  }
}
