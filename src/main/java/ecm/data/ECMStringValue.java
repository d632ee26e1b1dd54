package ecm.data;

/**
 * A text read from the engine, such as the VIN.
 */
public class ECMStringValue {

    private final String value;

    public ECMStringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
