// Stand-in for Play's in-app update manager factory (the Play store service can't be had here).
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
  public static AppUpdateManager create(Context context) {
    return new AppUpdateManager(context.getApplicationContext());
  }
}
