package utils;

/**
 * An option of a drop-down list: its id and the text shown.
 */
public class KeyValue {

    private final int id;
    private final String value;

    public KeyValue(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
