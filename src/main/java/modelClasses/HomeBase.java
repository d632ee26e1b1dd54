/*
 * Terminal record whose name and address are fixed at construction and may be null as passed.
 */
package modelClasses;

/**
 * The terminal a driver is based at.
 */
public class HomeBase {

    /**
     * The constructor leaves it 0, and nothing in this class assigns it.
     */
    private int homeBaseId;
    private final String homeBaseName;
    private final String homeBaseAddress;

    public HomeBase(String homeBaseName, String homeBaseAddress) {
        this.homeBaseName = homeBaseName;
        this.homeBaseAddress = homeBaseAddress;
    }

    public int getHomeBaseId() {
        return homeBaseId;
    }

    public String getHomeBaseName() {
        return homeBaseName;
    }

    public String getHomeBaseAddress() {
        return homeBaseAddress;
    }
}
