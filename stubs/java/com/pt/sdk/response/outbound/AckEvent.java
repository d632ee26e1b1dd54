package com.pt.sdk.response.outbound;

import com.pt.sdk.BaseResponse;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the app's acknowledgement of an event.
 */
public class AckEvent extends BaseResponse {
    public final String seq;
    public final String date;

    public AckEvent(int status, String seq, String date) {
        super(status);
        this.seq = seq;
        this.date = date;
    }
}
