package ecm.data;

import java.util.Date;

/**
 * A number read from the engine, with the time it was read.
 */
public class ECMDoubleValue {

    private final double value;
    private final Date timestamp = new Date();

    public ECMDoubleValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
