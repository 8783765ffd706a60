// Stand-in for Google Play services' common API (the Play services app that it talks to is on no
// machine here): the result of a call, already finished when it is returned.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
