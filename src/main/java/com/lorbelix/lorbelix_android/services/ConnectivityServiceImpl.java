/*
 * Answers online and mobile-only queries from a cached NetworkInfo, refreshed by connectivity
 * broadcasts once onCreate registers the receiver, and by onResume. Every refresh posts a
 * ConnectivityEvent built from the new state. While the cache is null, before the first refresh or
 * with no active network, each query scans the known networks with the same test instead. onCreate
 * and onDestroy must be paired because they register and unregister the receiver.
 */
package com.lorbelix.lorbelix_android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorbelix.lorbelix_android.events.ConnectivityEvent;

import de.greenrobot.event.EventBus;

/**
 * Caches the active network's info on each connectivity broadcast and posts a ConnectivityEvent on
 * each change.
 */
public class ConnectivityServiceImpl implements ConnectivityService {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final BroadcastReceiver receiver;
    /**
     * Null before the first refresh or when no network is active, which sends each query to
     * testAnyNetworkInfo.
     */
    private NetworkInfo networkInfo;

    /**
     * Predicate that lets the three queries share the cached-or-scan logic.
     */
    private interface NetworkInfoTest {
        boolean test(NetworkInfo networkInfo);
    }

    public ConnectivityServiceImpl(final Context context, final SystemService systemService) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Broadcast handling is moved to the main thread so networkInfo and event posting
                // stay on one thread. The broadcast names the network that changed, which need not
                // be the one in use, so the active network is read instead.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setNetworkInfo(connectivityManager.getActiveNetworkInfo());
                        if (networkInfo == null) {
                            systemService.log("connectivity changed: null");
                        } else {
                            systemService.log("connectivity changed: %s connected: %b", networkInfo.getTypeName(), networkInfo.isConnected());
                        }
                    }
                });
            }
        };
    }

    @Override
    public boolean isOnline() {
        NetworkInfoTest networkInfoTest = new NetworkInfoTest() {
            @Override
            public boolean test(NetworkInfo networkInfo) {
                // A connection of any type counts as online.
                return networkInfo.isConnected();
            }
        };
        return networkInfo == null
                ? testAnyNetworkInfo(networkInfoTest)
                : networkInfoTest.test(networkInfo);
    }

    @Override
    public boolean isMobile() {
        // With a cached value both checks test the same network, so this is true only when the
        // active one is mobile. When scanning, it is true only if some mobile network is connected
        // and no other type is.
        return !isWifiConnected() && isMobileConnected();
    }

    private boolean isMobileConnected() {
        NetworkInfoTest networkInfoTest = new NetworkInfoTest() {
            @Override
            public boolean test(NetworkInfo networkInfo) {
                return networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        };
        return networkInfo == null
                ? testAnyNetworkInfo(networkInfoTest)
                : networkInfoTest.test(networkInfo);
    }

    private boolean isWifiConnected() {
        NetworkInfoTest networkInfoTest = new NetworkInfoTest() {
            @Override
            public boolean test(NetworkInfo networkInfo) {
                // Every non-mobile type counts as Wi-Fi here, ethernet included.
                return networkInfo.isConnected() && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE;
            }
        };
        return networkInfo == null
                ? testAnyNetworkInfo(networkInfoTest)
                : networkInfoTest.test(networkInfo);
    }

    /**
     * Must be followed by onDestroy to unregister the receiver.
     */
    public void onCreate(Bundle savedInstanceState) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }

    public void onResume() {
        // Reads the current active network and posts an event, so subscribers get fresh state on
        // resume.
        setNetworkInfo(connectivityManager.getActiveNetworkInfo());
    }

    public void onDestroy() {
        context.unregisterReceiver(receiver);
    }

    private void setNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
        // Posted after the assignment so the event reflects the new info; it runs on the caller's
        // thread, the main thread for broadcasts.
        EventBus.getDefault().post(new ConnectivityEvent(isOnline(), isMobile()));
    }

    public boolean testAnyNetworkInfo(NetworkInfoTest networkInfoTest) {
        // Check the active network first, then fall back to all known networks.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(null != networkInfo && networkInfoTest.test(networkInfo)) {
            return true;
        }

        // getAllNetworks exists from API 21; older devices use getAllNetworkInfo.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? testAnyNetworkInfo21(networkInfoTest)
                : testAnyNetworkInfoPre21(networkInfoTest);
    }

    public boolean testAnyNetworkInfo21(NetworkInfoTest networkInfoTest) {
        Network[] networks = connectivityManager.getAllNetworks();
        // No list of networks means no match.
        if(networks == null) {
            return false;
        }

        for(Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if(networkInfo != null && networkInfoTest.test(networkInfo)) {
                return true;
            }
        }

        return false;
    }

    public boolean testAnyNetworkInfoPre21(NetworkInfoTest networkInfoTest) {
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        // No list of networks means no match.
        if(networkInfos == null) {
            return false;
        }

        for(NetworkInfo networkInfo : networkInfos) {
            if(networkInfo != null && networkInfoTest.test(networkInfo)) {
                return true;
            }
        }

        return false;
    }
}
