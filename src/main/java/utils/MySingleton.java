package utils;

import java.util.UUID;

import bussinessLogic.EldBL;
import modelClasses.Driver;
import modelClasses.ELD;
import modelClasses.HosClient;
import modelClasses.MovementProcess;
import modelClasses.VehicleProfile;

/**
 * The session state: the active driver, the carrier, this device's ELD record and its id.
 */
public class MySingleton {

    private static MySingleton instance;

    private Driver activeDriver;
    private Driver coDriver;
    private HosClient hosAppClient;
    private ELD eld;
    private VehicleProfile vehicleProfile;
    private final MovementProcess movementProcess = new MovementProcess();

    public static MySingleton getInstance() {
        if (instance == null) {
            instance = new MySingleton();
        }
        return instance;
    }

    public Driver getActiveDriver() {
        return activeDriver;
    }

    public void setActiveDriver(Driver activeDriver) {
        this.activeDriver = activeDriver;
    }

    /** The driver sharing the vehicle with the active one, or null. */
    public Driver getCoDriver() {
        return coDriver;
    }

    public void setCoDriver(Driver coDriver) {
        this.coDriver = coDriver;
    }

    /** The logged-in driver with that HOS id, or null. */
    public Driver getDriverByHosDriverId(int hosDriverId) {
        if (activeDriver != null && activeDriver.getHosDriverId() == hosDriverId) {
            return activeDriver;
        }
        return coDriver != null && coDriver.getHosDriverId() == hosDriverId ? coDriver : null;
    }

    /** The distance measurement under way. */
    public MovementProcess getMovementProcess() {
        return movementProcess;
    }

    /** The stored ELD record, or a new one when none is stored. */
    public ELD getEld() {
        if (eld == null) {
            eld = EldBL.GetEld();
        }
        return eld;
    }

    public VehicleProfile getVehicleProfile() {
        return vehicleProfile;
    }

    public void setVehicleProfile(VehicleProfile vehicleProfile) {
        this.vehicleProfile = vehicleProfile;
    }

    public HosClient getHosAppClient() {
        return hosAppClient;
    }

    public void setHosAppClient(HosClient hosAppClient) {
        this.hosAppClient = hosAppClient;
    }

    /**
     * The id this installation goes by on the server, made once and kept in the preferences.
     */
    public String getMobileId() {
        String mobileId = Utils.GetValue("mobileId");
        if (mobileId.isEmpty()) {
            mobileId = UUID.randomUUID().toString();
            Utils.SaveKey("mobileId", mobileId);
        }
        return mobileId;
    }
}
