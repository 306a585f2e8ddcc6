/*
 * Reports the device's position to the server while started. startLocationService subscribes this
 * listener to one provider on the main looper: network when it is enabled, else GPS. Each fix goes
 * to a pool thread that calls the connector's setLocation, and stopLocationService unsubscribes.
 * Both calls use the LocationManager that the constructor fetches, so the constructor must succeed
 * first.
 */
package smile.android.api.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ClientConnector;

/**
 * Follows the device's location (network, else GPS) while started and tells the server each
 * new fix.
 */
public class ContactLocation implements LocationListener {

    /**
     * The least time (one minute) and distance (50 m) between updates, passed to
     * requestLocationUpdates.
     */
    private static final long MIN_TIME_MS = 60_000;
    private static final float MIN_DISTANCE_M = 50;

    private final LocationManager locationManager;

    public ContactLocation(Activity activity) throws Exception {
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            throw new Exception("no location service");
    }

    public void startLocationService() {
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        // Returns quietly unless fine or coarse location is granted; either one is enough.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // A provider that is gone or a permission taken back is logged, not thrown to the
            // caller.
            ClientSingleton.toLog("ContactLocation", "start : " + e);
        }
    }

    public void stopLocationService() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        // Without a connector the fix is dropped, not kept for later.
        if (connector == null)
            return;
        // the updates come on the main thread, which must not wait for the server
        EventThreadPoolManager.getInstance().execute(() -> {
            try {
                connector.setLocation(location.getLatitude(), location.getLongitude());
            } catch (Exception e) {
                ClientSingleton.toLog("ContactLocation", "setLocation : " + e);
            }
        });
    }
}
