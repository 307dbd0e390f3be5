/*
 * Checks what MahaloPackage registers: three native modules in a fixed order with no view
 * managers, and the locale module's language constant built from the configured locale.
 */
package com.garvebex.mahalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MahaloPackageTest {
  private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  /**
   * Field initializers run once per test instance. The fr-rCA test relies on its qualifiers
   * already being in place when the modules are created here.
   */
  private final List<NativeModule> modules = new MahaloPackage().createNativeModules(context);

  @Test
  public void registersTheThreeModulesAndNoViewManagers() {
    List<String> names = new ArrayList<>();
    for (NativeModule module : modules) names.add(module.getName());
    assertEquals(Arrays.asList("MALocale", "MAReviewPrompt", "WifiManager"), names);
    assertTrue(new MahaloPackage().createViewManagers(context).isEmpty());
  }

  @Test
  @Config(qualifiers = "fr-rCA")
  public void languageJoinsTheConfiguredLanguageAndCountry() {
    // The qualifier "fr-rCA" sets language fr and region CA, which the module joins with a hyphen
    // into "fr-CA".
    assertEquals("fr-CA", ((BaseJavaModule) modules.get(0)).getConstants().get("language"));
  }
}
