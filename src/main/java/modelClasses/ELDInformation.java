/*
 * Plain holder for the identity strings of this ELD: device name, model identifier, registration
 * id, provider, identifier, certification and authentication. Every field starts null and nothing
 * validates or formats them, so readers must allow for unset values.
 */
package modelClasses;

/**
 * What identifies this ELD to the authorities: the US registration or the Canadian certification.
 */
public class ELDInformation {

    /**
     * Independent of ELD.deviceName; nothing here keeps the two in step.
     */
    private String deviceName;
    private String modelIdentifier;
    /**
     * Stored as given; nothing here decides which identity, US or Canadian, is filled, so any mix
     * of these fields may be set.
     */
    private String registrationId;
    private String eldProvider;
    private String eldIdentifier;
    private String eldCertification;
    private String eldAuthentication;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getModelIdentifier() {
        return modelIdentifier;
    }

    public void setModelIdentifier(String modelIdentifier) {
        this.modelIdentifier = modelIdentifier;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getEldProvider() {
        return eldProvider;
    }

    public void setEldProvider(String eldProvider) {
        this.eldProvider = eldProvider;
    }

    public String getEldIdentifier() {
        return eldIdentifier;
    }

    public void setEldIdentifier(String eldIdentifier) {
        this.eldIdentifier = eldIdentifier;
    }

    public String getEldCertification() {
        return eldCertification;
    }

    public void setEldCertification(String eldCertification) {
        this.eldCertification = eldCertification;
    }

    public String getEldAuthentication() {
        return eldAuthentication;
    }

    public void setEldAuthentication(String eldAuthentication) {
        this.eldAuthentication = eldAuthentication;
    }
}
