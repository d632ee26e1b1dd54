/*
 * Builds the ELDInformation record that describes the ELD for a driver, choosing between a USA
 * field set and a Canada field set from the driver's rule set. GetEldInformation, reached through
 * the lazily created shared instance, does the routing. fillForUSA and fillForCanada then call
 * private static lookups, and each lookup maps the app identifier path from Utils to a fixed
 * string or falls back to a default. The Canada branch also builds an authentication value from
 * the active driver and HOS client held in MySingleton, plus that driver's accumulated cycle data.
 * Every method catches its own exceptions and reports them to Firebase Crashlytics, so callers get
 * an empty or partly filled record instead of an exception.
 */
package apollo.hos.eld;

import bussinessLogic.DriverAcumBL;
import bussinessLogic.rulesets.EventManagerUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import modelClasses.Driver;
import modelClasses.DriverAcum;
import modelClasses.ELDInformation;
import modelClasses.HosClient;

import utils.Core;
import utils.MySingleton;
import utils.Utils;

/**
 * Has no instance fields. All data comes from Utils, MySingleton and the driver passed in, so the
 * single instance only gives callers a shared entry point.
 */
public class EldDataManager {

    /**
     * Used as the error prefix only in getInstance and GetEldInformation; the other methods write
     * their own prefixes inline.
     */
    private static final String TAG = "EldDataManager";
    /**
     * Set on the first getInstance call and reused afterwards; no other shown code assigns it.
     */
    private static EldDataManager eldDataManager;


    /**
     * Returns the shared instance, creating it on first use. If construction threw, the error
     * would be reported and the still-null field returned.
     */
    public static EldDataManager getInstance() {
        try {
            if (eldDataManager == null) {
                eldDataManager = new EldDataManager();
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".getInstance(): ", ex.getMessage());
        }

        return eldDataManager;
    }


    /**
     * The result is never null because the record is created before the try. A null driver, a rule
     * set that routes to neither fill, or an exception all return it empty or partly filled.
     */
    public ELDInformation GetEldInformation(Driver driver) {
        ELDInformation eldInformation = new ELDInformation();
        try {
            if (driver != null) {
                int ruleSet = driver.getRuleSet();

                // Rule sets below 3 and the Florida, Michigan, oilfield and Texas variants always use the USA data
                if (ruleSet >= 3 && !Utils.isFlorida(ruleSet) && !Utils.isMichigan(ruleSet)
                        && !Utils.isOilfield(ruleSet) && !Utils.isTexas(ruleSet)) {
                    // Canada is reached only for rule sets of 3 or more that are not one of the
                    // four variants in the outer check. It receives the Canada fields alone and
                    // returns early, so the USA fields are never added to the same record.
                    if (Utils.isCanada(ruleSet)) {
                        fillForCanada(eldInformation);
                        return eldInformation;
                    }

                    // Of the remaining rule sets, only Mexico, passenger, asphalt, California,
                    // Alaska and oversized ones fall through to the USA fill. Any other value of 3
                    // or above, where none of these Utils checks is true, returns the record with
                    // no field set.
                    if (!Utils.isMexico(ruleSet) && !Utils.isPassenger(ruleSet) && !Utils.isAsphalt(ruleSet)
                            && !Utils.isCalifornia(ruleSet) && !Utils.isAlaska(ruleSet)
                            && !Utils.isOversized(ruleSet)) {
                        return eldInformation;
                    }
                }

                // Reached both from the outer bypass and from the six rule-set kinds listed in the
                // inner check.
                fillForUSA(eldInformation);
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".GetEldInformation: ", ex.getMessage());
        }

        return eldInformation;
    }


    /**
     * Each of the three getters reads the app identifier path on its own and catches its own
     * errors, returning a default. The catch here therefore only sees failures raised by the
     * ELDInformation setters.
     */
    private void fillForUSA(ELDInformation eldInformation) {
        try {
            // Sets the ELD device name, model identifier and registration id
            eldInformation.setDeviceName(getELDRegistrationName());
            eldInformation.setModelIdentifier(getModelIdentifier());
            eldInformation.setRegistrationId(getRegistrationId());
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("EldDataManager.fillForUSA: ", ex.getMessage());
        }
    }


    /**
     * The authentication value is set last. Unlike the other three values, it does not read the
     * app identifier path; it is built from the active driver in MySingleton, not from the driver
     * passed to GetEldInformation.
     */
    private void fillForCanada(ELDInformation eldInformation) {
        try {
            // Sets the ELD provider, identifier and certification
            eldInformation.setEldProvider(getELDProviderCanada());
            eldInformation.setEldIdentifier(getELDIdentifierCanada());
            eldInformation.setEldCertification(getCCMTAIdCanada());

            // Calculate authentication value for Canada
            eldInformation.setEldAuthentication(getAuthenticationValueCanada());
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("EldDataManager.fillForCanada: ", ex.getMessage());
        }
    }


    /**
     * Maps the app identifier path to a four-character registration id. The default equals the
     * value the "apollo" case sets, so an empty path, a path with no matching case, or a failure
     * while reading the path all return that same value.
     */
    private static String getRegistrationId() {
        String id = "000B";
        try {
            String idPath = Utils.getAppIdentifierPath();
            // The length check skips the switch for an empty path. A null path throws on length(),
            // is caught below, and leaves the default.
            if (idPath.length() > 0) {
                // A String switch matches exactly and is case-sensitive, so "APOLLO" or " apollo"
                // would keep the default.
                switch (idPath) {
                    case "apollo": {
                        id = "000B";
                        break;
                    }
                    case "in": {
                        id = "2PR8";
                        break;
                    }
                    case "fl": {
                        id = "EKU5";
                        break;
                    }
                    case "ag": {
                        id = "001A";
                        break;
                    }
                    case "su": {
                        id = "YPLH";
                        break;
                    }
                    case "ct": {
                        id = "JH3D";
                        break;
                    }
                    case "se": {
                        id = "IX6N";
                        break;
                    }
                    case "tt": {
                        id = "986V";
                        break;
                    }
                    // These two keys share one result here and in the other two USA lookups.
                    case "as":
                    case "ats": {
                        id = "JW25";
                        break;
                    }
                    case "mt": {
                        id = "4G2I";
                        break;
                    }
                    case "e7": {
                        id = "T90S";
                        break;
                    }
                    case "fh": {
                        id = "XVB2";
                        break;
                    }
                    case "is": {
                        id = "WLXX";
                        break;
                    }
                    case "bs": {
                        id = "U7PC";
                        break;
                    }
                    case "kt": {
                        id = "Z46E";
                        break;
                    }
                    case "gp": {
                        id = "BWST";
                        break;
                    }
                    case "pp": {
                        id = "FJET";
                        break;
                    }
                    case "ep": {
                        id = "UXMG";
                        break;
                    }
                    case "hl": {
                        id = "LOFP";
                        break;
                    }
                    case "rd": {
                        id = "U7DJ";
                        break;
                    }
                    case "ki": {
                        id = "WGDQ";
                        break;
                    }
                    case "ez": {
                        id = "VK8H";
                        break;
                    }
                    case "dg": {
                        id = "8WIG";
                        break;
                    }
                    case "rr": {
                        id = "JSRD";
                        break;
                    }
                    case "ha": {
                        id = "AELP";
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("getFMCSAId.getFMCSARegistrationId: ", ex.getMessage());
        }

        return id;
    }


    /**
     * Uses the same lookup pattern and key set as getRegistrationId but returns the device name.
     * Here the default differs from the "apollo" value, so an empty or unmatched path gets the
     * shorter default name, not the longer one.
     */
    private static String getELDRegistrationName() {
        String name = "at.eDash";
        try {
            String idPath = Utils.getAppIdentifierPath();
            if (idPath.length() > 0) {
                switch (idPath) {
                    case "apollo": {
                        name = "Apollo ELD(at.eDash)";
                        break;
                    }
                    case "in": {
                        name = "INTELELOGS";
                        break;
                    }
                    case "fl": {
                        name = "Fleetilla ELD";
                        break;
                    }
                    case "ag": {
                        name = "Alert Gps Inc. ELD";
                        break;
                    }
                    case "su": {
                        name = "ST20 ELD";
                        break;
                    }
                    case "ct": {
                        name = "ELD365";
                        break;
                    }
                    case "se": {
                        name = "StreetEagle ELD";
                        break;
                    }
                    case "tt": {
                        name = "P3TS";
                        break;
                    }
                    case "as":
                    case "ats": {
                        name = "Total ELD";
                        break;
                    }
                    case "mt": {
                        name = "Mondo ELD HOS";
                        break;
                    }
                    case "e7": {
                        name = "E7 LOGS";
                        break;
                    }
                    case "fh": {
                        name = "Fleet Hawks ELD";
                        break;
                    }
                    case "is": {
                        name = "Isotrak ELD";
                        break;
                    }
                    case "bs": {
                        name = "Blue Star ELD";
                        break;
                    }
                    case "kt": {
                        name = "Trucking Kit ELD";
                        break;
                    }
                    case "gp": {
                        name = "ELD Complete";
                        break;
                    }
                    case "pp": {
                        name = "ISPP ELD DCE";
                        break;
                    }
                    case "ep": {
                        name = "eLogsPlus ELD";
                        break;
                    }
                    case "hl": {
                        name = "Helios ELD";
                        break;
                    }
                    case "rd": {
                        name = "Rand ELD";
                        break;
                    }
                    case "ki": {
                        name = "Kinesis ELD";
                        break;
                    }
                    case "ez": {
                        name = "Ez ELD";
                        break;
                    }
                    case "dg": {
                        name = "Digilog";
                        break;
                    }
                    case "rr": {
                        name = "HOS Reporter PLUS";
                        break;
                    }
                    case "ha": {
                        name = "Haulin' Ass ELD";
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("EldDataManager.getELDRegistrationName: ", ex.getMessage());
        }

        return name;
    }


    /**
     * Uses the same keys again and returns the model identifier, with a default equal to the
     * "apollo" case. The three USA lookups must be changed together; otherwise one path would get
     * a mix of its own values and defaults.
     */
    private static String getModelIdentifier() {
        String eldIdentifier = "APOLLO";
        try {
            String idPath = Utils.getAppIdentifierPath();
            if (idPath.length() > 0) {
                switch (idPath) {
                    case "apollo": {
                        eldIdentifier = "APOLLO";
                        break;
                    }
                    case "in": {
                        eldIdentifier = "ITELD1";
                        break;
                    }
                    case "fl": {
                        eldIdentifier = "FLELD1";
                        break;
                    }
                    case "ag": {
                        eldIdentifier = "ALERT1";
                        break;
                    }
                    case "su": {
                        eldIdentifier = "SNST20";
                        break;
                    }
                    case "ct": {
                        eldIdentifier = "ELD365";
                        break;
                    }
                    case "se": {
                        eldIdentifier = "SEELD3";
                        break;
                    }
                    case "tt": {
                        eldIdentifier = "TTSP3T";
                        break;
                    }
                    case "as":
                    case "ats": {
                        eldIdentifier = "TLELD1";
                        break;
                    }
                    case "mt": {
                        eldIdentifier = "MNEL21";
                        break;
                    }
                    case "e7": {
                        eldIdentifier = "E7LG21";
                        break;
                    }
                    case "fh": {
                        eldIdentifier = "FHUSA1";
                        break;
                    }
                    case "is": {
                        eldIdentifier = "IELD01";
                        break;
                    }
                    case "bs": {
                        eldIdentifier = "BSE193";
                        break;
                    }
                    case "kt": {
                        eldIdentifier = "TRK221";
                        break;
                    }
                    case "gp": {
                        eldIdentifier = "GPSI03";
                        break;
                    }
                    case "pp": {
                        eldIdentifier = "ISPP22";
                        break;
                    }
                    case "ep": {
                        eldIdentifier = "ELGP22";
                        break;
                    }
                    case "hl": {
                        eldIdentifier = "HELS22";
                        break;
                    }
                    case "rd": {
                        eldIdentifier = "RMVL21";
                        break;
                    }
                    case "ki": {
                        eldIdentifier = "KNSS10";
                        break;
                    }
                    case "ez": {
                        eldIdentifier = "EZFLT1";
                        break;
                    }
                    case "dg": {
                        eldIdentifier = "DGLG23";
                        break;
                    }
                    case "rr": {
                        eldIdentifier = "XEL003";
                        break;
                    }
                    case "ha": {
                        eldIdentifier = "HAELD3";
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("Utils.getELDIdentifier: ", ex.getMessage());
        }

        return eldIdentifier;
    }


    /**
     * The Canada lookups use their own, smaller key set. Paths such as "in" or "ag", which appear
     * only in the USA lookups, get the default here, while "pi", "fz", "ch" and "em" appear only
     * in the Canada lookups.
     */
    private static String getELDProviderCanada() {
        String eldProvider = "Apollo ELD";
        try {
            String idPath = Utils.getAppIdentifierPath();
            if (idPath.length() > 0) {
                switch (idPath) {
                    case "apollo": {
                        eldProvider = "Apollo ELD";
                        break;
                    }
                    case "fh": {
                        eldProvider = "Fleet Hawks ELD";
                        break;
                    }
                    case "is": {
                        eldProvider = "Isotrak ELD";
                        break;
                    }
                    case "pi": {
                        eldProvider = "Pioneer ELD";
                        break;
                    }
                    case "fz": {
                        eldProvider = "Fleet Waze ELD";
                        break;
                    }
                    case "ch": {
                        eldProvider = "CloudHawk ELD";
                        break;
                    }
                    case "ez": {
                        eldProvider = "EzFleet";
                        break;
                    }
                    case "pp": {
                        eldProvider = "ISPP ELD";
                        break;
                    }
                    case "rd": {
                        eldProvider = "Rand ELD";
                        break;
                    }
                    case "em": {
                        eldProvider = "ELD Mandate Prime";
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("EldDataManager.getELDProvider: ", ex.getMessage());
        }

        return eldProvider;
    }


    /**
     * Returns the Canada identifier from the same keys as getELDProviderCanada. For "apollo" the
     * result also depends on the device type Utils reports as connected, so it can change between
     * calls when a different device connects.
     */
    private static String getELDIdentifierCanada() {
        String eldIdentifier = "APOLLO";
        try {
            String idPath = Utils.getAppIdentifierPath();
            if (idPath.length() > 0) {
                switch (idPath) {
                    case "apollo": {
                        // Any other returned device type, null included, takes the else branch.
                        if (Utils.GetTypeDeviceConnected() == Core.BTDeviceType.GEOMETRIS) {
                            eldIdentifier = "APAG87";
                        } else {
                            eldIdentifier = "APAX20";
                        }

                        break;
                    }
                    case "fh": {
                        eldIdentifier = "FH1313";
                        break;
                    }
                    case "is": {
                        eldIdentifier = "ISO100";
                        break;
                    }
                    case "pi": {
                        eldIdentifier = "PROELD";
                        break;
                    }
                    case "fz": {
                        eldIdentifier = "ELD FLWZ87";
                        break;
                    }
                    case "ch": {
                        eldIdentifier = "0CHELD";
                        break;
                    }
                    case "ez": {
                        eldIdentifier = "BB0101";
                        break;
                    }
                    case "pp": {
                        eldIdentifier = "JCP831";
                        break;
                    }
                    case "rd": {
                        eldIdentifier = "RMVL21";
                        break;
                    }
                    case "em": {
                        eldIdentifier = "EMPRM1";
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("EldDataManager.getELDIdentifierCanada: ", ex.getMessage());
        }

        return eldIdentifier;
    }


    /**
     * Uses the same keys as the other Canada lookups. For "apollo" it repeats the device-type
     * check from getELDIdentifierCanada, so the identifier and this id stay paired only while both
     * checks are changed together.
     */
    private static String getCCMTAIdCanada() {
        String ccmtaID = "6T01";
        try {
            String idPath = Utils.getAppIdentifierPath();
            if (idPath.length() > 0) {
                switch (idPath) {
                    case "apollo": {
                        if (Utils.GetTypeDeviceConnected() == Core.BTDeviceType.GEOMETRIS) {
                            ccmtaID = "6T05";
                        } else {
                            ccmtaID = "6T01";
                        }

                        break;
                    }
                    case "fh": {
                        ccmtaID = "6T08";
                        break;
                    }
                    case "is": {
                        ccmtaID = "6T09";
                        break;
                    }
                    case "pi": {
                        ccmtaID = "6T10";
                        break;
                    }
                    case "fz": {
                        ccmtaID = "6T11";
                        break;
                    }
                    case "ch": {
                        ccmtaID = "6T18";
                        break;
                    }
                    case "ez": {
                        ccmtaID = "6T23";
                        break;
                    }
                    case "pp": {
                        ccmtaID = "6T22";
                        break;
                    }
                    case "rd": {
                        ccmtaID = "6T17";
                        break;
                    }
                    case "em": {
                        ccmtaID = "6T28";
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("EldDataManager.getCCMTAId: ", ex.getMessage());
        }

        return ccmtaID;
    }


    /**
     * Builds two comma-terminated lines, one for the driver and one for the carrier, and passes
     * each through Utils.CalculateLineCheckValue. Both results then go to
     * Utils.GetELDAuthenticationValue together with the user name.
     */
    private static String getAuthenticationValueCanada() {
        // Stays empty unless every step below completes, for example when the active driver or HOS
        // client is missing; fillForCanada then stores the empty string.
        String value = "";
        try {
            Driver activeDriver = MySingleton.getInstance().getActiveDriver();
            HosClient hosApp = MySingleton.getInstance().getHosAppClient();
            if (activeDriver != null && hosApp != null) {
                // When this is null, the cycle start field below falls back to epoch zero instead
                // of failing.
                DriverAcum driverAcum = DriverAcumBL.GetDriverAcum(activeDriver.getHosDriverId());

                // The driver's zone is used both to format the cycle start time and to give the
                // offset hours. If TimeZone() returns an id Java does not recognise,
                // TimeZone.getTimeZone gives GMT.
                TimeZone timezone = TimeZone.getTimeZone(activeDriver.TimeZone());
                // "HHmmss" gives six digits in 24-hour form with no separators, so 14:05:09
                // becomes 140509. Locale.US keeps the digits ASCII whatever the device locale is.
                SimpleDateFormat hhmmssFormatTZ = new SimpleDateFormat("HHmmss", Locale.US);
                hhmmssFormatTZ.setTimeZone(timezone);

                // Get license number without dashes
                String licenseNumber = activeDriver.getLicenseNumber();
                // Only hyphens are removed, so "AB-12-345" becomes "AB12345" before cleanString
                // runs on it. A null license number throws here and the method returns the empty
                // string.
                licenseNumber = licenseNumber.replace("-", "");

                // Driver last and first name, user name and license data
                String driverInformation = Utils.cleanString(activeDriver.getLastName()) + "," +
                        Utils.cleanString(activeDriver.getFirstName()) + "," +
                        Utils.cleanString(activeDriver.getHosUserName()) + "," +
                        Utils.cleanString(activeDriver.getLicenseState()) + "," + // Add driver's license state
                        Utils.cleanString(licenseNumber) + ",";

                // Calculate line-check digit for requested driver information
                driverInformation = Utils.CalculateLineCheckValue(driverInformation);

                // The fields are, in order: carrier id, carrier name, the
                // EventManagerUtil.getDaysCycle value for the rule set, the cycle start time of
                // day, and the whole-hour offset, each followed by a comma. The stored timestamp
                // is in seconds, so it is multiplied by 1000L. With no accumulation, epoch zero in
                // a UTC−5 zone formats as 190000. The offset is truncated by integer division
                // before Math.abs: −18000000 ms gives 5, −12600000 ms gives 3, and UTC+5 also
                // gives 5. getRawOffset ignores daylight saving, but the time format does not.
                String companyInformation =
                        Utils.cleanString(hosApp.getCarrierId()) + "," +
                                Utils.cleanString(hosApp.getCarrierName()) + "," +
                                EventManagerUtil.getDaysCycle(activeDriver.getRuleSet()) + "," +
                                hhmmssFormatTZ.format(new Date((driverAcum != null ? driverAcum.getCycleStartTimestamp() * 1000L : 0L))) + "," +
                                Math.abs(timezone.getRawOffset() / (60 * 60 * 1000)) + ",";
                // The checked line replaces the raw one, as with the driver line, so only the
                // checked forms reach the final call.
                companyInformation = Utils.CalculateLineCheckValue(companyInformation);
                // The raw user name is passed here, while the driver line carries the cleanString
                // form of the same name.
                value = Utils.GetELDAuthenticationValue(activeDriver.getHosUserName(), driverInformation, companyInformation);
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("EldDataManager.getAuthenticationValueCanada: ", ex.getMessage());
        }

        return value;
    }
}
