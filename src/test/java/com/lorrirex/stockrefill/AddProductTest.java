/*
 * Drives the add-product form, reached from the add-stock screen of slot A1, against the host's
 * machine and CMS. Each test fills SKU, label and price, submits, and then checks either the
 * product stored in the local database or the message dialog that comes back.
 */
package com.lorrirex.stockrefill;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.lorrirex.stockrefill.data.orm.VmProduct;
import com.orm.query.Condition;
import com.orm.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddProductTest extends HostTest {
    private MainActivity activity;

    @Before
    public void openAddProduct() {
        activity = host.openAddStock();
        // The id btnAddProduct names both the button on add stock that opens the form and the
        // form's own submit button, found again in the activity on each call.
        activity.findViewById(R.id.btnAddProduct).performClick();
        Host.await(() -> Host.current(activity) instanceof VmAddProductFragment);
    }

    private void add(String sku, String label, String price) {
        Host.type(activity, R.id.etSku, sku);
        Host.type(activity, R.id.etLabel, label);
        Host.type(activity, R.id.etPrice, price);
        activity.findViewById(R.id.btnAddProduct).performClick();
    }

    @Test
    public void aNewProductIsCreatedOnTheMachineAndStoredLocally() {
        // The price carries spaces around it, and the test expects it stored as 2.5.
        add("TEA250", "Tea & Lemon #2", " 2.5 ");
        Host.dialog("Done add product.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> Host.current(activity) instanceof VmAddStockFragment);
        VmProduct stored = Select.from(VmProduct.class).where(Condition.prop("SKU").eq("TEA250")).first();
        assertEquals("Tea & Lemon #2", stored.fullname);
        assertEquals(Double.valueOf(2.5), stored.price);
    }

    @Test
    public void skuLabelAndPriceAreRequired() {
        add("", "", "");
        // With all three fields empty, the message starts with a newline and puts each missing
        // field on its own line after " - ".
        Host.dialog("\n - SKU is required\n - Label is required\n - Price is required");
    }

    @Test
    public void aTakenSkuShowsTheMachinesMessage() {
        // COLA330 is already one of the machine's products, so the dialog adds the machine's
        // reason under the app's own line.
        add("COLA330", "Cola", "1.5");
        Host.dialog("Problem create product.\nSKU COLA330 is already taken.");
    }
}
