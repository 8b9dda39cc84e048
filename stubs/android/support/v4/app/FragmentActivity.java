// Stand-in for the support library's FragmentActivity (not served here), which ACRA 4.11.1's
// crash dialog extends; it hands on to androidx.
package android.support.v4.app;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
