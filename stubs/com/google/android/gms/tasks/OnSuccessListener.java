// Stand-in for Play's task listener (the Play store service can't be had here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
  void onSuccess(T result);
}
