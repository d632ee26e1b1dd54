package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the tracker's answer to a request.
 */
public class GetSystemVarResponse extends BaseResponse {
    public GetSystemVarResponse(int status) {
        super(status);
    }
}
