package modelClasses.dtc;

/**
 * One trouble code: its SPN (or OBD-II code), FMI (-1 when not applicable), how often it occurred
 * (0 when not applicable) and when it was read (ms).
 */
public class DTCItem {

    private final String code;
    private final int fmi;
    private final int occurrence;
    private final long timestamp;

    public DTCItem(String code, int fmi, int occurrence, long timestamp) {
        this.code = code;
        this.fmi = fmi;
        this.occurrence = occurrence;
        this.timestamp = timestamp;
    }

    public String getCode() {
        return code;
    }

    public int getFmi() {
        return fmi;
    }

    public int getOccurrence() {
        return occurrence;
    }
}
