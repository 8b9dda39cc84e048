// Stand-in for the support library's NotificationCompat (not served here), as ACRA 4.11.1 calls
// it for its crash notification; it hands on to androidx.core's builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    public static class Builder {
        private static final String CHANNEL = "acra";
        private final androidx.core.app.NotificationCompat.Builder builder;

        public Builder(Context context) {
            // Since Android 8 a notification is only shown on a channel.
            if (Build.VERSION.SDK_INT >= 26) {
                context.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL, "Crash reports", NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new androidx.core.app.NotificationCompat.Builder(context, CHANNEL);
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
