package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for play-services-tasks' Task, which is not served here: a task that has already
 * completed, with a result or with an exception. Listeners are called on the main looper.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) {
            // The library's Task throws RuntimeExecutionException here instead.
            throw new IllegalStateException("The task failed", exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
