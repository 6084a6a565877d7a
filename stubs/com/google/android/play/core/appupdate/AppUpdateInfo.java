// Stand-in for Play's in-app update info (the Play store service can't be had here).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
  private final String packageName;
  private final int availableVersionCode;
  private final int updateAvailability;

  AppUpdateInfo(String packageName, int availableVersionCode, int updateAvailability) {
    this.packageName = packageName;
    this.availableVersionCode = availableVersionCode;
    this.updateAvailability = updateAvailability;
  }

  public String packageName() {
    return packageName;
  }

  /** The version code on offer. */
  public int availableVersionCode() {
    return availableVersionCode;
  }

  /** One of UpdateAvailability's values. */
  public int updateAvailability() {
    return updateAvailability;
  }

  /** Whether an update of the given type may start: only when one is available. */
  public boolean isUpdateTypeAllowed(int updateType) {
    return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
  }
}
