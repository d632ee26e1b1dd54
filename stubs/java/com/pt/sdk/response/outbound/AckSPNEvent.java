package com.pt.sdk.response.outbound;

import com.pt.sdk.BaseResponse;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the app's acknowledgement of an SPN event.
 */
public class AckSPNEvent extends BaseResponse {
    public final int sen;

    public AckSPNEvent(int status, int sen) {
        super(status);
        this.sen = sen;
    }
}
