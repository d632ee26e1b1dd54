package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: a request to the tracker.
 */
public class GetDiagTroubleCodes extends BaseRequest {
    public GetDiagTroubleCodes() {
        super(Type.COMMAND);
    }
}
