/*
 * Exposes the device's current language tag to JavaScript as a constant named language, under the
 * module name MALocale.
 */
package com.garvebex.mahalo.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LocaleModule extends ReactContextBaseJavaModule {

  public LocaleModule(final ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    return new HashMap<String, Object>() {{
      put("language", getCurrentLanguage());
    }};
  }

  private String getCurrentLanguage() {
    Locale locale = getReactApplicationContext()
            .getResources()
            .getConfiguration().locale;

    // Joins language and country with a hyphen, so en and US give en-US; a locale with no country
    // gives en- with a trailing hyphen.
    return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
  }

  @Nonnull
  @Override
  public String getName() {
    return "MALocale";
  }
}
