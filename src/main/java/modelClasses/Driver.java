package modelClasses;

/**
 * A driver of the carrier.
 */
public class Driver {

    private HomeBase homeBase;

    public HomeBase getHomeBase() {
        return homeBase;
    }

    public void setHomeBase(HomeBase homeBase) {
        this.homeBase = homeBase;
    }
}
