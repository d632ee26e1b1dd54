/*
 * Holds a driver record from the server in private fields with getters only, so nothing in the
 * class changes them once they are filled. ConvertToJSON copies part of those fields into an
 * org.json object, using the field names as keys.
 */
package modelClasses.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A driver as the server sends it.
 */
public class DriverResponse {

    private int hosDriverId;
    private int hosClientId;
    private int homeBaseId;
    private String hosUserName;
    private String firstName;
    private String lastName;
    private String licenseNumber;
    private String licenseState;
    private String timeZone;
    private int ruleSet;
    private int distanceUnitCode;
    private int fuelUnitCode;
    private int allowExemptionSelection;
    private int eldOperatingMode;
    private int exemption;
    /**
     * Starts as an empty string, so the getter returns "" rather than null unless something
     * assigns null.
     */
    private String reasonExemption = "";
    private int jurisdictionCode;
    private int starting24hTime;

    public int getHosDriverId() {
        return hosDriverId;
    }

    public int getHosClientId() {
        return hosClientId;
    }

    public int getHomeBaseId() {
        return homeBaseId;
    }

    public String getHosUserName() {
        return hosUserName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getLicenseState() {
        return licenseState;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public int getRuleSet() {
        return ruleSet;
    }

    public int getDistanceUnitCode() {
        return distanceUnitCode;
    }

    public int getFuelUnitCode() {
        return fuelUnitCode;
    }

    public int getAllowExemptionSelection() {
        return allowExemptionSelection;
    }

    public int getEldOperatingMode() {
        return eldOperatingMode;
    }

    public int getExemption() {
        return exemption;
    }

    public String getReasonExemption() {
        return reasonExemption;
    }

    public int getJurisdictionCode() {
        return jurisdictionCode;
    }

    public int getStarting24hTime() {
        return starting24hTime;
    }

    /**
     * Writes ten fields, from hosDriverId to ruleSet. The unit codes, the exemption fields, the
     * operating mode, the jurisdiction and the starting time are not in the result. Each int field
     * always produces a key.
     */
    public JSONObject ConvertToJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("hosDriverId", hosDriverId);
        json.put("hosClientId", hosClientId);
        json.put("homeBaseId", homeBaseId);
        // In org.json, put with a null value removes the key instead of storing null. A driver
        // without a user name, name, license or time zone therefore yields an object that lacks
        // that key.
        json.put("hosUserName", hosUserName);
        json.put("firstName", firstName);
        json.put("lastName", lastName);
        json.put("licenseNumber", licenseNumber);
        json.put("licenseState", licenseState);
        json.put("timeZone", timeZone);
        json.put("ruleSet", ruleSet);
        return json;
    }
}
