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
    private String malfunctionDiagnosticCode;
    /** An EventOrigin ordinal. */
    private int origin;
    /** The ELD rule's record status: 1 active, 2 inactive changed, 3 change requested, 4 change rejected. */
    private int status = 1;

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

    public void setStatus(int status) {
        this.status = status;
    }
}
