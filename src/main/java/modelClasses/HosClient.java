package modelClasses;

/**
 * The carrier the app is registered to.
 */
public class HosClient {

    /** 1 when its drivers may use the Canadian rule sets. */
    private Integer canadaEnabled = 0;

    public Integer getCanadaEnabled() {
        return canadaEnabled;
    }

    public void setCanadaEnabled(int canadaEnabled) {
        this.canadaEnabled = canadaEnabled;
    }
}
