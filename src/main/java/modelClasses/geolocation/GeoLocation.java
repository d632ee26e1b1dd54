package modelClasses.geolocation;

import java.io.Serializable;

/**
 * A named place, such as the one the driver picks for an event's location.
 */
public class GeoLocation implements Serializable {

    private final String geoGraphicalName;
    private final String description;

    public GeoLocation(String geoGraphicalName, String description) {
        this.geoGraphicalName = geoGraphicalName;
        this.description = description;
    }

    public String getGeoGraphicalName() {
        return geoGraphicalName;
    }

    public String GetDescription() {
        return description;
    }
}
