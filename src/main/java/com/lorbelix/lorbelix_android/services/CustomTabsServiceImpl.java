/*
 * Opens URLs in a Chrome custom tab styled with the app's toolbar color, close icon and page
 * title. The constructor creates the service connection, builds an intent without a session, then
 * binds to Chrome. Once bound, the connection warms up the browser, creates a session and rebuilds
 * the intent, so URLs opened before binding use the sessionless intent. The owner calls
 * unbindCustomTabsService to release the binding.
 */
package com.lorbelix.lorbelix_android.services;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.lorbelix.lorbelix_android.R;

public class CustomTabsServiceImpl implements CustomTabsService {

    private static final String TAG = CustomTabsServiceImpl.class.getSimpleName();
    private Activity activity;
    private CustomTabsClient client;
    private CustomTabsSession customTabsSession;
    private CustomTabsServiceConnection serviceConnection;
    private CustomTabsIntent customTabsIntent;

    /**
     * Order matters: the connection must exist before binding, and the intent is built before
     * binding so openCustomTab works before the service connects.
     */
    public CustomTabsServiceImpl(Activity activity) {
        this.activity = activity;
        warmup();
        buildCustomTabsIntent();
        bindCustomTabsService();
    }

    private void warmup() {
        try {
            serviceConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                    client = customTabsClient;
                    // Asks the browser to initialize ahead of the first launch; 0L passes no
                    // flags.
                    client.warmup(0L);
                    // The session is created here, after the intent was first built without one,
                    // so the intent is built again to use it.
                    customTabsSession = client.newSession(null);
                    buildCustomTabsIntent();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the client is cleared; the session and the intent built with it are
                    // kept.
                    client = null;
                }
            };
        } catch(Exception e) {
            Log.e(TAG, "warmup: Exception on warmup. Maybe an API of device is < 16", e);
        }
    }


    private void buildCustomTabsIntent() {
        try {
            // customTabsSession is null until the service connects, which builds the intent again.
            customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.lorbelix_primary))
                    .setCloseButtonIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.close))
                    .setShowTitle(true)
                    .build();
        } catch (NullPointerException e) {
            Log.e(TAG, "buildCustomTabsIntent: NullPointerException on building a chrome tab intent", e);
        }
    }

    private void bindCustomTabsService(){
        try {
            // The package name limits binding to Chrome; if binding does not succeed, the intent
            // stays without a session.
            CustomTabsClient.bindCustomTabsService(activity, "com.android.chrome", serviceConnection);
        } catch (NullPointerException e) {
            Log.e(TAG, "bindCustomTabsService: NullPointerException on binding a chrome tab service", e);
        }
    }

    @Override
    public void openCustomTab(String url) {
        try {
            // Opens the intent current at the time of the call, with or without a session.
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        } catch (NullPointerException e) {
            Log.e(TAG, "openCustomTab: NullPointerException on lunching a chrome tab", e);
        }
    }

    @Override
    public void unbindCustomTabsService() {
        // serviceConnection is set in the constructor unless creating it threw.
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
        }
    }

}
