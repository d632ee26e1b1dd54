/*
 * A mutable holder of the login result that is handed to the screen. Every field has a getter and
 * a setter: whoever builds it fills in the code, message, driver and lists, and the screen reads
 * them back. The driver keeps the server's DriverResponse shape, and the lists use the same
 * element types as LoginResponse.
 */
package modelClasses.responses;

import java.util.List;

import modelClasses.Asset;
import modelClasses.HomeBase;
import modelClasses.HosClient;

/**
 * What LoginTaskController hands back to the screen.
 */
public class LoginTaskResponse {

    /**
     * A plain int whose meaning is set by the code that fills it; nothing here ties it to a fixed
     * set of values.
     */
    private int action;
    /**
     * Set apart from code by its own setter, so it need not agree with the code value.
     */
    private boolean successful;
    private int code;
    private String message;
    /**
     * Named hosDriverResponse here while LoginResponse calls the same kind of field hosDriver, so
     * copying between the two must map the name.
     */
    private DriverResponse hosDriverResponse;
    private List<HosClient> hosClients;
    private List<Object> shipments;
    private List<HomeBase> homeBases;
    private List<Asset> assets;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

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

    public DriverResponse getHosDriverResponse() {
        return hosDriverResponse;
    }

    public void setHosDriverResponse(DriverResponse hosDriverResponse) {
        this.hosDriverResponse = hosDriverResponse;
    }

    public List<HosClient> getHosClients() {
        return hosClients;
    }

    public void setHosClients(List<HosClient> hosClients) {
        this.hosClients = hosClients;
    }

    public List<Object> getShipments() {
        return shipments;
    }

    public void setShipments(List<Object> shipments) {
        this.shipments = shipments;
    }

    public List<HomeBase> getHomeBases() {
        return homeBases;
    }

    public void setHomeBases(List<HomeBase> homeBases) {
        this.homeBases = homeBases;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public void setAssets(List<Asset> assets) {
        this.assets = assets;
    }
}
