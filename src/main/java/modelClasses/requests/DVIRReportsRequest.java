/*
 * Names the tractor both by numeric id and by number, together with the client id, for a DVIR
 * report lookup; both ids are ints, so each reads 0 when never set.
 */
package modelClasses.requests;

/**
 * Asks for a tractor's last DVIR reports.
 */
public class DVIRReportsRequest {

    private int TractorId;
    private String TractorNumber;
    private int HOSClientId;

    public int getTractorId() {
        return TractorId;
    }

    public void setTractorId(int TractorId) {
        this.TractorId = TractorId;
    }

    public String getTractorNumber() {
        return TractorNumber;
    }

    public void setTractorNumber(String TractorNumber) {
        this.TractorNumber = TractorNumber;
    }

    public int getHOSClientId() {
        return HOSClientId;
    }

    public void setHOSClientId(int HOSClientId) {
        this.HOSClientId = HOSClientId;
    }
}
