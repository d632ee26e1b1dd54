/*
 * Holds one fuel purchase as a plain mutable bean; FuelReceiptRequest copies its driver id,
 * quantity, amount and timestamp, and reads the file at filePath into Base64 for upload.
 */
package modelClasses.fuelReceipt;

/**
 * A driver's fuel purchase and the photo of its receipt.
 */
public class FuelReceipt {

    private int hosDriverId;
    /**
     * Quantity and amount are doubles; no unit or currency is kept here, and nothing checks their
     * sign.
     */
    private double quantity;
    private double amount;
    /** Seconds since the epoch. */
    private long timestamp;
    private String filePath;

    public int getHosDriverId() {
        return hosDriverId;
    }

    public void setHosDriverId(int hosDriverId) {
        this.hosDriverId = hosDriverId;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
