// Stand-in for Play's in-app update types (the Play store service can't be had here).
package com.google.android.play.core.install.model;

public @interface AppUpdateType {
  int IMMEDIATE = 1;
}
