/*
 * Plain holder for a driver's profile: identity, licence, time zone, rule set, unit codes,
 * exemption and ELD settings, plus an optional home base. Nothing is validated, so codes are
 * stored as given. Each of those int codes defaults to 0, so with no setter called a driver reads
 * as ELD mode, no exemption, distance in miles, a 24-hour period starting at midnight and no
 * jurisdiction. shortHaulEnabled and canadaEnabled also start at 0, not null.
 */
package modelClasses;

/**
 * A driver of the carrier.
 */
public class Driver {

    private int hosDriverId;
    private int hosClientId;
    private String hosUserName;
    private String firstName;
    private String lastName;
    private String licenseNumber;
    private String licenseState;
    /** Time zone id, such as "America/Chicago". */
    private String timeZone;
    /**
     * A rule set code stored as given; nothing here maps it to ruleSetName.
     */
    private int ruleSet;
    /** 2 for kilometres, miles otherwise. */
    private int distanceUnitCode;
    /** The exemption the driver claims (ExemptionType id), 0 for none. */
    private int exemption;
    /**
     * Starts empty rather than null, so it can be read without a null check.
     */
    private String reasonExemption = "";
    /** 1 when the driver may claim an exemption. */
    private int allowExemptionSelection;
    /** ELD 0, AOBRD 1. */
    private int eldOperatingMode;
    /** A Core.JurisdictionCoordinates code, 0 for none. */
    private int jurisdictionCode;
    /** When the driver's 24-hour period starts: 0 midnight, 1 now. */
    private int starting24hTime;
    private int fuelUnitCode;
    private String ruleSetName;
    /** Seconds since the epoch when the rule set changed. */
    private long ruleSetTimestamp;
    private int adverseConditions;
    /**
     * Boxed Integer defaulting to 0, which getShortHaulEnabled returns as it is.
     */
    private Integer shortHaulEnabled = 0;
    private Integer canadaEnabled = 0;
    private HomeBase homeBase;

    public int getHosDriverId() {
        return hosDriverId;
    }

    public void setHosDriverId(int hosDriverId) {
        this.hosDriverId = hosDriverId;
    }

    public int getHosClientId() {
        return hosClientId;
    }

    public void setHosClientId(int hosClientId) {
        this.hosClientId = hosClientId;
    }

    public String getHosUserName() {
        return hosUserName;
    }

    public void setHosUserName(String hosUserName) {
        this.hosUserName = hosUserName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public String getLicenseState() {
        return licenseState;
    }

    public void setLicenseState(String licenseState) {
        this.licenseState = licenseState;
    }

    /**
     * Returns the raw zone id, such as "America/Chicago", possibly null; TimeZoneName turns it
     * into a display name.
     */
    public String TimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getRuleSet() {
        return ruleSet;
    }

    public void setRuleSet(int ruleSet) {
        this.ruleSet = ruleSet;
    }

    public int getDistanceUnitCode() {
        return distanceUnitCode;
    }

    /**
     * Any value other than 2 means miles, including the default 0.
     */
    public void setDistanceUnitCode(int distanceUnitCode) {
        this.distanceUnitCode = distanceUnitCode;
    }

    public int getExemption() {
        return exemption;
    }

    /**
     * 0 means no exemption; reasonExemption is a separate field that this setter does not clear.
     */
    public void setExemption(int exemption) {
        this.exemption = exemption;
    }

    public HomeBase getHomeBase() {
        return homeBase;
    }

    /**
     * Null until set; nothing here builds a default home base.
     */
    public void setHomeBase(HomeBase homeBase) {
        this.homeBase = homeBase;
    }

    /** The name of the driver's time zone, such as "Central Standard Time". */
    public String TimeZoneName() {
        // A null id gives an empty string. Otherwise java.util.TimeZone resolves the id and names
        // it in US English in its long standard form, whatever the date, so "America/Chicago"
        // gives "Central Standard Time" even in summer. An id it does not know resolves to GMT, so
        // a misspelt zone shows "Greenwich Mean Time" rather than failing.
        return timeZone == null ? "" : java.util.TimeZone.getTimeZone(timeZone).getDisplayName(java.util.Locale.US);
    }

    public String getReasonExemption() {
        return reasonExemption;
    }

    public void setReasonExemption(String reasonExemption) {
        this.reasonExemption = reasonExemption;
    }

    public int getAllowExemptionSelection() {
        return allowExemptionSelection;
    }

    public void setAllowExemptionSelection(int allowExemptionSelection) {
        this.allowExemptionSelection = allowExemptionSelection;
    }

    public int getEldOperatingMode() {
        return eldOperatingMode;
    }

    public void setEldOperatingMode(int eldOperatingMode) {
        this.eldOperatingMode = eldOperatingMode;
    }

    public int getJurisdictionCode() {
        return jurisdictionCode;
    }

    public void setJurisdictionCode(int jurisdictionCode) {
        this.jurisdictionCode = jurisdictionCode;
    }

    public int getStarting24hTime() {
        return starting24hTime;
    }

    public void setStarting24hTime(int starting24hTime) {
        this.starting24hTime = starting24hTime;
    }

    public void setFuelUnitCode(int fuelUnitCode) {
        this.fuelUnitCode = fuelUnitCode;
    }

    public void setRuleSetName(String ruleSetName) {
        this.ruleSetName = ruleSetName;
    }

    public void setRuleSetTimestamp(long ruleSetTimestamp) {
        this.ruleSetTimestamp = ruleSetTimestamp;
    }

    public void setAdverseConditions(int adverseConditions) {
        this.adverseConditions = adverseConditions;
    }

    public Integer getShortHaulEnabled() {
        return shortHaulEnabled;
    }

    public Integer getCanadaEnabled() {
        return canadaEnabled;
    }

    /**
     * Takes an int, which is boxed into the Integer field, so through this setter it can never go
     * back to null.
     */
    public void setCanadaEnabled(int canadaEnabled) {
        this.canadaEnabled = canadaEnabled;
    }
}
