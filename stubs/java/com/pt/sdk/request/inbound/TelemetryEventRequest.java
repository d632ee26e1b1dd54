package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.DateTimeParam;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: an engine data event the tracker sends.
 */
public class TelemetryEventRequest extends BaseRequest {

    public static class Obd2 {
        public boolean isAvailable;
    }

    public static class Telemetry {
        public Obd2 obd2 = new Obd2();
        public DateTimeParam mDateTime = new DateTimeParam();
    }

    public Telemetry mTm = new Telemetry();

    public TelemetryEventRequest() {
        super(Type.EVENT);
    }
}
