// Stand-in for Play's in-app update availability values (the Play store service can't be had
// here).
package com.google.android.play.core.install.model;

public @interface UpdateAvailability {
  int UPDATE_NOT_AVAILABLE = 1;
  int UPDATE_AVAILABLE = 2;
  /** An update that the app started is already in progress. */
  int DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;
}
