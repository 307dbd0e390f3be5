/*
 * Lets JavaScript show the Google Play in-app review prompt. getConstants reports whether the
 * prompt is available on this API level. displayReviewPrompt checks the same condition, requests
 * review info, and then launches the review flow on the current activity.
 */
package com.garvebex.mahalo.modules;

import android.app.Activity;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReviewModule extends ReactContextBaseJavaModule {

  public ReviewModule(@Nonnull ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void displayReviewPrompt() {
    if (!this.reviewPromptEnabled()) return;

    ReviewManager reviewManager = ReviewManagerFactory.create(this.getReactApplicationContext());

    // The request completes asynchronously and the method returns void, so JavaScript is told
    // nothing about success or failure; a failed request simply ends here.
    reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
      // We got the request info, continue with launching the in-app review flow.
      if (task.isSuccessful()) {
        ReviewInfo reviewInfo = task.getResult();

        Activity activity = this.getReactApplicationContext().getCurrentActivity();
        // The listener runs later, so there may be no foreground activity by then; in that case
        // the attempt ends silently.
        if (activity == null) return;

        reviewManager.launchReviewFlow(activity, reviewInfo);
      }
    });
  }

  private boolean reviewPromptEnabled() {
    // Lollipop is API 21, so older devices never reach the review manager.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    Map<String, Object> map = new HashMap<>();
    map.put("reviewPromptEnabled", this.reviewPromptEnabled());

    return map;
  }

  @Override
  public String getName() {
    return "MAReviewPrompt";
  }
}
