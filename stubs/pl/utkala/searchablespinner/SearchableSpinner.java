// Stand-in for utkala's SearchableSpinner (not served here): a plain Spinner.
package pl.utkala.searchablespinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SearchableSpinner extends Spinner {
    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
