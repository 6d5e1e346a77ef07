/*
 * Checks, under Robolectric, that the home screen shows the city and weather of the device's
 * location fix, and what it does when location permission is missing. The CityGeocoder shadow
 * answers every reverse lookup with the city held in its static field, so each step sets that
 * field before it feeds a network fix through the shadowed LocationManager. locationManager leaves
 * only the network provider on, fix builds the fixes, and text reads a TextView of the opened
 * home. The first test walks through three fixes in turn: a known city, a move to a second city,
 * and a city the weather service does not know. The second denies and then grants the permission,
 * with no fix at all.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.velnotix.systems.main.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The weather of the device's city on the home screen. */
@Config(shadows = WeatherTest.CityGeocoder.class)
public class WeatherTest extends AppTestBase {

    /**
     * The device's geocoder: the city of the current fix. (Robolectric's own shadow keeps its
     * answer per Geocoder, and the home makes a new one for each fix.)
     */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static, so one value serves every Geocoder the home creates and outlives a single test;
         * each step must set it before the fix whose lookup should return it.
         */
        static String city;

        /**
         * Ignores the coordinates and maxResults and always returns exactly one Address, whose
         * only field set is the locality.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLocality(city);
            return Collections.singletonList(address);
        }
    }

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Turns on the network provider and turns off every other provider the shadow lists, so fixes
     * can only come from the provider that fix() stamps.
     */
    private static LocationManager locationManager() {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders())
            shadowOf(manager).setProviderEnabled(provider, provider.equals(LocationManager.NETWORK_PROVIDER));
        return manager;
    }

    /** A network fix taken at the given second of the device's uptime. */
    private static Location fix(double latitude, double longitude, long second) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Seconds become nanoseconds, so 600 gives 600,000,000,000; the fixes used at 1, 600 and
        // 1200 carry rising uptime stamps, and the last two are ten minutes apart.
        location.setElapsedRealtimeNanos(second * 1000000000L);
        return location;
    }

    /**
     * A missing id or a view that is not a TextView fails with an exception rather than an
     * assertion message.
     */
    private static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheWeatherOfTheDeviceCity() throws Exception {
        // Granted before openHome, unlike the second test, which opens the home without the
        // permissions.
        shadowOf((Application) app()).grantPermissions(LOCATION);
        LocationManager manager = locationManager();
        // The first fix is given as the last known network location, not as an update; the later
        // moves use simulateLocation.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(51.5, -0.12, 1));
        CityGeocoder.city = "London";
        MainActivity home = openHome("5");
        // The wait is on the temperature, which is filled only once the weather answer arrives;
        // the city and description are then checked against that same answer.
        waitUntil(() -> !text(home, R.id.ID_TEXT_TEMPERATURE).isEmpty());
        assertEquals("London", text(home, R.id.ID_TEXT_CITY));
        assertEquals("53.6\u00B0F", text(home, R.id.ID_TEXT_TEMPERATURE));
        assertEquals("broken clouds", text(home, R.id.ID_TEXT_WEATHER));

        // the device moves: the city's name is looked up without its underscores
        CityGeocoder.city = "Mountain_View";
        shadowOf(manager).simulateLocation(fix(37.39, -122.08, 600));
        // The temperature is already non-empty from London, so the wait is on the description
        // changing instead.
        waitUntil(() -> text(home, R.id.ID_TEXT_WEATHER).equals("light rain"));
        assertEquals("Mountain_View", text(home, R.id.ID_TEXT_CITY));
        assertEquals("61.97\u00B0F", text(home, R.id.ID_TEXT_TEMPERATURE));

        // a city the weather service does not know: its name, no weather
        CityGeocoder.city = "Atlantis";
        shadowOf(manager).simulateLocation(fix(10.0, 10.0, 1200));
        waitUntil(() -> text(home, R.id.ID_TEXT_CITY).equals("Atlantis"));
        // After the city shows, the sleep and the always-true wait give the failing weather lookup
        // time to finish; the empty fields prove that the previous city's weather was cleared
        // rather than kept.
        Thread.sleep(500);
        waitUntil(() -> true);
        assertEquals("", text(home, R.id.ID_TEXT_TEMPERATURE));
        assertEquals("", text(home, R.id.ID_TEXT_WEATHER));
    }

    @Test
    public void homeAsksForLocationAndHidesWeatherWithoutAFix() throws Exception {
        // Called only for its provider setup; no permission is granted and no location is set.
        locationManager();
        MainActivity home = openHome("2");
        // List equality depends on order, so the home must ask for fine location first and coarse
        // second.
        assertEquals(List.of(LOCATION), List.of(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        home.onRequestPermissionsResult(MainActivity.NETWORK_PERMISSION, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Location permission is a must", ShadowToast.getTextOfLatestToast());

        // Granted in the shadow before the granted result is reported, so any permission check the
        // home makes after the callback agrees with it.
        shadowOf((Application) app()).grantPermissions(LOCATION);
        home.onRequestPermissionsResult(MainActivity.NETWORK_PERMISSION, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // No fix was ever given, so the weather layout stays invisible and no city is shown.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.ID_LL_WEATHER).getVisibility());
        assertEquals("", text(home, R.id.ID_TEXT_CITY));
    }
}
