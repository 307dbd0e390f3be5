// Stand-in for the Play Store's in-app review service, which this machine does not have: a
// Binder that answers Play Core's request for review info as the service would.
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Answers a review-info request with a confirmation intent that shows the app's store page. */
public class InAppReviewService extends Binder {
  private static final String SERVICE = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";
  private static final String CALLBACK = SERVICE + "Callback";
  private static final int REQUEST_IN_APP_REVIEW_INFO = 2;
  private static final int ON_GET_LAUNCH_REVIEW_FLOW_INFO = 2;

  private final Application application;

  private InAppReviewService(Application application) {
    this.application = application;
  }

  /** Makes bindService for the review service's intent reach a new stand-in. */
  public static void register(Application application) {
    Intent intent = new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE").setPackage("com.android.vending");
    ComponentName component = new ComponentName(
        "com.android.vending", "com.google.android.finsky.inappreviewservice.InAppReviewService");
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        intent, component, new InAppReviewService(application));
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code != REQUEST_IN_APP_REVIEW_INFO) return super.onTransact(code, data, reply, flags);
    data.enforceInterface(SERVICE);
    String packageName = data.readString();
    if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data);
    IBinder callback = data.readStrongBinder();

    Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    Bundle info = new Bundle();
    info.putParcelable("confirmation_intent",
        PendingIntent.getActivity(application, 0, storePage, PendingIntent.FLAG_IMMUTABLE));
    Parcel answer = Parcel.obtain();
    try {
      answer.writeInterfaceToken(CALLBACK);
      answer.writeInt(1);
      info.writeToParcel(answer, 0);
      callback.transact(ON_GET_LAUNCH_REVIEW_FLOW_INFO, answer, null, FLAG_ONEWAY);
    } finally {
      answer.recycle();
    }
    return true;
  }
}
