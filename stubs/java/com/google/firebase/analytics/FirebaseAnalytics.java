// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): the analytics service needs
// the app's Firebase project and Google's servers, which this build does not have. Events go to the
// Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
  private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

  public static FirebaseAnalytics getInstance(Context context) {
    return INSTANCE;
  }

  public void logEvent(String name, Bundle params) {
    Log.d("FirebaseAnalytics", name + " " + params);
  }

  public static class Event {
    public static final String BEGIN_CHECKOUT = "begin_checkout";
    public static final String LOGIN = "login";
    public static final String SELECT_CONTENT = "select_content";
  }

  public static class Param {
    public static final String CHECKOUT_OPTION = "checkout_option";
    public static final String ITEM_NAME = "item_name";
    public static final String VALUE = "value";
  }
}
