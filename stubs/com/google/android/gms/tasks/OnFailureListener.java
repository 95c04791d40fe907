/* Stand-in for Google Play services' task failure callback: receives the exception of a task that failed. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
