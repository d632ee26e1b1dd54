/*
 * Carries a login answer: a code and message, the driver, and the lists of carriers, shipments,
 * home bases and assets. Only code and message have setters, so the other fields keep whatever was
 * put in them when the object was built or read.
 */
package modelClasses.responses;

import java.util.List;

import modelClasses.Asset;
import modelClasses.HomeBase;
import modelClasses.HosClient;

/**
 * The answer to a login: code above 0 when accepted, the driver, the carriers, home bases and assets.
 */
public class LoginResponse {

    private int code;
    private String message;
    private DriverResponse hosDriver;
    private List<HosClient> hosClients;
    /**
     * The elements are typed as Object, so callers must cast each shipment themselves.
     */
    private List<Object> shipments;
    private List<HomeBase> homeBases;
    private List<Asset> assets;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DriverResponse getHosDriver() {
        return hosDriver;
    }

    public List<HosClient> getHosClients() {
        return hosClients;
    }

    public List<Object> getShipments() {
        return shipments;
    }

    public List<HomeBase> getHomeBases() {
        return homeBases;
    }

    public List<Asset> getAssets() {
        return assets;
    }
}
