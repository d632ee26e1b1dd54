package modelClasses;

/**
 * The ELD record of this device: the Bluetooth device it reads the engine from.
 */
public class ELD {

    private String deviceAddress = "";
    private String deviceName = "";
    private int forceECMLinkConnection;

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
}
