package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the vehicle's identity.
 */
public class GetVehicleInfoResponse extends BaseResponse {

    public static class VehicleInfo {
        public String VIN;
    }

    public VehicleInfo mVi = new VehicleInfo();

    public GetVehicleInfoResponse(int status) {
        super(status);
    }
}
