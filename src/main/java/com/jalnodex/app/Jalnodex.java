/*
 * Application entry point that initializes the Intercom SDK once when the app process starts,
 * after the base class's onCreate.
 */
package com.jalnodex.app;

import androidx.multidex.MultiDexApplication;

import io.intercom.android.sdk.Intercom;

public class Jalnodex extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY",
                "YOUR_INTERCOM_APP_ID");
    }
}
