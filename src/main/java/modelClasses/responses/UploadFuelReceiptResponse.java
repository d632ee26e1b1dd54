package modelClasses.responses;

/**
 * The id the server gave an uploaded fuel receipt.
 */
public class UploadFuelReceiptResponse {

    private int code;
    private int hosFuelReceiptId;

    public int getCode() {
        return code;
    }

    public int getHosFuelReceiptId() {
        return hosFuelReceiptId;
    }
}
