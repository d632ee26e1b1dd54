package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the tracker's answer to a request.
 */
public class RetrieveStoredEventsResponse extends BaseResponse {
    public RetrieveStoredEventsResponse(int status) {
        super(status);
    }
}
