package com.tallabex.arcangel;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.tallabex.arcangel.arcangelapi.Model;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    static final String MARIA = "maria.alvarez@example.invalid";
    static final String GARY = "gary.chen@example.invalid";
    private static long sFixTime;

    @Rule
    public TestHost host = new TestHost();

    /** A GPS fix on the device, as the radio hands it to LocationManager. */
    static void fix(TestHost host, double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        sFixTime = Math.max(sFixTime + 600_000_000_000L, SystemClock.elapsedRealtimeNanos());
        l.setElapsedRealtimeNanos(sFixTime);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        host.run(() -> true);
    }

    /** Raises an incident over the perimeter through the app's own call, and waits for the server to hold it. */
    static void raise(TestHost host, String perimeterId) {
        Model.PerimeterActiviation details = new Model.PerimeterActiviation();
        details.label = "Fire in " + perimeterId;
        host.app.mApiClient.triggerIncidentFromPerimeter("org-frmc", perimeterId, details);
        Map<String, ?> incidents = ReflectionHelpers.getField(host.server, "incidents");
        assertTrue(host.run(() -> !incidents.isEmpty()));
    }

    /** The server's record of a user (stubserver.ApiServer.User). */
    static Object serverUser(TestHost host, String id) {
        Map<String, ?> users = ReflectionHelpers.getField(host.server, "users");
        return users.get(id);
    }

    private static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().equals(new LatLng(lat, lng))) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void incidentSafezonePerimetersAndUsersAreDrawnAndTapsOpenTheirDrawers() {
        host.signIn(MARIA, "google-token-maria");
        raise(host, "per-main");
        ActivityMain main = host.start(ActivityMain.class);
        fix(host, 39.7392, -104.9903); // inside the Main Building: the incident's high zone
        GoogleMap map = ReflectionHelpers.getField(main, "mMap");
        // incident high/medium/low + the two other perimeters + the assembly point; per-main is drawn as the incident
        assertTrue(host.run(() -> map.getPolygons().size() == 6 && map.getMarkers().size() == 7));

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar_actionbar);
        assertEquals("Fire in per-main", toolbar.getTitle().toString());
        assertEquals(main.getResources().getColor(R.color.arcangel_warning_red),
                ((ColorDrawable) toolbar.getBackground()).getColor());

        GoogleMap.OnMarkerClickListener tap = map.getOnMarkerClickListener();
        tap.onMarkerClick(markerAt(map, 39.7373, -104.9888)); // the safezone's handle
        host.run(() -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.safezone_drawer_container).getVisibility());
        assertEquals("Assembly Point", ((TextView) main.findViewById(R.id.safezone_drawer_label)).getText().toString());

        tap.onMarkerClick(markerAt(map, 39.7386, -104.9913)); // the Parking Garage's handle
        host.run(() -> true);
        assertEquals(View.GONE, main.findViewById(R.id.safezone_drawer_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.perimeter_drawer_container).getVisibility());
        assertEquals("Parking Garage", ((TextView) main.findViewById(R.id.perimeter_drawer_label)).getText().toString());

        Marker gary = markerAt(map, 39.7390, -104.9918);
        assertNotNull(gary);
        TextView name = (TextView) main.findViewById(R.id.user_drawer_name);
        assertTrue(host.run(() -> {
            tap.onMarkerClick(gary);
            return "Gary Chen".contentEquals(name.getText());
        }));
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_drawer_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.perimeter_drawer_container).getVisibility());
    }
}
