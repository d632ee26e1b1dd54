package com.pt.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: it keeps the link state and records the requests and responses the app sends.
 * It talks to no device.
 */
public class TrackerManager {

    private final List<BaseRequest> requests = new ArrayList<>();
    private final List<BaseResponse> responses = new ArrayList<>();
    private BleManagerCallbacks callbacks;
    private BluetoothDevice device;

    public TrackerManager(Context context) {
    }

    public void setGattCallbacks(BleManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Links to the tracker: once enqueued, the tracker is connected and ready. */
    public LinkRequest connect(BluetoothDevice device) {
        return new LinkRequest(device);
    }

    public LinkRequest disconnect() {
        return new LinkRequest(null);
    }

    public boolean isConnected() {
        return device != null;
    }

    /** No firmware server is reachable from this stand-in: no update is ever available. */
    public boolean isUpdateAvailable(Context context) {
        return false;
    }

    public void update(Context context) {
    }

    public void sendRequest(BaseRequest request, Object onSuccess, Object onFailure) {
        requests.add(request);
    }

    public void sendResponse(BaseResponse response, Object onSuccess, Object onFailure) {
        responses.add(response);
    }

    /** What was sent to the tracker, oldest first. */
    public List<BaseRequest> getRequests() {
        return requests;
    }

    public List<BaseResponse> getResponses() {
        return responses;
    }

    public final class LinkRequest {
        private final BluetoothDevice target;

        LinkRequest(BluetoothDevice target) {
            this.target = target;
        }

        public LinkRequest useAutoConnect(boolean autoConnect) {
            return this;
        }

        public LinkRequest retry(int count, int delayMillis) {
            return this;
        }

        public void enqueue() {
            BluetoothDevice previous = device;
            device = target;
            if (callbacks == null) {
                return;
            }
            if (target != null) {
                callbacks.onDeviceConnected(target);
                callbacks.onDeviceReady(target);
            } else if (previous != null) {
                callbacks.onDeviceDisconnected(previous);
            }
        }
    }
}
