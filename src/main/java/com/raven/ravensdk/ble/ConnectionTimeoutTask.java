/*
 * Timer task that disconnects the manager if, when it fires, the manager is still scanning,
 * connecting or reconnecting; otherwise it does nothing.
 */
package com.raven.ravensdk.ble;

import java.util.TimerTask;

final class ConnectionTimeoutTask extends TimerTask {
    final BleManager manager;

    public ConnectionTimeoutTask(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (manager.getStatus() == CommunicationServiceStatus.Scanning ||
                manager.getStatus() == CommunicationServiceStatus.Connecting
                || manager.getStatus() == CommunicationServiceStatus.Reconnecting) {
            manager.disconnect();
        }
    }
}
