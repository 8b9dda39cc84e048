/*
 * Tests one slot's stock list against the host's simulated machine and CMS, using the host field
 * inherited from HostTest. It checks that rows show sequence number, name, code and a grey or red
 * expiry. Voiding after confirmation removes the stock from the machine and lowers the grid's unit
 * count. A CMS refusal leaves the machine's stock, a link that cannot be restored ends in a toast,
 * and cancelling changes nothing.
 */
package com.lorrirex.stockrefill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.lujun.lmbluetoothsdk.BluetoothController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StocksTest extends HostTest {
    /**
     * Code of the first stock in the list opened by openStocks(0); the confirm dialog, the refusal
     * dialog and the direct CMS void call all name it.
     */
    private static final String FIRST_CODE = "AB12-K3M9-P2QZ-7TRW";

    @Test
    public void stockListShowsEachStockWithItsExpiry() {
        MainActivity activity = host.openStocks(0);
        RecyclerView stocks = activity.findViewById(R.id.rvStocks);
        assertEquals("A1", Host.text(activity.findViewById(android.R.id.content), R.id.tvSlotLabel));
        // The opened slot is expected to hold two stocks, matching machine.stocksIn(1) in the void
        // tests.
        assertEquals("2", Host.text(activity.findViewById(android.R.id.content), R.id.tvStockCount));
        View first = Host.row(stocks, 0);
        assertEquals("1", Host.text(first, R.id.tvSeqNo));
        assertEquals("Cola 330ml", Host.text(first, R.id.tvProductName));
        assertEquals(FIRST_CODE, Host.text(first, R.id.tvProductCode));
        TextView expiry = first.findViewById(R.id.tvExpiry);
        assertEquals("31/12/99", expiry.getText().toString());
        assertEquals(Color.GRAY, expiry.getCurrentTextColor());
        // The second row's expiry text is empty.
        assertEquals("", Host.text(Host.row(stocks, 1), R.id.tvExpiry));
    }

    @Test
    public void pastExpiryIsRed() {
        MainActivity activity = host.openStocks(1);
        TextView expiry = Host.row(activity.findViewById(R.id.rvStocks), 0).findViewById(R.id.tvExpiry);
        assertEquals("15/01/26", expiry.getText().toString());
        assertEquals(Color.RED, expiry.getCurrentTextColor());
    }

    /**
     * Clicks the void button of row 0 and returns the confirm dialog that Host.dialog finds by its
     * exact message, which includes sequence 1 and the code.
     */
    private AlertDialog askToVoidFirstStock(MainActivity activity) {
        Host.row(activity.findViewById(R.id.rvStocks), 0).findViewById(R.id.btnVoid).performClick();
        return Host.dialog("Remove stock 1 / " + FIRST_CODE + "?");
    }

    @Test
    public void voidingRemovesTheStockAndTheGridCountGoesDown() {
        MainActivity activity = host.openStocks(0);
        askToVoidFirstStock(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A successful void shows a second dialog that must be acknowledged before the screen goes
        // back to the slot grid.
        Host.dialog("Done void stock.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> Host.current(activity) instanceof VmSlotsFragment);
        assertEquals(1, host.machine.stocksIn(1).size());
        RecyclerView grid = activity.findViewById(R.id.rvSlots);
        // After the void the grid's first row must show 1, the machine's one remaining stock out
        // of the earlier 2.
        Host.await(() -> "1".equals(Host.text(Host.row(grid, 0), R.id.tvUnitCount)));
    }

    @Test
    public void aCmsRefusalIsShownAndTheMachineKeepsTheStock() throws Exception {
        // Voided at the CMS already, as by another operator.
        try (InputStream in = new URL(host.cms.url() + "api/vending_stock_void.php?stock_code=" + FIRST_CODE).openStream()) {
            // The reply body is read and discarded; only the request's effect on the CMS matters,
            // so the app's later void of the same code is refused.
            in.readAllBytes();
        }
        MainActivity activity = host.openStocks(0);
        askToVoidFirstStock(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.dialog("Stock code " + FIRST_CODE + " is unknown or already void.");
        // The count stays 2: the refusal leaves the machine's stock in place.
        assertEquals(2, host.machine.stocksIn(1).size());
    }

    @Test
    public void aLinkThatCannotBeRestoredFailsTheRequest() {
        MainActivity activity = host.openSlotGrid();
        // The machine goes out of range: the link drops and cannot be made again.
        BluetoothController.detach(Host.MACHINE_ADDRESS);
        // detach comes first so a later connect to that address finds no peer and, in the
        // controller, reports nothing.
        BluetoothController.getInstance().disconnect();
        Host.row(activity.findViewById(R.id.rvSlots), 0).performClick();
        Host.await(() -> Host.current(activity) instanceof VmStocksFragment);
        // Advances the main looper's clock by 40 seconds, so delayed tasks posted in that window
        // run before the toast is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("Unable to get latest stocks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelVoidsNothing() {
        MainActivity activity = host.openStocks(0);
        AlertDialog ask = askToVoidFirstStock(activity);
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.await(() -> true);
        assertFalse(ask.isShowing());
        // Cancelling leaves both stocks on the machine.
        assertEquals(2, host.machine.stocksIn(1).size());
    }
}
