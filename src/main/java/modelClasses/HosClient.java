package modelClasses;

/**
 * The carrier the app is registered to.
 */
public class HosClient {

    private int hosClientId;
    private String carrierId;
    private String carrierName;
    /** 1 when its drivers may use the Canadian rule sets. */
    private Integer canadaEnabled = 0;

    public int getHosClientId() {
        return hosClientId;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public Integer getCanadaEnabled() {
        return canadaEnabled;
    }

    public void setCanadaEnabled(int canadaEnabled) {
        this.canadaEnabled = canadaEnabled;
    }
}
