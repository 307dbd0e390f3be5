/*
 * Tests the Wi-Fi module on SDK 35 as MahaloPackage creates it, driving Robolectric's WifiManager
 * and ConnectivityManager shadows and recording answers through JsAnswers. create and save are
 * shared with HostExample and the pre-API-29 test. On this SDK, connect adds a network suggestion
 * and opens Wi-Fi settings, the current SSID is null, and saved networks are still found and
 * removed by their quoted SSID.
 */
package com.reactlibrary;

import static com.garvebex.mahalo.JsAnswers.callback;
import static com.garvebex.mahalo.JsAnswers.promise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.garvebex.mahalo.MahaloPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Wi-Fi module as MahaloPackage creates it, on SDK 35. */
@RunWith(RobolectricTestRunner.class)
public class RNWifiModuleTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private final WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
  /**
   * Created per test through create, so each test gets a fresh context with a resumed activity.
   */
  private final RNWifiModule module = create(application);
  private final List<Object> answers = new ArrayList<>();

  /** As React Native creates it, with an activity resumed into its context. */
  static RNWifiModule create(Application application) {
    // Resuming an activity gives the context a current activity, which the connect path uses to
    // open settings. Index 2 is the Wi-Fi module.
    ReactApplicationContext context = new ReactApplicationContext(application);
    context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    return (RNWifiModule) new MahaloPackage().createNativeModules(context).get(2);
  }

  /** Saves a network as the platform stores it, its SSID in quotes, and gives its id. */
  public static int save(WifiManager wifi, String ssid) {
    WifiConfiguration conf = new WifiConfiguration();
    // The platform keeps SSIDs in quotes, so "Home" is stored as "\"Home\"". addNetwork's return
    // is the id the shadow assigns.
    conf.SSID = "\"" + ssid + "\"";
    return wifi.addNetwork(conf);
  }

  @Test
  public void isEnabledFollowsSetEnabled() {
    module.setEnabled(false);
    module.isEnabled(callback(answers));
    module.setEnabled(true);
    module.isEnabled(callback(answers));
    // Each isEnabled reports the state set just before it, so the answers read false, then true.
    assertEquals(Arrays.asList(false, true), answers);
  }

  @Test
  public void connectAddsOneSuggestionOpensSettingsOnceAndResolves() {
    module.connectToProtectedSSID("Home", "secret123", promise(answers));

    assertEquals("Home", wifi.getNetworkSuggestions().get(0).getSsid());
    assertEquals(1, wifi.getNetworkSuggestions().size());
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
    // A second poll returning null shows that settings was started exactly once.
    assertNull(shadowOf(application).getNextStartedActivity());
    assertEquals(Arrays.asList("resolve", true), answers);
  }

  @Test
  public void connectWithoutActivityResolves() {
    // Destroying the host removes the current activity. The test reads the module's context field
    // directly, which works because it is in the same package.
    module.context.onHostDestroy();
    module.connectToProtectedSSID("Home", "secret123", promise(answers));
    assertEquals(Arrays.asList("resolve", true), answers);
  }

  @Test
  public void connectRejectsWhenTheSuggestionIsRefused() {
    // Making the shadow refuse the suggestion with the duplicate status drives connect to reject
    // with code "wifi-connect".
    shadowOf(wifi).setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE);
    module.connectToProtectedSSID("Home", "secret123", promise(answers));
    assertEquals(Arrays.asList("reject", "wifi-connect", "Unable to connect to network Home"), answers);
  }

  @Test
  public void connectionStatusTellsWhetherWifiIsConnected() {
    ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Each pass replaces the Wi-Fi NetworkInfo with a connected or not connected one before
    // asking, so the answers come out true, then false.
    for (boolean connected : new boolean[] {true, false}) {
      shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
          NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
      module.connectionStatus(callback(answers));
    }
    assertEquals(Arrays.asList(true, false), answers);
  }

  /** Robolectric's shadow leaves disconnect to the platform; this one records it. */
  @Implements(WifiManager.class)
  public static class DisconnectRecorder extends ShadowWifiManager {
    boolean disconnected;

    @Implementation
    protected boolean disconnect() {
      // The assignment's value is true, so every call both records the call and returns true.
      return disconnected = true;
    }
  }

  @Test
  @Config(shadows = DisconnectRecorder.class)
  public void disconnectAsksWifiToDisconnect() {
    module.disconnect();
    assertTrue(((DisconnectRecorder) Shadow.extract(wifi)).disconnected);
  }

  @Test
  public void currentSsidIsNullFromApi29AndCanConnectIsTrue() {
    save(wifi, "Home");
    module.getCurrentWifiSSID(promise(answers));
    module.canConnectToWifi(promise(answers));
    // From API 29 the module resolves null for the SSID even with "Home" saved, and resolves true
    // for canConnectToWifi.
    assertEquals(Arrays.asList("resolve", null, "resolve", true), answers);
  }

  @Test
  public void savedNetworksAreFoundAndRemovedByName() {
    save(wifi, "Home");
    module.hasSavedWifiConfiguration("Home", promise(answers));
    module.hasSavedWifiConfiguration("Nobody", promise(answers));
    module.disconnectFromSSID("Nobody", callback(answers));
    module.disconnectFromSSID("Home", callback(answers));

    // Promises add "resolve" before their value, while callbacks add only their arguments. So this
    // reads: found Home, did not find Nobody, no removal for Nobody, removed Home.
    assertEquals(Arrays.asList("resolve", true, "resolve", false, false, true), answers);
    // Removing "Home" leaves no saved networks.
    assertTrue(wifi.getConfiguredNetworks().isEmpty());
  }
}
