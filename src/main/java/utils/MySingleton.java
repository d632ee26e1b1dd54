package utils;

import java.util.UUID;

import modelClasses.HosClient;

/**
 * The session state: the logged-in carrier and this device's id.
 */
public class MySingleton {

    private static MySingleton instance;

    private HosClient hosAppClient;

    public static MySingleton getInstance() {
        if (instance == null) {
            instance = new MySingleton();
        }
        return instance;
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
