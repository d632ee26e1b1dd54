/*
 * Pairs an exemption id with its short name and description, all final once built; toString
 * returns the short name, so any list or adapter that relies on toString shows the short name.
 */
package modelClasses.exemption;

/**
 * An hours-of-service exemption a driver can claim.
 */
public class Exemption {

    private final int exemptionId;
    private final String shortName;
    private final String description;

    public Exemption(int exemptionId, String shortName, String description) {
        this.exemptionId = exemptionId;
        this.shortName = shortName;
        this.description = description;
    }

    public int getExemptionId() {
        return exemptionId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return shortName;
    }
}
