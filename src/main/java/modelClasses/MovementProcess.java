package modelClasses;

/**
 * The distance measurement under way: when and at which odometer it started.
 */
public class MovementProcess {

    private long startTimestamp;
    private double startOdometer;

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public double getStartOdometer() {
        return startOdometer;
    }

    public void setStartOdometer(double startOdometer) {
        this.startOdometer = startOdometer;
    }
}
