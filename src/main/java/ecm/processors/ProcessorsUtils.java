package ecm.processors;

/**
 * The ranges within which the device drivers accept engine values (miles, mph, hours).
 */
public class ProcessorsUtils {

    /** A standard VIN has 17 characters. */
    public static final int MAX_VIN_LENGTH = 17;

    public static final int MIN_RPM = 0;
    public static final int MAX_RPM = 4000;

    public static final double MAX_ODOMETER = 10000000;

    public static final double MIN_SPEED = 0;
    public static final double MAX_SPEED = 255;

    public static final double MIN_ENGINE_HOURS = 0;
    public static final double MAX_ENGINE_HOURS = 100000;
}
