package modelClasses;

/**
 * A driver's accumulated hours; the current cycle started at cycleStartTimestamp (seconds).
 */
public class DriverAcum {

    private int hosDriverId;
    private long cycleStartTimestamp;

    public int getHosDriverId() {
        return hosDriverId;
    }

    public void setHosDriverId(int hosDriverId) {
        this.hosDriverId = hosDriverId;
    }

    public long getCycleStartTimestamp() {
        return cycleStartTimestamp;
    }

    public void setCycleStartTimestamp(long cycleStartTimestamp) {
        this.cycleStartTimestamp = cycleStartTimestamp;
    }
}
