/*
 * Tests that EldDataManager.GetEldInformation fills an ELDInformation according to the driver's
 * rule set. Each test builds a driver, makes it active in MySingleton and reads back the
 * registration, identifier, certification and authentication fields. The carrier and the ELD
 * device name, which also affect the result, are set through MySingleton.
 */
package apollo.hos.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import modelClasses.Driver;
import modelClasses.ELDInformation;
import modelClasses.HosClient;
import utils.FreshApp;
import utils.MySingleton;

@RunWith(RobolectricTestRunner.class)
public class EldDataManagerTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    /**
     * Driver id 7 with license and time zone filled in; only the rule set varies between calls.
     */
    private static Driver driver(int ruleSet) {
        Driver driver = new Driver();
        driver.setHosDriverId(7);
        driver.setHosUserName("jdoe");
        driver.setFirstName("John");
        driver.setLastName("Doe");
        driver.setLicenseNumber("D-123-456");
        driver.setLicenseState("ON");
        driver.setTimeZone("America/Toronto");
        driver.setRuleSet(ruleSet);
        MySingleton.getInstance().setActiveDriver(driver);
        return driver;
    }

    @Test
    public void usRuleSetsGetTheUsRegistration() {
        // Rule set 1 gets the US registration id and no ELD identifier.
        ELDInformation usa = EldDataManager.getInstance().GetEldInformation(driver(1));
        assertEquals("Apollo ELD(at.eDash)", usa.getDeviceName());
        assertEquals("APOLLO", usa.getModelIdentifier());
        assertEquals("000B", usa.getRegistrationId());
        assertNull(usa.getEldIdentifier());

        // Rule set 17 also gets the US registration, while a null driver gets neither a
        // registration nor a provider.
        assertEquals("000B", EldDataManager.getInstance().GetEldInformation(driver(17)).getRegistrationId());
        ELDInformation none = EldDataManager.getInstance().GetEldInformation(null);
        assertNull(none.getRegistrationId());
        assertNull(none.getEldProvider());
    }

    @Test
    public void canadaRuleSetsGetTheCertificationOfTheConnectedFamilyAndTheAuthentication() {
        // Rule set 5 takes the Canadian path: provider, identifier and certification are set, and
        // registration stays null.
        Driver driver = driver(5);
        ELDInformation withoutCarrier = EldDataManager.getInstance().GetEldInformation(driver);
        assertEquals("Apollo ELD", withoutCarrier.getEldProvider());
        assertEquals("APAX20", withoutCarrier.getEldIdentifier());
        assertEquals("6T01", withoutCarrier.getEldCertification());
        // Without a carrier the authentication is an empty string.
        assertEquals("", withoutCarrier.getEldAuthentication());
        assertNull(withoutCarrier.getRegistrationId());

        HosClient carrier = new HosClient();
        carrier.setCarrierId("1234567");
        carrier.setCarrierName("Northern Freight");
        MySingleton.getInstance().setHosAppClient(carrier);
        // A carrier plus a different device name switches the identifier and certification to
        // another family and yields a 32-character upper-case hex authentication.
        MySingleton.getInstance().getEld().setDeviceName("WQ-31");
        ELDInformation geometris = EldDataManager.getInstance().GetEldInformation(driver);
        assertEquals("APAG87", geometris.getEldIdentifier());
        assertEquals("6T05", geometris.getEldCertification());
        String authentication = geometris.getEldAuthentication();
        assertTrue(authentication, authentication.matches("[0-9A-F]{32}"));

        // Changing one character of the license number changes the authentication, so the license
        // number feeds into it.
        driver.setLicenseNumber("D-123-457");
        assertNotEquals(authentication, EldDataManager.getInstance().GetEldInformation(driver).getEldAuthentication());
    }
}
