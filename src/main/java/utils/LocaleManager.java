package utils;

import java.util.Locale;

/**
 * The language the app speaks to the driver and the server.
 */
public class LocaleManager {

    /** The device's language code, such as "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
