package modelClasses.requests;

import modelClasses.fuelReceipt.FuelReceipt;

import utils.Utils;

/**
 * A fuel receipt as the server takes it, with its photo in Base64.
 */
public class FuelReceiptRequest {

    private int HOSDriverId;
    private double Quantity;
    private double Amount;
    private long Timestamp;
    private String Image;

    public void convertToFuelRequest(FuelReceipt receipt) {
        HOSDriverId = receipt.getHosDriverId();
        Quantity = receipt.getQuantity();
        Amount = receipt.getAmount();
        Timestamp = receipt.getTimestamp();
        Image = Utils.GetBase64FromFile(receipt.getFilePath());
    }
}
