/*
 * Checks RuleSetBL's name lookup and the rule set lists offered to a driver and at a border
 * crossing, with and without Canada enabled on the client held by MySingleton. Lists are compared
 * by id only, and their order is part of what is checked.
 */
package bussinessLogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modelClasses.Driver;
import modelClasses.HomeBase;
import modelClasses.HosClient;
import modelClasses.RuleSet;
import utils.FreshApp;
import utils.MySingleton;

@RunWith(RobolectricTestRunner.class)
public class RuleSetBLTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    private static List<Integer> ids(List<RuleSet> ruleSets) {
        List<Integer> ids = new ArrayList<>();
        for (RuleSet ruleSet : ruleSets) {
            ids.add(ruleSet.getRulesetId());
        }
        return ids;
    }

    /**
     * Turns on Canada for the app client; each test calls it only after asserting the behaviour
     * without it.
     */
    private static void allowCanada() {
        HosClient carrier = new HosClient();
        carrier.setCanadaEnabled(1);
        MySingleton.getInstance().setHosAppClient(carrier);
    }

    @Test
    public void everyIdFromZeroTo32HasItsNameAndNoneBeyond() {
        // Each id from 0 through 32 resolves to a rule set with that same id, and 33 resolves to
        // null.
        for (int id = 0; id <= 32; id++) {
            RuleSet ruleSet = RuleSetBL.getRuleSetName(id);
            assertNotNull("rule set " + id, ruleSet);
            assertEquals(id, ruleSet.getRulesetId());
        }
        assertEquals("Canada, Cycle 1", RuleSetBL.getRuleSetName(5).getRulesetName());
        assertEquals("Michigan road construction 80 Hours/8 Days", RuleSetBL.getRuleSetName(32).getRulesetName());
        assertNull(RuleSetBL.getRuleSetName(33));
    }

    @Test
    public void driverRuleSetsDependOnCanadaAndTheHomeBaseAddress() {
        Driver driver = new Driver();
        // A driver with no home base, with Canada off, gets these 23 ids in this order.
        List<Integer> plain = ids(RuleSetBL.getRuleSetsForDriver(driver));
        assertEquals(Arrays.asList(0, 1, 17, 18, 2, 15, 11, 12, 8, 3, 4, 9, 10, 7, 16, 23, 24, 25, 26, 27, 28, 31, 32), plain);

        // An empty address counts the same as no home base.
        driver.setHomeBase(new HomeBase("Laredo yard", ""));
        assertEquals(plain, ids(RuleSetBL.getRuleSetsForDriver(driver)));

        // With an address and Canada on, ids 5, 6, 19, 20, 29, 30, 13, 14, 21 and 22 are added,
        // ten more in all, and the first 14 entries fix their place around 0, 1, 17 and 18.
        driver.setHomeBase(new HomeBase("Laredo yard", "100 Main St, Laredo TX"));
        allowCanada();
        List<Integer> all = ids(RuleSetBL.getRuleSetsForDriver(driver));
        assertEquals(Arrays.asList(0, 1, 5, 6, 19, 20, 29, 30, 17, 18, 13, 14, 21, 22), all.subList(0, 14));
        assertEquals(plain.size() + 10, all.size());
    }

    @Test
    public void crossingTheBorderOffersTheOtherSideRuleSets() {
        // Each list starts with the id passed in; without Canada, 5 is followed by 0, 1, 17 and
        // 18, while 17 gets no alternatives.
        assertEquals(Arrays.asList(5, 0, 1, 17, 18), ids(RuleSetBL.getRulesetsForCrossingBorder(5)));
        assertEquals(Arrays.asList(1, 8), ids(RuleSetBL.getRulesetsForCrossingBorder(1)));
        assertEquals(Arrays.asList(8, 0, 1), ids(RuleSetBL.getRulesetsForCrossingBorder(8)));
        assertEquals(Arrays.asList(17), ids(RuleSetBL.getRulesetsForCrossingBorder(17)));

        allowCanada();
        // With Canada on, 1 gains 5, 6, 19, 20, 29 and 30 ahead of 8, and 26 gains the same six.
        assertEquals(Arrays.asList(1, 5, 6, 19, 20, 29, 30, 8), ids(RuleSetBL.getRulesetsForCrossingBorder(1)));
        assertEquals(Arrays.asList(26, 5, 6, 19, 20, 29, 30), ids(RuleSetBL.getRulesetsForCrossingBorder(26)));
        // For id 40 the leading entry is null and nothing follows it.
        List<RuleSet> unknown = RuleSetBL.getRulesetsForCrossingBorder(40);
        assertEquals(1, unknown.size());
        assertNull(unknown.get(0));
    }
}
