/*
 * Tests the Wi-Fi module's older connect path, where it saves a network, enables it and waits for
 * a NETWORK_STATE_CHANGED broadcast. The outcome depends on which network id is connected when the
 * CONNECTED broadcast arrives. The helpers set the connection info's network id and send a sticky
 * CONNECTED broadcast, idling the main looper so receivers run. Looper idling also drives the
 * module's 15-second timeout.
 */
package com.reactlibrary;

import static com.garvebex.mahalo.JsAnswers.promise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Wi-Fi module below API 29. It reads the API level once, when it loads, so this class has a
 * sandbox of its own and sets SDK_INT to 28 before the module is created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.reactlibrary")
public class RNWifiModulePreApi29Test {
  private final Application application = RuntimeEnvironment.getApplication();
  private final WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
  private final List<Object> answers = new ArrayList<>();
  /**
   * Assigned in setUp, not at declaration, so the module is created only after SDK_INT is lowered.
   */
  private RNWifiModule module;

  @Before
  public void setUp() {
    // SDK_INT is a static final field, so reflection sets it. The class-level instrumentedPackages
    // config gives com.reactlibrary a sandbox where the module's read sees 28.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    module = RNWifiModuleTest.create(application);
  }

  private void setConnectedNetwork(int networkId) {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setNetworkId(networkId);
    shadowOf(wifi).setConnectionInfo(info);
  }

  /**
   * Sticky, so a receiver that registers later still gets it. Idling the main looper delivers it
   * to receivers before the test goes on.
   */
  private void broadcastConnected() {
    Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED));
    application.sendStickyBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void connectResolvesOnConnectedToThatNetworkAfterTheOldOne() {
    // The device is already on "Other" and that is broadcast before connecting, so the module
    // starts out with a CONNECTED state for another id.
    setConnectedNetwork(RNWifiModuleTest.save(wifi, "Other"));
    broadcastConnected();
    module.connectToProtectedSSID("Home", "secret123", promise(answers));
    // Lets the module's main-looper work run, including enabling the new network.
    shadowOf(Looper.getMainLooper()).idle();
    // The network the module just enabled becomes the connected one, so the next broadcast matches
    // its id.
    setConnectedNetwork(shadowOf(wifi).getLastEnabledNetwork().first);
    broadcastConnected();

    // Index 1 because "Other" was saved first. The key is stored wrapped in quotes.
    assertEquals("\"secret123\"", wifi.getConfiguredNetworks().get(1).preSharedKey);
    assertEquals(Arrays.asList("resolve", true), answers);
  }

  @Test
  public void connectRejectsWhenAnotherNetworkConnects() {
    setConnectedNetwork(RNWifiModuleTest.save(wifi, "Other"));
    module.connectToProtectedSSID("Home", "secret123", promise(answers));
    // The broadcast arrives while the connected id is still "Other", so the module rejects.
    broadcastConnected();
    assertEquals(Arrays.asList("reject", "wifi-connect", "Unable to connect to network Home"), answers);
  }

  @Test
  public void connectRejectsAfterFifteenSeconds() {
    module.connectToProtectedSSID("Home", "secret123", promise(answers));
    // At 14 seconds no answer has come yet; one more second passes the 15-second limit, and the
    // rejection appears as "reject", then code "wifi-connect" at index 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    assertTrue(answers.isEmpty());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("wifi-connect", answers.get(1));
  }

  @Test
  public void currentSsidIsTheSavedNameWithoutQuotes() {
    setConnectedNetwork(RNWifiModuleTest.save(wifi, "Home"));
    module.getCurrentWifiSSID(promise(answers));
    // The saved SSID is "\"Home\"", and the module returns it without the quotes.
    assertEquals(Arrays.asList("resolve", "Home"), answers);
  }
}
