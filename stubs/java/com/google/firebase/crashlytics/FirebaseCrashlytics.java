// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): the crash-reporting
// service needs the app's Firebase project and Google's servers, which this build does not have.
// It writes what the app reports to the Android log instead.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final String TAG = "Crashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void recordException(Throwable throwable) {
    Log.e(TAG, "recorded exception", throwable);
  }

  public void log(String message) {
    Log.i(TAG, message);
  }
}
