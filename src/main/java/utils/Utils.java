package utils;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import modelClasses.HosClient;

/**
 * Static helpers of the app.
 */
public class Utils extends AbstractUtils {

    private static final String PREFERENCES = "apollo.hos";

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

    public static boolean isUSA(int ruleSet) {
        return ruleSet >= 0 && ruleSet <= 32 && !isCanada(ruleSet) && !isMexico(ruleSet) && !isAlaska(ruleSet);
    }

    //endregion

    /** Whether the carrier lets its drivers use the Canadian rule sets. */
    public static boolean isAllowToUseCanada() {
        HosClient hosClient = MySingleton.getInstance().getHosAppClient();
        return hosClient != null && hosClient.getCanadaEnabled() != null && hosClient.getCanadaEnabled() == 1;
    }
}
