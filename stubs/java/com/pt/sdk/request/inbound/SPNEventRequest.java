package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: an SPN event the tracker sends.
 */
public class SPNEventRequest extends BaseRequest {
    public int mSen;

    public SPNEventRequest(int sen) {
        super(Type.EVENT);
        mSen = sen;
    }
}
