/*
 * Holds one ELD log record. Event extends Header, which supplies the server id, driver, kind and
 * time, and adds the event's own ids, type and code, record status, duty status, exemption, rule
 * set, remark, location and vehicle. It is a plain mutable bean, so each setter stores its
 * argument as given with no range check. Only status starts at a value other than the Java
 * default: it starts at 1, so a newly built event counts as active until setStatus changes it.
 */
package modelClasses.event;

/**
 * An ELD event: its type and code (ELD rule; type 7 is a malfunction or diagnostic, code 1 and 3
 * log one) and, for type 7, the malfunction or diagnostic code.
 */
public class Event extends Header {

    private int eventId;
    private String mobileId;
    private int sequenceId;
    private int eventType;
    private int eventCode;
    /**
     * Null until set; the class comment ties this code to type 7, so for events of any other type
     * readers should expect null here.
     */
    private String malfunctionDiagnosticCode;
    /** An EventOrigin ordinal. */
    private int origin;
    /** The ELD rule's record status: 1 active, 2 inactive changed, 3 change requested, 4 change rejected. */
    private int status = 1;
    /** The duty status after the event: OFF, SB, D or ON. */
    private String newDriverStatus;
    /** The exemption (ExemptionType id) the driver claimed, 0 for none. */
    private int exemption;
    /** Off-duty hours in a row up to this event. */
    private double offAcum;
    /**
     * A bare int rather than a RuleSet object, so it links to a rule set only by value.
     */
    private int ruleSet;
    private String remark;
    private String location;
    /**
     * Both coordinates are doubles that start at 0.0, so an event whose position was never set
     * reads as 0,0 rather than as missing.
     */
    private double latitude;
    private double longitude;
    /**
     * The tractor number and VIN are copied onto the event as strings instead of pointing at a
     * VehicleProfile, so later changes to that profile do not alter this record.
     */
    private String tractorNumber;
    private String vin;

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getMobileId() {
        return mobileId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getEventCode() {
        return eventCode;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    public String getMalfunctionDiagnosticCode() {
        return malfunctionDiagnosticCode;
    }

    public void setMalfunctionDiagnosticCode(String malfunctionDiagnosticCode) {
        this.malfunctionDiagnosticCode = malfunctionDiagnosticCode;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Accepts any int; values outside the four codes listed on the field are kept as they are.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getNewDriverStatus() {
        return newDriverStatus;
    }

    public void setNewDriverStatus(String newDriverStatus) {
        this.newDriverStatus = newDriverStatus;
    }

    public int getExemption() {
        return exemption;
    }

    public void setExemption(int exemption) {
        this.exemption = exemption;
    }

    public double getOffAcum() {
        return offAcum;
    }

    public void setOffAcum(double offAcum) {
        this.offAcum = offAcum;
    }

    public int getRuleSet() {
        return ruleSet;
    }

    public void setRuleSet(int ruleSet) {
        this.ruleSet = ruleSet;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTractorNumber() {
        return tractorNumber;
    }

    public void setTractorNumber(String tractorNumber) {
        this.tractorNumber = tractorNumber;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }
}
