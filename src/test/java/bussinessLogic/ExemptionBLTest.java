/*
 * Checks which exemptions ExemptionBL.getExemptionList returns for a rule set id, passing the
 * Robolectric application as the context, and compares order, ids and text.
 */
package bussinessLogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modelClasses.exemption.Exemption;
import modelClasses.exemption.ExemptionType;

@RunWith(RobolectricTestRunner.class)
public class ExemptionBLTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reduces a list to its exemption ids so a whole list can be compared in one assert.
     */
    private static List<Integer> ids(List<Exemption> exemptions) {
        List<Integer> ids = new ArrayList<>();
        for (Exemption exemption : exemptions) {
            ids.add(exemption.getExemptionId());
        }
        return ids;
    }

    @Test
    public void usRuleSetGetsTheTenUsExemptionsThenTheCustomReason() {
        // Rule set 1 expects eleven entries: the ten standard exemptions in a fixed order, then
        // the custom reason last with no description text.
        List<Exemption> list = ExemptionBL.getExemptionList(context, 1);

        assertEquals(11, list.size());
        assertEquals(ExemptionType.AGRICULTURAL_EXEMPTION.getExemptionId(), list.get(0).getExemptionId());
        assertEquals("Agricultural", list.get(0).getShortName());
        assertTrue(list.get(0).getDescription().startsWith("Transporting agricultural commodities"));
        assertEquals(ExemptionType.HOME_TERMINAL_EXEMPTION.getExemptionId(), list.get(9).getExemptionId());
        Exemption custom = list.get(10);
        assertEquals(ExemptionType.CUSTOM_REASON_EXEMPTION.getExemptionId(), custom.getExemptionId());
        assertEquals("Other reason", custom.getShortName());
        assertEquals("", custom.getDescription());
    }

    @Test
    public void ontarioRuleSetsGetTheOntarioExemptions() {
        // Ids 29 and 30 both get exactly exemptions 11 to 15 in that order, while id 5 gets an
        // eleven-entry list like id 1.
        for (int ontario : new int[]{29, 30}) {
            assertEquals(Arrays.asList(11, 12, 13, 14, 15), ids(ExemptionBL.getExemptionList(context, ontario)));
        }
        assertEquals(11, ExemptionBL.getExemptionList(context, 5).size());
    }
}
