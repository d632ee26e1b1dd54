package modelClasses.requests;

/**
 * Asks the server for a driver's documents.
 */
public class DocumentUpdateRequest {

    private int HOSDriverId;

    public int getHOSDriverId() {
        return HOSDriverId;
    }

    public void setHOSDriverId(int HOSDriverId) {
        this.HOSDriverId = HOSDriverId;
    }
}
