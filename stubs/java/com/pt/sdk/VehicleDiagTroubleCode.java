package com.pt.sdk;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the vehicle's trouble codes.
 */
public class VehicleDiagTroubleCode {
    public DTCParam mDtc = new DTCParam();
}
