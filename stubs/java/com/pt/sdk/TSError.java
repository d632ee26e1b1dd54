package com.pt.sdk;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: why a tracker operation failed.
 */
public class TSError {
    public String mCause;

    public TSError(String cause) {
        mCause = cause;
    }
}
