// Stand-in for the support library's JobIntentService (not served here), which ACRA 4.11.1's
// sender service extends; enqueueWork and onHandleWork come from androidx.core.
package android.support.v4.app;

public abstract class JobIntentService extends androidx.core.app.JobIntentService {
}
