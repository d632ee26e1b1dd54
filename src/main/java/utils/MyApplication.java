package utils;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: gives the classes without a context of their own the app's context.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static Context GetAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
