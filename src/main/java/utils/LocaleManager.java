package utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The language the app speaks to the driver and the server.
 */
public class LocaleManager {

    /** The device's language code, such as "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The context in the app's language. */
    public static Context setLocale(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(getLanguage()));
        return context.createConfigurationContext(configuration);
    }
}
