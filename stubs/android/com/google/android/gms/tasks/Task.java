/*
 * Stand-in for Google Play services' Task, which no registry here serves: a task that is already
 * finished, with a result or a failure, and calls each listener added to it at once.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {

    private final TResult _result;
    private final Exception _exception;

    public Task(TResult result, Exception exception) {
        _result = result;
        _exception = exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (_exception == null)
            listener.onSuccess(_result);
        return this;
    }

    /**
     * The activity is ignored; Play services drops the listener once it stops.
     */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (_exception != null)
            listener.onFailure(_exception);
        return this;
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
