/*
 * Lists each exemption as an enum constant holding its numeric id and two Android string resource
 * ids, one for the short name and one for the description. The resource ids are ints from R, so
 * callers resolve them through a Context or Resources to get the text.
 */
package modelClasses.exemption;

import apollo.hos.R;

/**
 * The exemptions, each with the id the driver record keeps and its texts.
 */
public enum ExemptionType {
    /**
     * Ids run from 1 to 15 in declaration order, so each id equals ordinal() + 1; a lookup by id
     * can rely on this only while the constants keep this order.
     */
    AGRICULTURAL_EXEMPTION(1, R.string.exemption_agricultural, R.string.exemption_agricultural_description),
    SALE_PERSON_EXEMPTION(2, R.string.exemption_sale_person, R.string.exemption_sale_person_description),
    EMERGENCY_CONDITIONS_EXEMPTION(3, R.string.exemption_emergency_conditions, R.string.exemption_emergency_conditions_description),
    CONSTRUCTION_EXEMPTION(4, R.string.exemption_construction, R.string.exemption_construction_description),
    NO_COMMERCIAL_MOTOR_EXEMPTION(5, R.string.exemption_no_commercial_motor, R.string.exemption_no_commercial_motor_description),
    CDL_SHORT_HAUL_EXEMPTION(6, R.string.exemption_cdl_short_haul, R.string.exemption_cdl_short_haul_description),
    ASPHALT_SHORT_HAUL_EXEMPTION(7, R.string.exemption_asphalt_short_haul, R.string.exemption_asphalt_short_haul_description),
    STATE_EMERGENCY_EXEMPTION(8, R.string.exemption_state_emergency, R.string.exemption_state_emergency_description),
    UTILITY_SERVICE_EXEMPTION(9, R.string.exemption_utility_service, R.string.exemption_utility_service_description),
    HOME_TERMINAL_EXEMPTION(10, R.string.exemption_home_terminal, R.string.exemption_home_terminal_description),
    ONTARIO_EXEMPTION_FARM(11, R.string.exemption_ontario_farm, R.string.exemption_ontario_farm_description),
    ONTARIO_EXEMPTION_EMERGENCY(12, R.string.exemption_ontario_emergency, R.string.exemption_ontario_emergency_description),
    ONTARIO_EXEMPTION_INSPECTION(13, R.string.exemption_ontario_inspection, R.string.exemption_ontario_inspection_description),
    ONTARIO_EXEMPTION_BUSES(14, R.string.exemption_ontario_buses, R.string.exemption_ontario_buses_description),
    /**
     * The description here is 0, which is not a valid Android resource id, so callers must check
     * for 0 before resolving the description of this constant.
     */
    CUSTOM_REASON_EXEMPTION(15, R.string.exemption_custom_reason, 0);

    /**
     * This is the value kept in Event.exemption, where 0 means no exemption; no constant uses 0.
     */
    private final int exemptionId;
    private final int shortName;
    private final int description;

    ExemptionType(int exemptionId, int shortName, int description) {
        this.exemptionId = exemptionId;
        this.shortName = shortName;
        this.description = description;
    }

    public int getExemptionId() {
        return exemptionId;
    }

    public int getShortName() {
        return shortName;
    }

    public int getDescription() {
        return description;
    }
}
