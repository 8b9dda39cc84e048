/*
 * Covers adding stock to slot A1, where the machine starts with 2 stocks. The tests fill the
 * add-stock form and submit it, then check the result in three places: the dialogs, the stocks the
 * machine holds, and the stock list shown afterwards. They cover the normal path, an unreachable
 * CMS, wrong input, a slot over its capacity, and a machine that stops answering. In the last case
 * the user retries. Several tests also check that the machine still holds 2 stocks, which shows
 * that a failure before the insert leaves the machine untouched.
 */
package com.lorrirex.stockrefill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.Spinner;

import co.lujun.lmbluetoothsdk.BluetoothController;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddStockTest extends HostTest {

    @Test
    public void addedStocksGoToTheCmsThenTheMachineAndShowInTheList() {
        MainActivity activity = host.openAddStock();
        Spinner products = activity.findViewById(R.id.spProducts);
        // The spinner lists the 3 products stored by the grid refresh, and the first one is
        // selected.
        assertEquals(3, products.getCount());
        assertEquals("COLA330 Cola 330ml", products.getSelectedItem());

        Host.type(activity, R.id.etUnitCount, "2");
        // Two serial numbers, one per line, match the unit count of 2.
        Host.type(activity, R.id.etSerialNo, "S1\nS2");
        Host.type(activity, R.id.etLabel, "Refill");
        activity.findViewById(R.id.btnCalendar).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2027, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> !picker.isShowing());
        assertEquals("5/3/2027", Host.text(activity.findViewById(android.R.id.content), R.id.etExpiryValue));

        activity.findViewById(R.id.btnAddStock).performClick();
        Host.dialog("Done add stock.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> Host.current(activity) instanceof VmStocksFragment
                && "4".equals(Host.text(activity.findViewById(android.R.id.content), R.id.tvStockCount)));
        List<JsonNode> stocks = host.machine.stocksIn(1);
        // The new stocks are appended at indices 2 and 3, and the serials go in order: S1 to the
        // first and S2 to the second, which the list shows in row 3.
        assertEquals("2027-3-5", stocks.get(3).get("expiry_date").asText());
        assertEquals("S1", stocks.get(2).get("code").asText());
        assertEquals("S2", Host.text(Host.row(activity.findViewById(R.id.rvStocks), 3), R.id.tvProductCode));
    }

    @Test
    public void aCmsThatCannotBeReachedShowsTheErrorAndHidesTheProgress() {
        MainActivity activity = host.openAddStock();
        Host.type(activity, R.id.etUnitCount, "1");
        // With the CMS stopped before submitting, the test expects an alert, a hidden progress
        // overlay, and no stock added to the machine.
        host.cms.stop();
        activity.findViewById(R.id.btnAddStock).performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.findViewById(R.id.tvProgressMessage).isShown());
        assertEquals(2, host.machine.stocksIn(1).size());
    }

    @Test
    public void missingOrWrongInputIsListed() {
        MainActivity activity = host.openAddStock();
        Host.type(activity, R.id.etSerialNo, "S1,S2");
        activity.findViewById(R.id.btnAddStock).performClick();
        // Without a unit count, both problems are listed in one dialog, the serial check first.
        Host.dialog("\n - Incorrect serial number count.\n - Please specify quantity");
        assertEquals(2, host.machine.stocksIn(1).size());
    }

    @Test
    public void overCapacityWarnsAndOverrideAddsAnyway() {
        MainActivity activity = host.openAddStock();
        Host.type(activity, R.id.etUnitCount, "4");
        activity.findViewById(R.id.btnAddStock).performClick();
        // The slot holds 2 of 5, so adding 4 would make 6. The negative button goes ahead anyway,
        // and the machine then holds 6.
        Host.dialog("Slot A1 holds 2 of 5; adding 4 goes over its capacity.")
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.dialog("Done add stock.");
        assertEquals(6, host.machine.stocksIn(1).size());
    }

    @Test
    public void reInsertSendsTheSameStocksAgainWhenTheMachineDidNotAnswer() {
        // A one-element array lets the handler read a flag that the test changes later, since the
        // lambda can only capture effectively final variables.
        boolean[] silent = {false};
        // This handler takes the place of the host's handler for the machine's address and passes
        // frames on only while the flag is false.
        BluetoothController.attach(Host.MACHINE_ADDRESS, (data, reply) -> {
            if (!silent[0]) host.machine.receive(data, reply);
        });
        MainActivity activity = host.openAddStock();
        Host.type(activity, R.id.etUnitCount, "1");
        silent[0] = true;
        activity.findViewById(R.id.btnAddStock).performClick();
        Host.await(() -> Host.text(activity.findViewById(android.R.id.content), R.id.tvProgressMessage)
                .equals("Insert stock into vending machine"));
        // This moves the main looper clock 60 seconds forward, past the wait for the machine's
        // reply, so the failure dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AlertDialog failed = Host.dialog("Problem insert stock. (VM no response)");
        assertEquals(2, host.machine.stocksIn(1).size());
        silent[0] = false;
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.dialog("Done add stock.");
        // The retry after answering raises the count from 2 to 3, so exactly one stock goes in.
        assertEquals(3, host.machine.stocksIn(1).size());
    }
}
