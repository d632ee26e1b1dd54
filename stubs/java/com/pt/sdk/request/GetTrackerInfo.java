package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: a request to the tracker.
 */
public class GetTrackerInfo extends BaseRequest {
    public GetTrackerInfo() {
        super(Type.COMMAND);
    }
}
