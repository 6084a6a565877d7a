// Stand-in for Play's in-app update manager (the Play store service can't be had here). With no
// store to ask, it reports no update available and no version on offer.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
  private final Context context;

  AppUpdateManager(Context context) {
    this.context = context;
  }

  public Task<AppUpdateInfo> getAppUpdateInfo() {
    return new Task<>(new AppUpdateInfo(context.getPackageName(), 0,
        UpdateAvailability.UPDATE_NOT_AVAILABLE));
  }

  /** There is no store to show an update flow, so none starts. */
  public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity,
      int requestCode) {
    return false;
  }
}
