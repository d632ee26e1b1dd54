/*
 * Plain holder for the ELD's paired Bluetooth device and its setup state. Name and address start
 * as empty strings, language as "en" and the int fields at 0, so an unpaired, unconfigured device
 * reads as an empty address with configured 0.
 */
package modelClasses;

/**
 * The ELD record of this device: the Bluetooth device it reads the engine from.
 */
public class ELD {

    /**
     * Empty rather than null while no device is chosen, so reading it needs no null check.
     */
    private String deviceAddress = "";
    private String deviceName = "";
    private int forceECMLinkConnection;
    /** 1 once the device's events were downloaded from the server. */
    private int configured;
    /**
     * Starts at 0 and is stored as given; nothing here increments it.
     */
    private int lastSequenceId;
    private String language = "en";

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getForceECMLinkConnection() {
        return forceECMLinkConnection;
    }

    public void setForceECMLinkConnection(int forceECMLinkConnection) {
        this.forceECMLinkConnection = forceECMLinkConnection;
    }

    public int getConfigured() {
        return configured;
    }

    public void setConfigured(int configured) {
        this.configured = configured;
    }

    public int getLastSequenceId() {
        return lastSequenceId;
    }

    public void setLastSequenceId(int lastSequenceId) {
        this.lastSequenceId = lastSequenceId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
