package com.lorrirex.stockrefill;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Hosts the navigation graph, whose first screen lists the saved machines. The Bluetooth client
 * is set up here and reports to this activity.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = (App) getApplication();
        app.setupBluetooth();
        app.getBtClient().setActivity(this);
        setContentView(R.layout.activity_main);
    }

    /**
     * The screen on top gets the back press first; unless it handles it, navigation goes back.
     */
    @Override
    public void onBackPressed() {
        Fragment host = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment current = host.getChildFragmentManager().getPrimaryNavigationFragment();
        if (!(current instanceof IOnBackPressed) || !((IOnBackPressed) current).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
