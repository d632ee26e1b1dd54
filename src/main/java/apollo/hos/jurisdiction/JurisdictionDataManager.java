package apollo.hos.jurisdiction;

import utils.Core;

/**
 * The jurisdiction the vehicle was last seen in, for the jurisdiction change notices.
 */
public class JurisdictionDataManager {

    private static JurisdictionDataManager instance;

    private Core.JurisdictionCoordinates lastJurisdiction;

    public static JurisdictionDataManager getInstance() {
        if (instance == null) {
            instance = new JurisdictionDataManager();
        }
        return instance;
    }

    public void setLastJurisdiction(Core.JurisdictionCoordinates lastJurisdiction) {
        this.lastJurisdiction = lastJurisdiction;
    }
}
