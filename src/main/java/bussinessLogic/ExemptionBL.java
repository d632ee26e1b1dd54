/*
 * Builds the list of exemptions a driver can choose for a given rule set. Each entry is an
 * Exemption holding an id plus texts read from string resources through the supplied Context. The
 * rule set only decides between a four-entry Ontario group and a ten-entry US group, and a
 * custom-reason entry closes the list. Nothing is cached, so each call reads the resources again
 * in the Context's current locale and returns a new list.
 */
package bussinessLogic;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import modelClasses.exemption.Exemption;

import utils.Utils;

import static modelClasses.exemption.ExemptionType.*;

/**
 * Static only, with no fields, so calls share no state.
 */
public class ExemptionBL {

    /**
     * Ontario gets the Ontario set and every other ruleSetId gets the US set. The custom-reason
     * entry is appended in both cases. The context must be able to resolve every shortName and
     * description resource id used here.
     */
    public static List<Exemption> getExemptionList(Context context, int ruleSetId) {

        // Insertion order is the order callers receive: five entries for Ontario and eleven for
        // the US, custom reason last in both.
        List<Exemption> list = new ArrayList<>();
        // Only the Ontario check selects a branch. Any other ruleSetId, whatever its value, falls
        // into the US list.
        if (Utils.isOntarioCanada(ruleSetId)) {
            // Ontario Exemptions
            list.add(new Exemption(ONTARIO_EXEMPTION_FARM.getExemptionId(),
                    context.getString(ONTARIO_EXEMPTION_FARM.getShortName()),
                    context.getString(ONTARIO_EXEMPTION_FARM.getDescription())));

            // Each entry pairs the enum's exemption id with its short name and description looked
            // up through the Context; the id, not the text, identifies the choice.
            list.add(new Exemption(ONTARIO_EXEMPTION_EMERGENCY.getExemptionId(),
                    context.getString(ONTARIO_EXEMPTION_EMERGENCY.getShortName()),
                    context.getString(ONTARIO_EXEMPTION_EMERGENCY.getDescription())));

            list.add(new Exemption(ONTARIO_EXEMPTION_INSPECTION.getExemptionId(),
                    context.getString(ONTARIO_EXEMPTION_INSPECTION.getShortName()),
                    context.getString(ONTARIO_EXEMPTION_INSPECTION.getDescription())));

            list.add(new Exemption(ONTARIO_EXEMPTION_BUSES.getExemptionId(),
                    context.getString(ONTARIO_EXEMPTION_BUSES.getShortName()),
                    context.getString(ONTARIO_EXEMPTION_BUSES.getDescription())));
        } else {
            // US Exemptions
            list.add(new Exemption(AGRICULTURAL_EXEMPTION.getExemptionId(),
                    context.getString(AGRICULTURAL_EXEMPTION.getShortName()),
                    context.getString(AGRICULTURAL_EXEMPTION.getDescription())));

            // Context.getString throws Resources.NotFoundException for an unknown id, and nothing
            // in this method catches it, so it reaches the caller.
            list.add(new Exemption(SALE_PERSON_EXEMPTION.getExemptionId(),
                    context.getString(SALE_PERSON_EXEMPTION.getShortName()),
                    context.getString(SALE_PERSON_EXEMPTION.getDescription())));

            list.add(new Exemption(EMERGENCY_CONDITIONS_EXEMPTION.getExemptionId(),
                    context.getString(EMERGENCY_CONDITIONS_EXEMPTION.getShortName()),
                    context.getString(EMERGENCY_CONDITIONS_EXEMPTION.getDescription())));

            list.add(new Exemption(CONSTRUCTION_EXEMPTION.getExemptionId(),
                    context.getString(CONSTRUCTION_EXEMPTION.getShortName()),
                    context.getString(CONSTRUCTION_EXEMPTION.getDescription())));

            list.add(new Exemption(NO_COMMERCIAL_MOTOR_EXEMPTION.getExemptionId(),
                    context.getString(NO_COMMERCIAL_MOTOR_EXEMPTION.getShortName()),
                    context.getString(NO_COMMERCIAL_MOTOR_EXEMPTION.getDescription())));

            list.add(new Exemption(CDL_SHORT_HAUL_EXEMPTION.getExemptionId(),
                    context.getString(CDL_SHORT_HAUL_EXEMPTION.getShortName()),
                    context.getString(CDL_SHORT_HAUL_EXEMPTION.getDescription())));

            list.add(new Exemption(ASPHALT_SHORT_HAUL_EXEMPTION.getExemptionId(),
                    context.getString(ASPHALT_SHORT_HAUL_EXEMPTION.getShortName()),
                    context.getString(ASPHALT_SHORT_HAUL_EXEMPTION.getDescription())));

            list.add(new Exemption(STATE_EMERGENCY_EXEMPTION.getExemptionId(),
                    context.getString(STATE_EMERGENCY_EXEMPTION.getShortName()),
                    context.getString(STATE_EMERGENCY_EXEMPTION.getDescription())));

            list.add(new Exemption(UTILITY_SERVICE_EXEMPTION.getExemptionId(),
                    context.getString(UTILITY_SERVICE_EXEMPTION.getShortName()),
                    context.getString(UTILITY_SERVICE_EXEMPTION.getDescription())));

            list.add(new Exemption(HOME_TERMINAL_EXEMPTION.getExemptionId(),
                    context.getString(HOME_TERMINAL_EXEMPTION.getShortName()),
                    context.getString(HOME_TERMINAL_EXEMPTION.getDescription())));
        }

        // Only the short name is looked up for the custom-reason entry; its description is passed
        // as an empty string instead of a resource.
        list.add(new Exemption(CUSTOM_REASON_EXEMPTION.getExemptionId(),
                context.getString(CUSTOM_REASON_EXEMPTION.getShortName()), ""));

        // A fresh list per call, so a caller may modify it without affecting later calls.
        return list;
    }
}
