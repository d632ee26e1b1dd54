/*
 * Mirrors DocumentActionRequest for fuel receipts: the caller sets the action and the server
 * receipt and driver ids, and the result comes back in responseCode, an Integer that stays null
 * until set, and in image.
 */
package modelClasses.requests;

/**
 * An action on a fuel receipt on the server (delete, download), with its result.
 */
public class FuelReceiptActionRequest {

    private int action;
    private int hosFuelReceiptId;
    private int hosDriverId;
    private Integer responseCode;
    /**
     * The getter and setter pass the same array reference without copying it, so the caller and
     * this object share the bytes.
     */
    private byte[] image;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getHosFuelReceiptId() {
        return hosFuelReceiptId;
    }

    public void setHosFuelReceiptId(int hosFuelReceiptId) {
        this.hosFuelReceiptId = hosFuelReceiptId;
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
