package utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import services.BluetoothService;
import services.GPSService;
import services.TransferService;

/**
 * The app's Application: gives the classes without a context of their own the app's context and
 * starts the app's services.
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
        startService(new Intent(this, BluetoothService.class));
        startService(new Intent(this, GPSService.class));
        startService(new Intent(this, TransferService.class));
    }
}
