/*
 * Plain holder for one tractor, with no checks on any value: its HOS asset and home base ids,
 * which read 0 until set, its tractor number, the address of its ECM link device and a timestamp.
 */
package modelClasses;

/**
 * A tractor of the carrier, with the address of its ECM link device.
 */
public class Asset {

    private int hosAssetId;
    private int hosHomeBaseId;
    private String tractorNumber;
    /**
     * Null until set, and kept as given with no format check.
     */
    private String ecmAddress;
    private long timestamp;

    public int getHosAssetId() {
        return hosAssetId;
    }

    public void setHosAssetId(int hosAssetId) {
        this.hosAssetId = hosAssetId;
    }

    public int getHosHomeBaseId() {
        return hosHomeBaseId;
    }

    public void setHosHomeBaseId(int hosHomeBaseId) {
        this.hosHomeBaseId = hosHomeBaseId;
    }

    public String getTractorNumber() {
        return tractorNumber;
    }

    public void setTractorNumber(String tractorNumber) {
        this.tractorNumber = tractorNumber;
    }

    public String getEcmAddress() {
        return ecmAddress;
    }

    public void setEcmAddress(String ecmAddress) {
        this.ecmAddress = ecmAddress;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
