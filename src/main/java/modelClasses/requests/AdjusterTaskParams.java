package modelClasses.requests;

import modelClasses.Driver;

/**
 * What AdjusterTaskController recomputes: a driver's hours since the start of its cycle (seconds).
 */
public class AdjusterTaskParams {

    private final Driver driver;
    private final long cycleStartTimestamp;

    public AdjusterTaskParams(Driver driver, long cycleStartTimestamp) {
        this.driver = driver;
        this.cycleStartTimestamp = cycleStartTimestamp;
    }

    public Driver getDriver() {
        return driver;
    }

    public long getCycleStartTimestamp() {
        return cycleStartTimestamp;
    }
}
