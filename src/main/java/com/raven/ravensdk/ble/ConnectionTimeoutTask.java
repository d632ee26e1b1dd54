package com.raven.ravensdk.ble;

import java.util.TimerTask;

final class ConnectionTimeoutTask extends TimerTask {
    final BleManager manager;

    public ConnectionTimeoutTask(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Disconnects only if the link has not finished connecting when the timer fires. An
        // established connection is left alone.
        if (BleManager.getCurrentStatus(manager) == CommunicationServiceStatus.Scanning ||
                BleManager.getCurrentStatus(manager) == CommunicationServiceStatus.Connecting
                || BleManager.getCurrentStatus(manager) == CommunicationServiceStatus.Reconnecting) {
            manager.disconnect();
        }
    }
}
