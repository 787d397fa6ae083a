package com.google.android.gms.tasks;

/** Stand-in for play-services-tasks' OnCompleteListener. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
