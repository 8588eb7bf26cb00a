package com.google.android.gms.common.api;

/**
 * Stand-in for a Play services pending result (sign-in service, not rebuilt). The stand-in answers
 * from local state, so the result is always ready: isDone() is true and a callback set later gets
 * it at once.
 */
public class OptionalPendingResult<R> {

    private final R result;

    public OptionalPendingResult(R result) {
        this.result = result;
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
