package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' optional pending result (Play services cannot run here):
 * a PendingResult that is always done, so get() answers at once.
 */
public class OptionalPendingResult<R> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }
}
