/* Stand-in for Google Play services' task success callback: receives the result of a task that succeeded. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
