/*
 * Carries one action on a server document: the input fields are ints that start at 0, while
 * responseCode is an Integer that stays null until set, which keeps an unset result apart from any
 * real code.
 */
package modelClasses.requests;

/**
 * An action on a driver document on the server (delete, download), with its result.
 */
public class DocumentActionRequest {

    private int action;
    private int hosDocumentId;
    private int hosDriverId;
    private Integer responseCode;
    /**
     * The getter and setter pass the same array reference with no copy, so changes made through
     * one holder show through the other.
     */
    private byte[] image;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getHosDocumentId() {
        return hosDocumentId;
    }

    public void setHosDocumentId(int hosDocumentId) {
        this.hosDocumentId = hosDocumentId;
    }

    public int getHosDriverId() {
        return hosDriverId;
    }

    public void setHosDriverId(int hosDriverId) {
        this.hosDriverId = hosDriverId;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
