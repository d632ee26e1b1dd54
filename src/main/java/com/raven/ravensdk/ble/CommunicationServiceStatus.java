package com.raven.ravensdk.ble;

/**
 * State of the link to the Raven device as reported to the app.
 */
public enum CommunicationServiceStatus {
    Disconnected,
    PreconditionFailed,
    Scanning,
    ScanFailed,
    Connecting,
    Connected,
    Reconnecting,
    ConnectionLost
}
