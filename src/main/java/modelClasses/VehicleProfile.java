package modelClasses;

/**
 * The vehicle the driver drives: its asset on the server, tractor number and VIN.
 */
public class VehicleProfile {

    private int hosAssetId;
    private String tractorNumber;
    private String tractorVin;

    public int getHosAssetId() {
        return hosAssetId;
    }

    public void setHosAssetId(int hosAssetId) {
        this.hosAssetId = hosAssetId;
    }

    public String getTractorNumber() {
        return tractorNumber;
    }

    public void setTractorNumber(String tractorNumber) {
        this.tractorNumber = tractorNumber;
    }

    public String getTractorVin() {
        return tractorVin;
    }

    public void setTractorVin(String tractorVin) {
        this.tractorVin = tractorVin;
    }
}
