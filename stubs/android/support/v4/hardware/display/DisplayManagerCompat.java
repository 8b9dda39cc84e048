// Stand-in for the support library's DisplayManagerCompat (not served here), as ACRA 4.11.1's
// display collector calls it; it hands on to androidx.core.
package android.support.v4.hardware.display;

import android.content.Context;
import android.view.Display;

public class DisplayManagerCompat {
    private final androidx.core.hardware.display.DisplayManagerCompat displays;

    private DisplayManagerCompat(Context context) {
        displays = androidx.core.hardware.display.DisplayManagerCompat.getInstance(context);
    }

    public static DisplayManagerCompat getInstance(Context context) {
        return new DisplayManagerCompat(context);
    }

    public Display[] getDisplays() {
        return displays.getDisplays();
    }
}
