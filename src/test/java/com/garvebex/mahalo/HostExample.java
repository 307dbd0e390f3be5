package com.garvebex.mahalo;

import static com.garvebex.mahalo.JsAnswers.callback;
import static com.garvebex.mahalo.JsAnswers.promise;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.android.vending.InAppReviewService;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.garvebex.mahalo.modules.ReviewModule;
import com.garvebex.mahalo.modules.ReviewModuleTest;
import com.reactlibrary.RNWifiModule;
import com.reactlibrary.RNWifiModuleTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Does React Native's part, with Robolectric as the device: creates the modules as the host does,
 * prints each one's name and constants, and calls each method the way JS would, printing what JS
 * receives. Run it with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  /**
   * Shared by every callback and promise built below, so each answer lands here in call order
   * until print empties it.
   */
  private final List<Object> answers = new ArrayList<>();

  /**
   * Clears after printing so each printed line holds only the answers from the calls made since
   * the previous print.
   */
  private void print(String call) {
    System.out.println(call + " -> " + answers);
    answers.clear();
  }

  @Test
  public void run() throws InterruptedException {
    Application application = RuntimeEnvironment.getApplication();
    ReactApplicationContext context = new ReactApplicationContext(application);
    // Resuming an activity into the context gives the modules a current activity to start settings
    // or the review flow from.
    context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    // The device's part: the Play Store's review service, and a network saved as "Home".
    InAppReviewService.register(application);
    RNWifiModuleTest.save((WifiManager) application.getSystemService(Context.WIFI_SERVICE), "Home");

    List<NativeModule> modules = new MahaloPackage().createNativeModules(context);
    for (NativeModule module : modules) {
      System.out.println(module.getName() + " constants " + ((BaseJavaModule) module).getConstants());
    }

    // Index 2 is the Wi-Fi module and index 1 the review module, matching the order
    // MahaloPackageTest asserts: MALocale, MAReviewPrompt, WifiManager.
    RNWifiModule wifi = (RNWifiModule) modules.get(2);
    wifi.isEnabled(callback(answers));
    print("isEnabled()");
    wifi.setEnabled(false);
    wifi.isEnabled(callback(answers));
    print("setEnabled(false), isEnabled()");
    wifi.connectToProtectedSSID("Cafe", "secret123", promise(answers));
    // The connect call has already run, so answers holds its result when print runs. Awaiting here
    // takes the settings intent off Robolectric's queue, so the wait at the end sees only the
    // review flow's start.
    print("connectToProtectedSSID(Cafe, secret123), opening " + ReviewModuleTest.awaitStartedActivity(application));
    wifi.connectionStatus(callback(answers));
    print("connectionStatus()");
    wifi.getCurrentWifiSSID(promise(answers));
    print("getCurrentWifiSSID()");
    wifi.canConnectToWifi(promise(answers));
    print("canConnectToWifi()");
    wifi.hasSavedWifiConfiguration("Home", promise(answers));
    print("hasSavedWifiConfiguration(Home)");
    wifi.disconnectFromSSID("Home", callback(answers));
    print("disconnectFromSSID(Home)");
    // The first call removed the saved "Home" network, so this one finds nothing and reports
    // false, as RNWifiModuleTest shows for an unknown name.
    wifi.disconnectFromSSID("Home", callback(answers));
    print("disconnectFromSSID(Home) again");
    // disconnect takes no callback, so this prints an empty list.
    wifi.disconnect();
    print("disconnect()");

    ((ReviewModule) modules.get(1)).displayReviewPrompt();
    print("displayReviewPrompt(), starting " + ReviewModuleTest.awaitStartedActivity(application));
  }
}
