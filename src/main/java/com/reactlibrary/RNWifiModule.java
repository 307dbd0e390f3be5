/*
 * Exposes Wi-Fi control to JavaScript under the name WifiManager. It can query and toggle the
 * radio, join a WPA2 network, read the current SSID, and find or remove saved configurations by
 * SSID. connectToProtectedSSID turns Wi-Fi on and then picks a path by API level: from Android 10
 * (Q) it adds a network suggestion, and below that it adds a configuration and waits for a
 * connection broadcast. Saved configurations hold SSIDs wrapped in double quotes, so lookups add
 * the quotes and currentSSID strips them.
 */
package com.reactlibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RNWifiModule extends ReactContextBaseJavaModule {

    /**
     * Taken from the application context in the constructor. The pre-Q connect path, currentSSID
     * and the saved-network helpers all go through it.
     */
    WifiManager wifi;
    ReactApplicationContext context = null;
    /**
     * 15 seconds: how long the pre-Q connect path waits for a CONNECTED broadcast before it
     * rejects.
     */
    private static final long WIFI_CONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    /**
     * Read once when the class loads, so every API-level branch in this module takes the same side
     * for the whole process.
     */
    private static final int CURRENT_API_LEVEL = Build.VERSION.SDK_INT;
    private static final int NETWORK_SUGGESTIONS_API_LEVEL = Build.VERSION_CODES.Q;

    public RNWifiModule(ReactApplicationContext reactContext){
        super(reactContext);
        this.wifi = (WifiManager)reactContext.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        this.context = getReactApplicationContext();
    }

    @Override
    public String getName() {
        return "WifiManager";
    }

    @ReactMethod
	public void isEnabled(Callback isEnabled){
        // The callback receives a single boolean.
        isEnabled.invoke(this.wifi.isWifiEnabled());
    }
    
    @ReactMethod
	public void setEnabled(Boolean enabled){
        // The boolean returned by setWifiEnabled is discarded, so callers are not told whether the
        // radio state changed.
        this.wifi.setWifiEnabled(enabled);
    }

    @ReactMethod
    public void connectToProtectedSSID(final String ssid, final String password, final Promise promise) {
        // Asks for Wi-Fi to be on before either path runs; the outcome of that request is not
        // checked.
        this.setEnabled(true);
        if (CURRENT_API_LEVEL >= NETWORK_SUGGESTIONS_API_LEVEL) {
            connectToWifiPostAPI29(ssid, password, promise);
        } else {
            connectToWifiPreAPI29(ssid, password, promise);
        }
    }

    /**
     * Adds a single WPA2 suggestion, and the system decides when to join it. Resolving true only
     * means the suggestion was accepted, not that the device is connected. The Wi-Fi settings open
     * only when an activity is current.
     */
    private void connectToWifiPostAPI29(String ssid, String password, Promise promise) {
        WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();

        ArrayList<WifiNetworkSuggestion> list = new ArrayList<>();
        list.add(suggestion);
        WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
        int status = wifiManager.addNetworkSuggestions(list);
        // Any status other than success rejects with the same generic message, so the reason is
        // not passed on.
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            promise.reject("wifi-connect", String.format("Unable to connect to network %s", ssid));
        } else {
            Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // SINGLE_TOP reuses the settings screen when it is already on top instead of stacking
            // another copy.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Activity activity = this.getReactApplicationContext().getCurrentActivity();
            if (activity != null) activity.startActivity(settingsIntent);
            promise.resolve(true);
        }
    }

    /**
     * Adds and enables a WPA network, then settles the promise on the first CONNECTED broadcast or
     * on the timeout, whichever comes first. The sticky broadcast of the network held before is
     * skipped.
     */
    private void connectToWifiPreAPI29(String ssid, String password, Promise promise) {
        WifiConfiguration conf = new WifiConfiguration();

        // WifiConfiguration expects a named SSID and a text passphrase wrapped in double quotes,
        // so MyNet becomes "MyNet".
        conf.SSID = String.format("\"%s\"", ssid);

        conf.preSharedKey = String.format("\"%s\"", password);
        // addNetwork returns the new network's id, or -1 when the add fails.
        int networkId = this.wifi.addNetwork(conf);

        // Passing true asks the system to disable other networks so this one is tried.
        this.wifi.enableNetwork(networkId, true);

        // calledBack keeps the receiver from settling the promise twice. receiverUnregistered keeps
        // the receiver from being unregistered twice and tells the timeout that the receiver
        // already finished.
        AtomicBoolean calledBack = new AtomicBoolean(false);
        AtomicBoolean receiverUnregistered = new AtomicBoolean(false);

        final BroadcastReceiver wifiConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null || calledBack.get() || isInitialStickyBroadcast()) return;

                // States other than CONNECTED, such as CONNECTING, fall through and leave the
                // receiver waiting.
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    String connectedSsid = currentSSID();
                    // The comparison uses the unquoted name from the saved configurations, so a
                    // connection to any other network rejects straight away rather than waiting
                    // for the timeout.
                    if (connectedSsid != null && connectedSsid.equals(ssid)) {
                        promise.resolve(true);
                    } else {
                        promise.reject("wifi-connect", String.format("Unable to connect to network %s", ssid));
                    }

                    // The flag is set only after the promise settles, and it is checked by every
                    // later broadcast.
                    calledBack.set(true);
                    if (!receiverUnregistered.get()) {
                        context.unregisterReceiver(this);
                        receiverUnregistered.set(true);
                    }
                }

            }
        };

        IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on the module's context, the same one the timeout unregisters from.
        this.context.registerReceiver(wifiConnectionReceiver, intentFilter);

        // A Handler made with no Looper argument binds to the calling thread's Looper, so run
        // executes on that thread after the delay.
        Handler wifiHandler = new Handler();
        wifiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skip if the receiver already handled a connection
                if (receiverUnregistered.get()) return;

                // Inside the Runnable, context is the module's field, which matches the
                // registration above.
                context.unregisterReceiver(wifiConnectionReceiver);
                promise.reject("wifi-connect", String.format("Unable to connect to network %s", ssid));
                receiverUnregistered.set(true);
            }
        }, WIFI_CONNECT_TIMEOUT);
    }

    @ReactMethod
    public void connectionStatus(Callback connectionStatusResult) {
        // The Wi-Fi NetworkInfo may be null, so both null and not-connected report false.
        NetworkInfo wifiNetworkInfo = ((ConnectivityManager) this.getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            connectionStatusResult.invoke(true);
          } else {
              connectionStatusResult.invoke(false);
          }
    }

    @ReactMethod
    public void disconnect() {
        this.wifi.disconnect();
    }

    private String currentSSID() {
	// From Q on, the method returns null without querying, so getCurrentWifiSSID resolves null on
	// those devices.
	if (CURRENT_API_LEVEL >= NETWORK_SUGGESTIONS_API_LEVEL) {
	    return null;
	}
        WifiInfo wifiInfo = this.wifi.getConnectionInfo();
        // The current network is found by matching its id against the saved configurations, so a
        // network that is not saved here gives null, as does a null list.
        List<WifiConfiguration> configuredNetworks = this.wifi.getConfiguredNetworks();
        if (configuredNetworks == null) return null;

        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
            if (wifiConfiguration.networkId == wifiInfo.getNetworkId()) {
                String ssid = wifiConfiguration.SSID;

                // Strips one pair of surrounding quotes, so "Home" becomes Home; a value without
                // quotes is returned unchanged.
                if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }

                return ssid;

            }
        }

        return null;
    }

    @ReactMethod
    public void getCurrentWifiSSID(Promise promise) {
        promise.resolve(currentSSID());
    }

    @ReactMethod
    public void canConnectToWifi(Promise promise) {
        // Resolves true regardless of device state or API level.
        promise.resolve(true);
    }

    @ReactMethod
    public void disconnectFromSSID(String ssid, Callback cb) {
        WifiConfiguration configuration = getConfiguredNetwork(ssid);
        // An SSID with no saved configuration reports false through the callback and changes
        // nothing.
        if (configuration == null) {
            cb.invoke(false);
            return;
        }
        // Removes the network by its saved id and then persists the list; the callback reports
        // true once a match was found, whatever removeNetwork returns.
        this.wifi.removeNetwork(configuration.networkId);
        this.wifi.saveConfiguration();

        cb.invoke(true);
    }

    @ReactMethod
    public void hasSavedWifiConfiguration(String ssid, Promise promise) {
        promise.resolve(this.isWifiSsidConfigured(ssid));
    }

    private boolean isWifiSsidConfigured(String ssid) {
        return getConfiguredNetwork(ssid) != null;
    }

    private WifiConfiguration getConfiguredNetwork(String ssid) {
        List<WifiConfiguration> list = this.wifi.getConfiguredNetworks();
        if ( list == null ) return null;

        // Callers pass the bare name, which is quoted here to match the stored form, so Home
        // matches "Home". Only the first match is returned.
        String quotedSSID = "\"" + ssid + "\"";
        for( WifiConfiguration configuration : list ) {
            if(configuration.SSID.equals(quotedSSID)) {
                return configuration;
            }
        }
        return null;
    }
}
