/*
 * Drives the map screen end to end against the in-process server. boot signs a user in and starts
 * the location service. raise and setIncident change incidents through the app's own API client,
 * then poll the server's private maps by reflection until the change lands. The tests move the
 * device into a zone, wait for ActivityMain to come forward with its map, and count the polygons
 * and markers drawn. Taps go straight to the map's marker listener, with markers found by exact
 * position through markerAt, and each drawer's views are read once the tap's work has had a turn.
 */
package com.tallabex.arcangel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.tallabex.arcangel.arcangelapi.Model;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    static final String MARIA = "maria.alvarez@example.invalid";
    static final String GARY = "gary.chen@example.invalid";

    @Rule
    public TestHost host = new TestHost();

    /** Signs in and starts the location service as the device's boot does. */
    static void boot(TestHost host, String email, String token) {
        host.signIn(email, token);
        new ReceiverBoot().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver starts the service asynchronously, so the host is polled until the service
        // field is set; a false result means it never started.
        assertTrue(host.run(() -> host.service != null));
    }

    /** Raises an incident over the perimeter through the app's own call, and waits for the server to hold it. */
    static String raise(TestHost host, String perimeterId) {
        // The server's live map is read, so the size check below sees incidents added after this
        // line.
        Map<String, ?> incidents = ReflectionHelpers.getField(host.server, "incidents");
        int before = incidents.size();
        Model.PerimeterActiviation details = new Model.PerimeterActiviation();
        details.label = "Fire in " + perimeterId;
        host.app.mApiClient.triggerIncidentFromPerimeter("org-frmc", perimeterId, details);
        // Example: with two incidents held, this waits for a third and returns the key at position
        // 2, which presumes the map iterates in insertion order so that the new incident comes
        // last.
        assertTrue(host.run(() -> incidents.size() > before));
        return new ArrayList<>(incidents.keySet()).get(before);
    }

    /** Changes an incident's status or label through the app's own call, and waits for the server to hold it. */
    static void setIncident(TestHost host, String id, String field, String value) {
        Model.PartialIncident change = new Model.PartialIncident();
        // The same name serves both the write here and the check below, so it must match both a
        // String field of PartialIncident and the JSON property the server stores.
        ReflectionHelpers.setField(change, field, value);
        host.app.mApiClient.updateIncident(id, change);
        Map<String, JsonObject> incidents = ReflectionHelpers.getField(host.server, "incidents");
        // An unknown id makes incidents.get return null, so the check throws rather than returning
        // false.
        assertTrue(host.run(() -> value.equals(incidents.get(id).get(field).getAsString())));
    }

    /** The server's record of a user (stubserver.ApiServer.User). */
    static Object serverUser(TestHost host, String id) {
        Map<String, ?> users = ReflectionHelpers.getField(host.server, "users");
        return users.get(id);
    }

    static GoogleMap map(Object main) {
        // Null until the activity's map has loaded, which is why callers test it inside host.run.
        return ReflectionHelpers.getField(main, "mMap");
    }

    private static Marker markerAt(GoogleMap map, double lat, double lng) {
        // Positions must match exactly as doubles; the first marker found wins, and null means
        // none is there.
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().equals(new LatLng(lat, lng))) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void incidentSafezonePerimetersAndUsersAreDrawnAndTapsOpenTheirDrawers() {
        boot(host, MARIA, "google-token-maria");
        String id = raise(host, "per-main");
        Model.Parts.EventUpdate report = new Model.Parts.EventUpdate();
        report.description = "Smoke on the second floor";
        report.geometry.type = "Point";
        // Coordinates are in GeoJSON order, longitude first, so the report's marker is later found
        // at latitude 39.7395, longitude -104.9905.
        report.geometry.setCoordinatesAsPoint(new ArrayList<>(Arrays.asList(-104.9905, 39.7395)));
        host.app.mApiClient.uploadCompletedIncidentReport(id, report);
        Map<String, JsonObject> incidents = ReflectionHelpers.getField(host.server, "incidents");
        // Waits until the server holds exactly one update, so the report exists before the map is
        // drawn.
        assertTrue(host.run(() -> incidents.get(id).getAsJsonArray("updates").size() == 1));
        host.fix(39.7392, -104.9903); // inside the Main Building: the incident's high zone
        // the incident brings the app to the front on the map
        assertTrue(host.run(() -> host.current() instanceof ActivityMain && map(host.current()) != null));
        ActivityMain main = (ActivityMain) host.current();
        GoogleMap map = map(main);
        // polygons: the incident's high/medium/low, the two other perimeters (per-main is drawn as the incident) and
        // the assembly point; markers: a handle on each of these four, the report, and maria, gary and priya
        assertTrue(host.run(() -> map.getPolygons().size() == 6 && map.getMarkers().size() == 8));

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar_actionbar);
        // The title is the label raise gave the incident.
        assertEquals("Fire in per-main", toolbar.getTitle().toString());
        assertEquals(main.getResources().getColor(R.color.arcangel_warning_red),
                ((ColorDrawable) toolbar.getBackground()).getColor());

        GoogleMap.OnMarkerClickListener tap = map.getOnMarkerClickListener();
        // Each tap is followed by host.run with a condition that is already true, which gives the
        // tap's queued work a turn before the views are read.
        tap.onMarkerClick(markerAt(map, 39.7373, -104.9888)); // the safezone's handle
        host.run(() -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.safezone_drawer_container).getVisibility());
        assertEquals("Assembly Point", ((TextView) main.findViewById(R.id.safezone_drawer_label)).getText().toString());

        tap.onMarkerClick(markerAt(map, 39.7386, -104.9913)); // the Parking Garage's handle
        host.run(() -> true);
        // The safezone drawer closes when the perimeter drawer opens.
        assertEquals(View.GONE, main.findViewById(R.id.safezone_drawer_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.perimeter_drawer_container).getVisibility());
        assertEquals("Parking Garage", ((TextView) main.findViewById(R.id.perimeter_drawer_label)).getText().toString());

        tap.onMarkerClick(markerAt(map, 39.7395, -104.9905)); // the report
        host.run(() -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.update_drawer_container).getVisibility());
        assertEquals("Smoke on the second floor",
                ((TextView) main.findViewById(R.id.udpate_drawer_description)).getText().toString());

        Marker gary = markerAt(map, 39.7390, -104.9918);
        assertNotNull(gary);
        // once the profiles of the users in the incident have come
        assertTrue(host.run(() -> host.app.mIncidentManager.mMapContents.getUserInformationCachEntry("u-gary").mProfile != null));
        tap.onMarkerClick(gary);
        host.run(() -> true);
        assertEquals("Gary Chen", ((TextView) main.findViewById(R.id.user_drawer_name)).getText().toString());
        assertEquals("UNKNOWN", ((TextView) main.findViewById(R.id.user_drawer_status)).getText().toString());
        assertEquals("3035550161", ((TextView) main.findViewById(R.id.user_drawer_ec1_phone)).getText().toString());
        assertEquals("2079460123", ((TextView) main.findViewById(R.id.user_drawer_ec2_phone)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_drawer_container).getVisibility());
        // Opening the user drawer hides the update drawer left open by the earlier tap.
        assertEquals(View.GONE, main.findViewById(R.id.update_drawer_container).getVisibility());
    }

    @Test
    public void aUserTappedBeforeHisProfileCameIsShownWhenItComes() {
        boot(host, MARIA, "google-token-maria");
        ActivityMain main;
        // The raise, the move and the tap all happen while this thread holds the server's
        // eventUsers monitor.
        synchronized (host.server.eventUsers) { // the profiles come late
            raise(host, "per-main");
            host.fix(39.7392, -104.9903);
            assertTrue(host.run(() -> host.current() instanceof ActivityMain && map(host.current()) != null
                    && markerAt(map(host.current()), 39.7390, -104.9918) != null));
            main = (ActivityMain) host.current();
            map(main).getOnMarkerClickListener().onMarkerClick(markerAt(map(main), 39.7390, -104.9918));
            host.run(() -> true);
        }
        TextView name = (TextView) main.findViewById(R.id.user_drawer_name);
        assertEquals(View.INVISIBLE, name.getVisibility()); // the drawer waits for his profile
        // No second tap is made: the drawer that is already open fills in and becomes visible by
        // itself once the profile arrives after the block.
        assertTrue(host.run(() -> "Gary Chen".equals(name.getText().toString()) && name.getVisibility() == View.VISIBLE));
    }
}
