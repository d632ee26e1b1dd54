package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;
import com.pt.sdk.VehicleDiagTroubleCode;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the vehicle's trouble codes.
 */
public class GetDiagTroubleCodesResponse extends BaseResponse {
    public VehicleDiagTroubleCode mDTC = new VehicleDiagTroubleCode();

    public GetDiagTroubleCodesResponse(int status) {
        super(status);
    }
}
