/*
 * Supplies React Native with the app's native modules. createNativeModules builds a new list
 * holding a locale module, a review-prompt module and a Wi-Fi module, each bound to the given
 * context.
 */
package com.garvebex.mahalo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.garvebex.mahalo.modules.LocaleModule;
import com.garvebex.mahalo.modules.ReviewModule;
import com.reactlibrary.RNWifiModule;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers LocaleModule, ReviewModule and RNWifiModule with React Native. The package has no view
 * managers, so createViewManagers returns an empty list.
 */
public class MahaloPackage implements ReactPackage {
  @Override
  @Nonnull
  public List<NativeModule> createNativeModules(@Nonnull final ReactApplicationContext reactContext) {

    // Uses double-brace initialisation: an anonymous ArrayList subclass whose instance initialiser
    // adds the three modules in this order.
    return new ArrayList<NativeModule>()
    {{
      add(new LocaleModule(reactContext));
      add(new ReviewModule(reactContext));
      add(new RNWifiModule(reactContext));
    }};
  }

  @Override
  @Nonnull
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    return new ArrayList<>();
  }
}
