package com.pt.sdk.request.inbound;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: an engine data event the tracker stored while unlinked.
 */
public class StoredTelemetryEventRequest extends TelemetryEventRequest {
}
