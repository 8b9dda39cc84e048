/*
 * Covers the slot grid of the saved machine after its refresh has stored 4 slots, 3 products and 2
 * images. The first test reads cells by adapter position and checks the slot label, unit count,
 * product name, expired count and picture. It then checks that a tap opens the stock list with the
 * slot's id, label and product, and that back goes to the grid and then to the saved list.
 * Separate tests check the adapter's mapping from row and column to position, and that a reused
 * cell drops its old picture. The last test checks which product id a slot summary reports.
 */
package com.lorrirex.stockrefill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrirex.stockrefill.data.orm.VmProduct;
import com.lorrirex.stockrefill.data.orm.VmSlot;
import com.lorrirex.stockrefill.data.response.SlotSummary;
import com.orm.query.Condition;
import com.orm.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SlotGridTest extends HostTest {

    @Test
    public void gridShowsEachSlotWhereItSitsAndOpensItsStocks() {
        MainActivity activity = host.openSlotGrid();
        RecyclerView grid = activity.findViewById(R.id.rvSlots);
        // The grid has 70 cells but only 4 slots, so positions without a slot are still cells.
        assertEquals(70, grid.getAdapter().getItemCount());
        // All 3 products are stored under VM_ID 12, the saved machine's id.
        assertEquals(3, Select.from(VmProduct.class).where(Condition.prop("VM_ID").eq(12)).count());

        View a1 = Host.row(grid, 0);
        assertEquals("A1", Host.text(a1, R.id.tvSlotLable));
        assertEquals("2", Host.text(a1, R.id.tvUnitCount));
        assertEquals("Cola 330ml", Host.text(a1, R.id.tvProductName));
        // A1 has no expired stock, so its expired count is hidden; A2 shows its 1 as "(1)".
        assertEquals(View.GONE, a1.findViewById(R.id.tvExpiredCount).getVisibility());
        // The picture arrives after the cell is bound, so the test waits and lays the grid out
        // again on each check.
        Host.await(() -> ((ImageView) Host.row(grid, 0).findViewById(R.id.ivProduct)).getDrawable() != null);

        View a2 = Host.row(grid, 1);
        assertEquals("Potato Chips", Host.text(a2, R.id.tvProductName));
        assertEquals("(1)", Host.text(a2, R.id.tvExpiredCount));

        TextView b1Count = Host.row(grid, 14).findViewById(R.id.tvUnitCount);
        assertEquals("0", b1Count.getText().toString());
        // Position 14 is the first cell of the second row; its count of 0 is drawn in red.
        assertEquals(Color.RED, b1Count.getCurrentTextColor());
        // Position 2 * 14 + 4 = 32 has no slot, so its count text is empty.
        assertEquals("", Host.text(Host.row(grid, 2 * 14 + 4), R.id.tvUnitCount));

        a1.performClick();
        Host.await(() -> Host.current(activity) instanceof VmStocksFragment);
        Bundle args = Host.current(activity).getArguments();
        // The stock list receives the tapped slot's id, label and product id as arguments.
        assertEquals(1, args.getLong("slot_id"));
        assertEquals("A1", args.getString("slot_label"));
        assertEquals(101, args.getLong("product_id"));

        activity.onBackPressed();
        Host.await(() -> Host.current(activity) instanceof VmSlotsFragment);
        activity.onBackPressed();
        Host.await(() -> Host.current(activity) instanceof VmDevicesFragment);
    }

    @Test
    public void getSlotCountsRowsFromTheTopAndColumnsFromTheRight() {
        VmSlotsAdapter adapter = new VmSlotsAdapter(new VmSlotsFragment());
        // Position is (row - 1) * columns + (columns - col). Row 1, column 14 gives 0; row 1,
        // column 1 gives 13; row 2, column 14 gives 14. Position 15, row 2 column 13, has no slot
        // and gets view type 0.
        adapter.setRowCol(2, 14);
        adapter.setSlots(Arrays.asList(slot(1, 1, 14), slot(2, 1, 1), slot(3, 2, 14)));
        assertEquals(Long.valueOf(1), adapter.getSlot(0).id);
        assertEquals(Long.valueOf(2), adapter.getSlot(13).id);
        assertEquals(Long.valueOf(3), adapter.getSlot(14).id);
        assertNull(adapter.getSlot(15));
        assertEquals(0, adapter.getItemViewType(15));

        // Cells of slots that are gone stay empty.
        adapter.setSlots(Arrays.asList(slot(3, 2, 14)));
        // The new list replaces the old one, so position 0 no longer finds slot 1.
        assertNull(adapter.getSlot(0));
        assertEquals(Long.valueOf(3), adapter.getSlot(14).id);
    }

    @Test
    public void aReusedCellDropsThePictureOfItsLastProduct() {
        MainActivity activity = Host.launch();
        View view = LayoutInflater.from(activity).inflate(R.layout.rv_item_slot, null);
        ImageView picture = view.findViewById(R.id.ivProduct);
        // The holder is built directly with a files base address, so no network or adapter is
        // involved.
        VmSlotsAdapter.VhSlot cell = new VmSlotsAdapter.VhSlot(view, "http://127.0.0.1/files/");
        VmProduct noImage = new VmProduct();
        noImage.id = 999L;
        noImage.fullname = "No picture";

        ColorDrawable last = new ColorDrawable(Color.RED);
        picture.setImageDrawable(last);
        // Binding a product with no image entry must still replace the drawable left by the cell's
        // earlier use. Binding with no product at all must do the same.
        cell.bind(null, slot(1, 1, 14), new SlotSummary(), noImage, null);
        assertNotSame(last, picture.getDrawable());
        picture.setImageDrawable(last);
        cell.bind(null, slot(1, 1, 14), null, null, null);
        assertNotSame(last, picture.getDrawable());
    }

    @Test
    public void theProductInFrontWinsOverTheLastOne() {
        // A new summary reports 0. When product_in_front is 0 it falls back to last_product_id, so
        // 7. A non-zero product_in_front, here 5, is reported instead.
        SlotSummary summary = new SlotSummary();
        assertEquals(Long.valueOf(0), summary.getProduct());
        summary.last_product_id = 7L;
        summary.product_in_front = 0L;
        assertEquals(Long.valueOf(7), summary.getProduct());
        summary.product_in_front = 5L;
        assertEquals(Long.valueOf(5), summary.getProduct());
    }

    /**
     * Only id, row and column are set, which is all the mapping and bind code in these tests read.
     */
    private static VmSlot slot(long id, int row, int col) {
        VmSlot slot = new VmSlot();
        slot.id = id;
        slot.row_no = row;
        slot.col_no = col;
        return slot;
    }
}
