// Stand-in for the support library's ContextCompat (not served here); ACRA 4.11.1 calls
// getNoBackupFilesDir, which androidx.core holds.
package android.support.v4.content;

public class ContextCompat extends androidx.core.content.ContextCompat {
}
