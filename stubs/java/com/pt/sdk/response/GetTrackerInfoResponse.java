package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;
import com.pt.ws.TrackerInfo;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the tracker's identity.
 */
public class GetTrackerInfoResponse extends BaseResponse {
    public TrackerInfo mTi = new TrackerInfo();

    public GetTrackerInfoResponse(int status) {
        super(status);
    }
}
