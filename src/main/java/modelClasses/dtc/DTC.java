package modelClasses.dtc;

import java.util.List;

/**
 * The trouble codes a device reported: the bus they come from (a Core.ECMBusType ordinal), the
 * malfunction lamp and the codes.
 */
public class DTC {

    private final int type;
    private final boolean mil;
    private final List<DTCItem> items;

    public DTC(int type, boolean mil, List<DTCItem> items) {
        this.type = type;
        this.mil = mil;
        this.items = items;
    }

    public int getType() {
        return type;
    }

    public boolean isMil() {
        return mil;
    }

    public List<DTCItem> getItems() {
        return items;
    }
}
