package interfaces;

import modelClasses.geolocation.GeoLocation;

/**
 * Hears the place the driver picked, or that none was.
 */
public interface IUpdateLocationSelected {

    void OnLocationSelected(GeoLocation geoLocation);

    void CancelLocationSelected();
}
