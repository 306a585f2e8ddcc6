/*
 * Lets the user take the device's current position and send it into a chat session. onCreate finds
 * the session from the "sessionId" extra and finishes at once when there is none; it then lays out
 * the screen and asks for the map asynchronously. onResume seeds the position from the newest
 * last-known fix and subscribes to GPS and network, and onPause unsubscribes. New fixes and the
 * map's arrival both lead to showOnMap, which draws only when both are present, so either may come
 * first.
 */
package smile.android.api.location.googlemap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;

/**
 * The map on which the user sees the device's current place and sends it into the session named
 * by the "sessionId" extra, as a message "geo:latitude,longitude" that the chat shows as a
 * location row.
 */
public class GoogleMapActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    /**
     * Both providers are tried in onResume, and the newer cached fix of the two is kept.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private SessionInfo sessionInfo;
    private LocationManager locationManager;
    private Location location;
    private GoogleMap map;
    private TextView tvLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when there is no connector or it knows no such session; either way the screen
        // closes before any view is set.
        sessionInfo = ClientSingleton.getClassSingleton().getClientConnector() == null ? null
                : ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(getIntent().getStringExtra("sessionId"));
        if (sessionInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_google_map);
        tvLocation = findViewById(R.id.tvMapLocation);
        findViewById(R.id.btnSendLocation).setOnClickListener(v -> send());
        try {
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            // commitNow attaches the fragment at once, so getMapAsync below runs on a fragment
            // already in place.
            getSupportFragmentManager().beginTransaction().replace(R.id.flMap, mapFragment).commitNow();
            mapFragment.getMapAsync(this);
        } catch (RuntimeException e) {
            // no maps on this device: the place is still shown as text and can be sent
            ClientSingleton.toLog("GoogleMapActivity", "no map : " + e);
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only fine location is checked; without it no place is shown, and send shows the
        // no-location toast.
        if (locationManager == null || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        for (String provider : PROVIDERS) {
            if (!locationManager.isProviderEnabled(provider))
                continue;
            Location last = locationManager.getLastKnownLocation(provider);
            // A cached fix is used only when it is newer than the one held: a fix timed 1000 ms
            // does not replace one timed 5000 ms.
            if (last != null && (location == null || last.getTime() > location.getTime()))
                onLocationChanged(last);
            // Zero time and zero distance ask for every fix the provider makes while the screen is
            // in front.
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        showOnMap();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // The text is set before showOnMap, so the coordinates still show when there is no map.
        tvLocation.setText(coordinates());
        showOnMap();
    }

    private void showOnMap() {
        if (map == null || location == null)
            return;
        LatLng place = new LatLng(location.getLatitude(), location.getLongitude());
        // Clearing first keeps a single marker on the map.
        map.clear();
        map.addMarker(new MarkerOptions().position(place));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
    }

    private String coordinates() {
        // Locale.US keeps the decimal separator a dot whatever the device language; six decimals
        // give text such as 52.520008,13.404954.
        return String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
    }

    /** Sends the current place; without one nothing is sent and the screen stays. */
    private void send() {
        if (location == null) {
            Toast.makeText(this, R.string.map_no_location, Toast.LENGTH_SHORT).show();
            return;
        }
        // The message text is "geo:" followed by the same coordinates shown on screen.
        SendRequest.sendMessage(this, ClientSingleton.LOCATION_PREFIX + coordinates(), sessionInfo);
        setResult(RESULT_OK);
        finish();
    }
}
