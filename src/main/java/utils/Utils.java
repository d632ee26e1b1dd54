package utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.StatFs;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import apollo.hos.R;

import ecm.connection.BluetoothConnectionManager;

import services.GPSService;
import modelClasses.Driver;
import modelClasses.GPSLocation;
import modelClasses.HosClient;

/**
 * Static helpers of the app.
 */
public class Utils extends AbstractUtils {

    private static final String PREFERENCES = "apollo.hos";

    /** The flavor of this build. */
    private static final String FLAVOR = "apollo";

    /** This build's ELD is certified for Canada. */
    private static final boolean CANADA_CERTIFIED = true;

    private static final double MILES_PER_KM = 0.621371192;

    public static void SendErrorToFirebaseCrashlytics(String method, String message) {
        FirebaseCrashlytics.getInstance().log(method + message);
    }

    /** The stored value of the key, "" when none is stored. */
    public static String GetValue(String key) {
        return MyApplication.GetAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void SaveKey(String key, String value) {
        MyApplication.GetAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void RemoveValue(String key) {
        MyApplication.GetAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static boolean IsOnline() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.GetAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** The app's version name, "" when unknown. */
    public static String GetVersionCode() {
        try {
            Context context = MyApplication.GetAppContext();
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    /** TLS for the FMCSA's submission service, trusting the system's certificate authorities. */
    public static SSLContext getATSSLContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, null, null);
        return context;
    }

    public static GPSLocation GetGPSLocation() {
        return GPSService.getGpsLocation();
    }

    /** Where the GPS has the vehicle, as text; "" without a fix. */
    public static String getGeoLocation() {
        GPSLocation location = GetGPSLocation();
        return location == null ? "" : String.format(Locale.US, "%.4f, %.4f", location.getLatitude(), location.getLongitude());
    }

    /** The folder of the app's HOS pictures, such as signatures. */
    public static File getAlbumStorageDirHOS() throws IOException {
        File folder = new File(MyApplication.GetAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "HOS");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        return folder;
    }

    public static byte[] GeByteFromBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(format, quality, bytes);
        return bytes.toByteArray();
    }

    /** A file's content in Base64, null when there is no such file. */
    public static String GetBase64FromFile(String path) {
        try {
            return path != null ? Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP) : null;
        } catch (IOException ex) {
            SendErrorToFirebaseCrashlytics("Utils.GetBase64FromFile: ", ex.getMessage());
            return null;
        }
    }

    //region Flavors: this build is the apollo flavor

    private static boolean isFlavor(String flavor) {
        return FLAVOR.equals(flavor);
    }

    public static boolean isApolloAllConfig() {
        return isFlavor("apollo");
    }

    public static boolean isRandEldConfig() {
        return isFlavor("rd");
    }

    public static boolean isCloudHawkConfig() {
        return isFlavor("ch");
    }

    public static boolean isFleetillaConfig() {
        return isFlavor("fl");
    }

    public static boolean isTopTrackingConfig() {
        return isFlavor("tt");
    }

    public static boolean isTranksmartConfig() {
        return isFlavor("tranksmart");
    }

    public static boolean is2BroConfig() {
        return isFlavor("2bro");
    }

    public static boolean is305EldConfig() {
        return isFlavor("305eld");
    }

    public static boolean isDVIRConfig() {
        return isFlavor("dvir");
    }

    /** The flavors served by the second production environment. */
    public static boolean isFlavorInEnvironment2() {
        return isFlavor("env2");
    }

    public static boolean CanadaCertification() {
        return CANADA_CERTIFIED;
    }

    //endregion

    public static String getAppIdentifierPath() {
        return FLAVOR;
    }

    public static double ConvertKmToMiles(double km) {
        return km * MILES_PER_KM;
    }

    public static double ConvertKmhToMPH(double kmh) {
        return kmh * MILES_PER_KM;
    }

    public static double ConvertMilesToKm(double miles) {
        return miles / MILES_PER_KM;
    }

    public static boolean IsGPSProviderEnabled() {
        LocationManager manager = (LocationManager) MyApplication.GetAppContext().getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** The battery charge in percent. */
    public static int BatteryLevel() {
        BatteryManager manager = (BatteryManager) MyApplication.GetAppContext().getSystemService(Context.BATTERY_SERVICE);
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /** The storage left for the app, in MB. */
    public static long StorageAvailable() {
        return new StatFs(MyApplication.GetAppContext().getFilesDir().getPath()).getAvailableBytes() / (1024 * 1024);
    }

    /** Whether the engine data comes from an ELD device over Bluetooth: all but the DVIR-only build. */
    public static boolean isBluetoothConfig() {
        return !isDVIRConfig();
    }

    /**
     * A VIN passes when it has 17 characters, without I, O and Q, and its 9th character is the
     * check digit of the others (ISO 3779): letters by their transliteration, weighted, modulo 11.
     */
    public static boolean validateVin(String vin) {
        if (vin == null || !vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
            return false;
        }
        String values = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ";
        int[] weights = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = vin.charAt(i);
            int value = Character.isDigit(c) ? c - '0' : values.indexOf(c) % 10;
            sum += value * weights[i];
        }
        int check = sum % 11;
        return vin.charAt(8) == (check == 10 ? 'X' : (char) ('0' + check));
    }

    /** The picture of a device family. */
    public static int getDeviceImageFromDevice(Core.BTDeviceType deviceType) {
        switch (deviceType) {
            case ATBS: return R.drawable.device_atbs;
            case AX: return R.drawable.device_ax;
            case AX11: return R.drawable.device_ax11;
            case AK: return R.drawable.device_ak;
            case BLUE_LINK: return R.drawable.device_blue_link;
            case ELD4U: return R.drawable.device_eld4u;
            case GEOMETRIS: return R.drawable.device_geometris;
            case GNX: return R.drawable.device_gnx;
            case GX6: return R.drawable.device_gx6;
            case HARPBT_XIRGO_6300: return R.drawable.device_harpbt_xirgo_6300;
            case IOSIX: return R.drawable.device_iosix;
            case KT: return R.drawable.device_kt;
            case LAIRD: return R.drawable.device_laird;
            case LMU: return R.drawable.device_lmu;
            case LMU3640: return R.drawable.device_lmu3640;
            case LMU3640M: return R.drawable.device_lmu3640m;
            case PT: return R.drawable.device_pt;
            case PT40: return R.drawable.device_pt40;
            case RAVEN: return R.drawable.device_raven;
            case STARTLINK: return R.drawable.device_startlink;
            case SYRUS: return R.drawable.device_syrus;
            case TELTONIKA: return R.drawable.device_teltonika;
            case VNA: return R.drawable.device_vna;
            case XIRGO_2500: return R.drawable.device_xirgo_2500;
            default: return R.drawable.device_unknown;
        }
    }

    /** Appends a line to the app's log file. */
    public static void CreateLogFile(String message) {
        appendLine("log.txt", message);
    }

    /** Appends a line to the log of the engine values read. */
    public static void CreateECMLogFile(String message) {
        appendLine("ecm_log.txt", message);
    }

    private static void appendLine(String fileName, String message) {
        File file = new File(MyApplication.GetAppContext().getFilesDir(), fileName);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n");
        } catch (IOException ex) {
            SendErrorToFirebaseCrashlytics("Utils.appendLine: ", ex.getMessage());
        }
    }

    //region J1939 trouble codes: 4 bytes in hex, SPN low byte first, then the 3 high SPN bits with the FMI, then the occurrence count

    private static byte[] hexDTC(String dtc) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) Integer.parseInt(dtc.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The SPN in decimal, "" when the code is not 4 hex bytes. */
    public static String getSPNFromHexDTC(String dtc) {
        try {
            byte[] b = hexDTC(dtc);
            return String.valueOf((b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xE0) << 11);
        } catch (RuntimeException ex) {
            return "";
        }
    }

    public static int getFMIFromHexDTC(String dtc) {
        try {
            return hexDTC(dtc)[2] & 0x1F;
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    public static int getCountFromHexDTC(String dtc) {
        try {
            return hexDTC(dtc)[3] & 0x7F;
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    //endregion

    /** The family of the saved ELD device. */
    public static Core.BTDeviceType GetTypeDeviceConnected() {
        return BluetoothConnectionManager.getDeviceType(MySingleton.getInstance().getEld().getDeviceName());
    }

    /** A field for an ELD output line: trimmed, without the commas and line breaks that separate fields and lines. */
    public static String cleanString(String value) {
        return value == null ? "" : value.replaceAll("[,\\r\\n]", "").trim();
    }

    /**
     * The line with its line data check value appended (ELD rule, 4.4.5.1.1): the 8-bit sum of its
     * characters' values (digits and letters from '0', others 0), rotated left 3 bits, XOR 0x96,
     * in two hex digits.
     */
    public static String CalculateLineCheckValue(String line) {
        int sum = 0;
        for (char c : line.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128) {
                sum += c - '0';
            }
        }
        sum &= 0xFF;
        int check = ((sum << 3) | (sum >> 5)) & 0xFF;
        return line + String.format("%02X", check ^ 0x96);
    }

    /** The ELD authentication value of an output file: a digest of the user and its checked lines. */
    public static String GetELDAuthenticationValue(String userName, String driverLine, String companyLine) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((userName + driverLine + companyLine).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                value.append(String.format("%02X", digest[i]));
            }
            return value.toString();
        } catch (Exception ex) {
            SendErrorToFirebaseCrashlytics("Utils.GetELDAuthenticationValue: ", ex.getMessage());
            return "";
        }
    }

    //region Rule set regions, by the rule-set ids of RuleSetBL

    public static boolean isCanada(int ruleSet) {
        return ruleSet == 5 || ruleSet == 6 || ruleSet == 19 || ruleSet == 20 || isOntarioCanada(ruleSet);
    }

    public static boolean isOntarioCanada(int ruleSet) {
        return ruleSet == 29 || ruleSet == 30;
    }

    public static boolean isMexico(int ruleSet) {
        return ruleSet == 8;
    }

    public static boolean isAlaska(int ruleSet) {
        return ruleSet == 17 || ruleSet == 18 || ruleSet == 26;
    }

    public static boolean isCalifornia(int ruleSet) {
        return ruleSet == 2 || ruleSet == 15;
    }

    public static boolean isFlorida(int ruleSet) {
        return ruleSet == 11 || ruleSet == 12;
    }

    public static boolean isMichigan(int ruleSet) {
        return ruleSet == 31 || ruleSet == 32;
    }

    public static boolean isTexas(int ruleSet) {
        return ruleSet == 7 || ruleSet == 16;
    }

    public static boolean isOilfield(int ruleSet) {
        return ruleSet == 3 || ruleSet == 4 || ruleSet == 16 || ruleSet == 26;
    }

    public static boolean isPassenger(int ruleSet) {
        return ruleSet == 9 || ruleSet == 10;
    }

    public static boolean isOversized(int ruleSet) {
        return ruleSet == 21 || ruleSet == 22;
    }

    /** No rule set of RuleSetBL is an asphalt one. */
    public static boolean isAsphalt(int ruleSet) {
        return false;
    }

    public static boolean isOilfieldCanada(int ruleSet) {
        return ruleSet == 19;
    }

    public static boolean isAlberta(int ruleSet) {
        return ruleSet == 20;
    }

    public static boolean isUSA(int ruleSet) {
        return ruleSet >= 0 && ruleSet <= 32 && !isCanada(ruleSet) && !isMexico(ruleSet) && !isAlaska(ruleSet);
    }

    //endregion

    /** Whether the active driver drives under a Canadian rule set. */
    public static boolean isRuleSetCanada() {
        Driver driver = MySingleton.getInstance().getActiveDriver();
        return driver != null && isCanada(driver.getRuleSet());
    }

    /** The families whose ELD is certified for Canada (EldDataManager's Canadian identifiers). */
    public static boolean isDeviceAllowToUseCanada(Core.BTDeviceType deviceType) {
        return deviceType == Core.BTDeviceType.GEOMETRIS || deviceType == Core.BTDeviceType.AX
                || deviceType == Core.BTDeviceType.AX11;
    }

    /** Whether the carrier lets its drivers use the Canadian rule sets. */
    public static boolean isAllowToUseCanada() {
        HosClient hosClient = MySingleton.getInstance().getHosAppClient();
        return hosClient != null && hosClient.getCanadaEnabled() != null && hosClient.getCanadaEnabled() == 1;
    }
}
