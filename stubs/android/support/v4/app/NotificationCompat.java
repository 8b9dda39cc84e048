// Stand-in for the support library's NotificationCompat (not served here), as ACRA 4.11.1 calls
// it for its crash notification; it hands on to androidx.core's builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    /**
     * Forwards only the setters listed here to androidx.core's builder; the support library's
     * Builder also has styles, actions and many other setters that this one lacks.
     */
    public static class Builder {
        private final androidx.core.app.NotificationCompat.Builder builder;

        public Builder(Context context) {
            builder = new androidx.core.app.NotificationCompat.Builder(context);
        }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder setTicker(CharSequence text) { builder.setTicker(text); return this; }

        public Builder setWhen(long when) { builder.setWhen(when); return this; }

        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Notification build() { return builder.build(); }
    }
}
