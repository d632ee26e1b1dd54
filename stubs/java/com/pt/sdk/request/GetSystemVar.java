package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.SystemVar;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: a request for one of the tracker's settings.
 */
public class GetSystemVar extends BaseRequest {
    public final SystemVar var;

    public GetSystemVar(SystemVar var) {
        super(Type.COMMAND);
        this.var = var;
    }
}
