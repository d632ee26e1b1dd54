/*
 * Asks the platform's GPS provider for updates with a 10-second minimum interval and no minimum
 * distance. Each fix's latitude and longitude are copied into a static GPSLocation that
 * getGpsLocation returns to any thread. Updates stop when the service is destroyed.
 */
package services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import modelClasses.GPSLocation;

import utils.Utils;

/**
 * Keeps the last location the GPS gave.
 */
public class GPSService extends Service implements LocationListener {

    private static final long INTERVAL_MS = 10000;

    /**
     * Volatile, so a fix written on the listener's thread is seen by readers on other threads.
     * Each fix replaces the object rather than changing it.
     */
    private static volatile GPSLocation lastLocation;

    /** The last location, or null before the first fix. */
    public static GPSLocation getGpsLocation() {
        return lastLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0, this);
        } catch (SecurityException | IllegalArgumentException ex) {
            Utils.SendErrorToFirebaseCrashlytics("GPSService.onCreate: ", ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        GPSLocation gpsLocation = new GPSLocation();
        gpsLocation.setLatitude(location.getLatitude());
        gpsLocation.setLongitude(location.getLongitude());
        lastLocation = gpsLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
