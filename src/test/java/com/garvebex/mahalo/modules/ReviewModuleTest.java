package com.garvebex.mahalo.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.InAppReviewService;
import com.facebook.react.bridge.ReactApplicationContext;
import com.garvebex.mahalo.MahaloPackage;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The review module as MahaloPackage creates it, with the Play Store's stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class ReviewModuleTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private final ReactApplicationContext context = new ReactApplicationContext(application);
  /**
   * Index 1 in the package's module list is the review module.
   */
  private final ReviewModule module = (ReviewModule) new MahaloPackage().createNativeModules(context).get(1);

  /** Play Core answers on a thread of its own: idles the main looper until a start shows. */
  public static Intent awaitStartedActivity(Application application) throws InterruptedException {
    Intent started = null;
    // Polls up to 40 times with 50 ms sleeps, about two seconds in all, idling the main looper
    // between tries. getNextStartedActivity removes what it returns, so each call sees a start
    // only once. It returns null if nothing starts, which the no-activity test depends on.
    for (int i = 0; i < 40 && (started = shadowOf(application).getNextStartedActivity()) == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    return started;
  }

  @Test
  public void promptIsEnabledOnSdk35() {
    // The constant is read from the module's map; this test expects true under the SDK its name
    // gives.
    assertEquals(true, module.getConstants().get("reviewPromptEnabled"));
  }

  @Test
  public void displayReviewPromptLaunchesTheFlowOnTheCurrentActivity() throws InterruptedException {
    InAppReviewService.register(application);
    context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    module.displayReviewPrompt();

    Intent started = awaitStartedActivity(application);
    assertEquals(PlayCoreDialogWrapperActivity.class.getName(), started.getComponent().getClassName());
    assertNotNull(started.getParcelableExtra("confirmation_intent"));
  }

  @Test
  public void displayReviewPromptStartsNothingWithoutACurrentActivity() throws InterruptedException {
    InAppReviewService.register(application);
    module.displayReviewPrompt();
    // Passes only after the full polling wait finds no start.
    assertNull(awaitStartedActivity(application));
  }
}
