/*
 * Maps numeric rule-set ids to RuleSet objects with display names and builds the lists of rule
 * sets a driver may pick. getRuleSetName is a plain lookup covering ids 0 to 32.
 * getRuleSetsForDriver returns a fixed ordered list whose Canadian and short-haul parts depend on
 * Utils.isAllowToUseCanada and the driver's home base. getRulesetsForCrossingBorder starts from
 * the current rule set via getRuleSetName, then appends the sets Utils' region checks allow as the
 * next region.
 */
package bussinessLogic;

import java.util.ArrayList;
import java.util.List;

import modelClasses.Driver;
import modelClasses.RuleSet;

import utils.Utils;

public class RuleSetBL {

    /**
     * The Integer is unboxed at the first comparison, so a null ruleSetId throws
     * NullPointerException rather than returning null.
     */
    public static RuleSet getRuleSetName(Integer ruleSetId) {

        RuleSet ruleSet = null;

        if (ruleSetId == 0)
            ruleSet = new RuleSet(0, "60 Hours/7 Days");
        else if (ruleSetId == 1)
            ruleSet = new RuleSet(1, "70 Hours/8 Days");
        else if (ruleSetId == 2)
            ruleSet = new RuleSet(2, "California, 80 Hours/8 Days");
        else if (ruleSetId == 3)
            ruleSet = new RuleSet(3, "Oilfields, 60 Hours/7 Days");
        else if (ruleSetId == 4)
            ruleSet = new RuleSet(4, "Oilfields, 70 Hours/8 Days");
        else if (ruleSetId == 5)
            ruleSet = new RuleSet(5, "Canada, Cycle 1");
        else if (ruleSetId == 6)
            ruleSet = new RuleSet(6, "Canada, Cycle 2");
        else if (ruleSetId == 19)
            ruleSet = new RuleSet(19, "Oilfield Canada, Cycle 1");
        else if (ruleSetId == 20)
            ruleSet = new RuleSet(20, "Canada, Alberta");
        else if (ruleSetId == 7)
            ruleSet = new RuleSet(7, "Texas Intrastate, 70 Hours/7 Days");
        else if (ruleSetId == 16)
            ruleSet = new RuleSet(16, "Texas Oilfields, 70 Hours/7 Days");
        else if (ruleSetId == 8)
            ruleSet = new RuleSet(8, "Mexico NOM-087");
        else if (ruleSetId == 9)
            ruleSet = new RuleSet(9, "Passenger 60 Hours/7 Days");
        else if (ruleSetId == 10)
            ruleSet = new RuleSet(10, "Passenger 70 Hours/8 Days");
        else if (ruleSetId == 11)
            ruleSet = new RuleSet(11, "Florida 70 Hours/7 Days");
        else if (ruleSetId == 12)
            ruleSet = new RuleSet(12, "Florida 80 Hours/8 Days");
        else if (ruleSetId == 13)
            ruleSet = new RuleSet(13, "Short-Haul Operations 60 Hours/7 Days");
        else if (ruleSetId == 14)
            ruleSet = new RuleSet(14, "Short-Haul Operations 70 Hours/8 Days");
        else if (ruleSetId == 15)
            ruleSet = new RuleSet(15, "California Tanker, 60 Hours/7 Days");
        else if (ruleSetId == 17)
            ruleSet = new RuleSet(17, "Alaska, 70 Hours/7 Days");
        else if (ruleSetId == 18)
            ruleSet = new RuleSet(18, "Alaska, 80 Hours/8 Days");
        else if (ruleSetId == 21)
            ruleSet = new RuleSet(21, "Oversized Exemption 60 Hours/7 Days");
        else if (ruleSetId == 22)
            ruleSet = new RuleSet(22, "Oversized Exemption 70 Hours/8 Days");
        else if (ruleSetId == 23)
            ruleSet = new RuleSet(23, "Wisconsin");
        else if (ruleSetId == 24)
            ruleSet = new RuleSet(24, "US 7 Days Sales Person");
        else if (ruleSetId == 25)
            ruleSet = new RuleSet(25, "US 8 Days Sales Person");
        else if (ruleSetId == 26)
            ruleSet = new RuleSet(26, "Alaska 7 Days Oilfield");
        else if (ruleSetId == 27)
            ruleSet = new RuleSet(27, "Maryland 7 Days Property Carrying");
        else if (ruleSetId == 28)
            ruleSet = new RuleSet(28, "Maryland 8 Days Property Carrying");
        else if (ruleSetId == 29)
            ruleSet = new RuleSet(29, "Ontario, Canada Cycle 1");
        else if (ruleSetId == 30)
            ruleSet = new RuleSet(30, "Ontario, Canada Cycle 2");
        else if (ruleSetId == 31)
            ruleSet = new RuleSet(31, "Michigan road construction 70 Hours/7 Days");
        else if (ruleSetId == 32)
            ruleSet = new RuleSet(32, "Michigan road construction 80 Hours/8 Days");

        // Each call builds a new RuleSet. Every id from 0 to 32 has a branch, for example 20 gives
        // "Canada, Alberta", and any other id leaves ruleSet null.
        return ruleSet;

    }

    /**
     * driver must be non-null, since its home base is read below. Entries keep this insertion
     * order, which is the order callers receive.
     */
    public static List<RuleSet> getRuleSetsForDriver(Driver driver) {

        List<RuleSet> ruleSets = new ArrayList<>();

        ruleSets.add(new RuleSet(0, "60 Hours/7 Days"));
        ruleSets.add(new RuleSet(1, "70 Hours/8 Days"));
        // Adds the six Canadian sets 5, 6, 19, 20, 29 and 30 only when Utils allows Canada.
        if (Utils.isAllowToUseCanada()) {

            ruleSets.add(new RuleSet(5, "Canada, Cycle 1"));
            ruleSets.add(new RuleSet(6, "Canada, Cycle 2"));
            ruleSets.add(new RuleSet(19, "Oilfield Canada, Cycle 1"));
            ruleSets.add(new RuleSet(20, "Canada, Alberta"));
            ruleSets.add(new RuleSet(29, "Ontario, Canada Cycle 1"));
            ruleSets.add(new RuleSet(30, "Ontario, Canada Cycle 2"));

        }

        ruleSets.add(new RuleSet(17, "Alaska, 70 Hours/7 Days"));
        ruleSets.add(new RuleSet(18, "Alaska, 80 Hours/8 Days"));

        // The short-haul sets 13 and 14 and the 30-minute-break sets 21 and 22 require a home base
        // with a non-empty address; a null home base or address just skips them.
        if (driver.getHomeBase() != null && driver.getHomeBase().getHomeBaseAddress() != null && driver.getHomeBase().getHomeBaseAddress().length() > 0) {

            ruleSets.add(new RuleSet(13, "Short-Haul Operations 60 Hours/7 Days"));
            ruleSets.add(new RuleSet(14, "Short-Haul Operations 70 Hours/8 Days"));

            ruleSets.add(new RuleSet(21, "Oversize/Overweight (OS/OW) No 30 minute break 60 Hours/7 Days"));
            ruleSets.add(new RuleSet(22, "Oversize/Overweight (OS/OW) No 30 minute break 70 Hours/8 Days"));

        }

        ruleSets.add(new RuleSet(2, "California, 80 Hours/8 Days"));
        ruleSets.add(new RuleSet(15, "California Tanker, 60 Hours/7 Days"));

        ruleSets.add(new RuleSet(11, "Florida 70 Hours/7 Days"));
        ruleSets.add(new RuleSet(12, "Florida 80 Hours/8 Days"));

        ruleSets.add(new RuleSet(8, "Mexico NOM-087"));

        ruleSets.add(new RuleSet(3, "Oilfields, 60 Hours/7 Days"));
        ruleSets.add(new RuleSet(4, "Oilfields, 70 Hours/8 Days"));

        ruleSets.add(new RuleSet(9, "Passenger 60 Hours/7 Days"));
        ruleSets.add(new RuleSet(10, "Passenger 70 Hours/8 Days"));

        ruleSets.add(new RuleSet(7, "Texas Intrastate, 70 Hours/7 Days"));
        ruleSets.add(new RuleSet(16, "Texas Oilfields, 70 Hours/7 Days"));
        ruleSets.add(new RuleSet(23, "Wisconsin"));

        ruleSets.add(new RuleSet(24, "US 7 Days Sales Person"));
        ruleSets.add(new RuleSet(25, "US 8 Days Sales Person"));
        ruleSets.add(new RuleSet(26, "Alaska 7 Days Oilfield"));
        ruleSets.add(new RuleSet(27, "Maryland 7 Days Property Carrying"));
        ruleSets.add(new RuleSet(28, "Maryland 8 Days Property Carrying"));
        ruleSets.add(new RuleSet(31, "Michigan road construction 70 Hours/7 Days"));
        ruleSets.add(new RuleSet(32, "Michigan road construction 80 Hours/8 Days"));

        // Size is 23 with neither option, 29 with Canada only, 27 with home base only, and 33 when
        // both hold, covering every id from 0 to 32 once.
        return ruleSets;

    }

    /**
     * ruleSetId is read both by getRuleSetName and by the Utils region checks.
     * The first entry is therefore that rule set, or null for an id outside 0–32, and a null is
     * still added to the list.
     */
    public static List<RuleSet> getRulesetsForCrossingBorder(Integer ruleSetId) {

        // The first element is always the origin rule set from getRuleSetName, even when it is
        // null.
        List<RuleSet> ruleSets = new ArrayList<>();

        RuleSet originRegionRuleSet = getRuleSetName(ruleSetId);
        ruleSets.add(originRegionRuleSet);

        // The region checks run in the order Canada, USA, Mexico, Alaska and only the first true
        // one adds entries. If Utils.isUSA also holds for an id, the Alaska branch is never
        // reached for it.
        if (Utils.isCanada(ruleSetId)) {

            // Canada origin: 60/7, 70/8 and both Alaska sets, five entries in total.
            ruleSets.add(new RuleSet(0, "60 Hours/7 Days"));
            ruleSets.add(new RuleSet(1, "70 Hours/8 Days"));
            ruleSets.add(new RuleSet(17, "Alaska, 70 Hours/7 Days"));
            ruleSets.add(new RuleSet(18, "Alaska, 80 Hours/8 Days"));

        } else if (Utils.isUSA(ruleSetId)) {

            // USA origin: the six Canadian sets only when allowed, then Mexico, giving eight
            // entries or two.
            if (Utils.isAllowToUseCanada()) {

                ruleSets.add(new RuleSet(5, "Canada, Cycle 1"));
                ruleSets.add(new RuleSet(6, "Canada, Cycle 2"));
                ruleSets.add(new RuleSet(19, "Oilfield Canada, Cycle 1"));
                ruleSets.add(new RuleSet(20, "Canada, Alberta"));
                ruleSets.add(new RuleSet(29, "Ontario, Canada Cycle 1"));
                ruleSets.add(new RuleSet(30, "Ontario, Canada Cycle 2"));
            }

            ruleSets.add(new RuleSet(8, "Mexico NOM-087"));

        } else if (Utils.isMexico(ruleSetId)) {

            // Mexico origin: the two general US sets, three entries in total.
            ruleSets.add(new RuleSet(0, "60 Hours/7 Days"));
            ruleSets.add(new RuleSet(1, "70 Hours/8 Days"));

        } else if (Utils.isAlaska(ruleSetId)) {

            // Alaska origin: the six Canadian sets when allowed, else the origin alone.
            if (Utils.isAllowToUseCanada()) {

                ruleSets.add(new RuleSet(5, "Canada, Cycle 1"));
                ruleSets.add(new RuleSet(6, "Canada, Cycle 2"));
                ruleSets.add(new RuleSet(19, "Oilfield Canada, Cycle 1"));
                ruleSets.add(new RuleSet(20, "Canada, Alberta"));
                ruleSets.add(new RuleSet(29, "Ontario, Canada Cycle 1"));
                ruleSets.add(new RuleSet(30, "Ontario, Canada Cycle 2"));

            }
        }

        // An id that matches no region check returns a list holding only the origin entry.
        return ruleSets;

    }

}
