// Stand-in for Play's task (the Play store service can't be had here): a task that has already
// succeeded, so each listener gets the result at once.
package com.google.android.gms.tasks;

public final class Task<T> {
  private final T result;

  public Task(T result) {
    this.result = result;
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    listener.onSuccess(result);
    return this;
  }
}
