/*
 * Sets up process-wide services when the application starts: crash reporting that sends reports
 * with 30 s timeouts and tells the user by notification, the Sugar ORM context, and JSON parsing
 * for the networking library using the shared mapper from Json. The Bluetooth client exists only
 * after setupBluetooth runs, and getBtClient returns null until then.
 */
package com.lorrirex.stockrefill;

import android.app.Application;

import com.androidnetworking.AndroidNetworking;
import com.jacksonandroidnetworking.JacksonParserFactory;
import com.orm.SugarContext;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formUri = "http://crash-reports.example/acrav/www/submit.php",
        connectionTimeout = 30000,
        socketTimeout = 30000,
        mode = ReportingInteractionMode.NOTIFICATION,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resDialogText = R.string.crash_dialog_text)
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Crash reporting is initialised before the other libraries, so a crash in their setup is
        // already reported.
        ACRA.init(this);
        SugarContext.init(getApplicationContext());
        AndroidNetworking.setParserFactory(new JacksonParserFactory(Json.getJsonMapper()));
    }

    /**
     * Each setupBluetooth call replaces this with a new, freshly initialised client.
     */
    private BluetoothClient btClient;

    public void setupBluetooth() {
        btClient = new BluetoothClient();
        btClient.init(getApplicationContext());
    }

    public BluetoothClient getBtClient() {
        return btClient;
    }
}
