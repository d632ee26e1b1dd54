package utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's apollo.hos screens: an AppCompatActivity in the app's language.
 */
public class MyActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }
}
