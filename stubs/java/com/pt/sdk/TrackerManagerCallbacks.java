package com.pt.sdk;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: what the tracker reports to the app.
 */
public interface TrackerManagerCallbacks {
    void onFileUpdateFailed(String file, TSError error);
}
