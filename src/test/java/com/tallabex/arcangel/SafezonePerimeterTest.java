/*
 * Drives the app's safezone and perimeter screens end to end under Robolectric, with a TestHost
 * rule standing in for the device and a stub API server. Each test acts through the real views or
 * the map's listeners. It then waits with host.run until the result shows up in one of two places:
 * the stub server's private safezone maps, which zones reads by reflection, or the app's
 * IncidentManager, which safezone searches by label. The steps must come in order: raise an
 * incident, open the map as a user, act, and call push(host) before expecting the app's own copy.
 * tapSafezone finds a zone's marker from the app's data, so the zone must already be downloaded.
 */
package com.tallabex.arcangel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.gson.JsonObject;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static com.tallabex.arcangel.MapTest.map;
import static com.tallabex.arcangel.IncidentsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Safezones made and switched by a manager, perimeters and the incidents raised from them. */
@RunWith(RobolectricTestRunner.class)
public class SafezonePerimeterTest {

    /**
     * The rule starts a fresh stub server before each test, points the app's server setting at it,
     * and afterwards ends every open activity and resets the default EventBus.
     */
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void longPressOnTheMapCreatesASafezoneForTheIncident() throws Exception {
        String id = raise(host);
        ActivityMain main = openMap(host, MARIA);
        // Waits until the app holds exactly the one raised incident, so that the new safezone can
        // be tied to it (checked below through eventId).
        assertTrue(host.run(() -> host.app.mIncidentManager.getIncidentCount() == 1));

        // Calls the map's long-click listener directly with the point, rather than simulating a
        // touch on the map view.
        map(main).getOnMapLongClickListener().onMapLongClick(new LatLng(39.7380, -104.9880));
        Activity dialog = open(host, DialogActivityNewSafezone.class);
        ((EditText) dialog.findViewById(R.id.new_safezone_dialog_title)).setText("Loading dock");
        ((EditText) dialog.findViewById(R.id.new_safezone_dialog_description)).setText("Meet by the east door");
        ((SeekBar) dialog.findViewById(R.id.new_safezone_dialog_seekbar)).setProgress(3); // 100 m
        // 100 m is about 328 ft, and the dialog shows it as 330 ft; only the later slider position
        // is submitted.
        assertEquals("330 ft", ((TextView) dialog.findViewById(R.id.new_safezone_dialog_imperial)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.new_safezone_dialog_seekbar)).setProgress(6); // 1 km
        select(host, dialog.findViewById(R.id.new_safezone_dialog_status_spinner), 0);
        dialog.findViewById(R.id.new_safezone_dialog_submit).performClick();

        // The submit has reached the server once its incidentSafezones map is no longer empty; the
        // app's copy only appears after push.
        assertTrue(host.run(() -> !zones(host, "incidentSafezones").isEmpty()));
        push(host);
        assertTrue(host.run(() -> safezone(host, "Loading dock") != null));
        Model.Entities_safezone zone = safezone(host, "Loading dock");
        assertEquals(id, zone.eventId);
        assertEquals("Meet by the east door", zone.description);
        // a circle of 500 m around the pressed point, its first corner due north
        LatLng north = zone.geometry.getCoordinatesAsNHPolygon().get(0);
        assertEquals(-104.9880, north.longitude, 1e-6);
        // One degree of latitude is taken as about 111,320 m, so a 500 m radius puts the corner
        // about 0.00449 degrees north; the tolerance is 1 m.
        assertEquals(500, (north.latitude - 39.7380) * 111_320.0, 1);
    }

    @Test
    public void managerSwitchesASafezoneOffAndOnAgainFromItsDrawer() throws Exception {
        ActivityMain main = openMap(host, MARIA);
        // two changes in a row, before the app's next download: both reach the server
        for (boolean active : new boolean[]{false, true}) {
            tapSafezone(host, main, "Assembly Point");
            assertTrue(texts(main.findViewById(R.id.safezone_drawer_container)).contains("Assembly Point|"));
            main.findViewById(R.id.safezone_drawer_edit).performClick();
            Activity dialog = open(host, DialogActivitySafezone.class);
            if (!active) {
                // rotate rebuilds the dialog from saved state and returns the new instance, so
                // later lookups must use it and not the old one.
                dialog = host.rotate(); // the device turns while the dialog is open
            }
            select(host, dialog.findViewById(R.id.safezone_dialog_status_spinner), active ? 0 : 1);
            dialog.findViewById(R.id.safezone_dialog_submit).performClick();

            // Reads the live isActive flag of the server's "sz-assembly" entry, which must follow
            // each pass's choice.
            assertTrue(host.run(() -> zones(host, "orgSafezones").get("sz-assembly").get("isActive").getAsBoolean() == active));
            // The dialog must close and leave the map on top before the next pass taps the marker
            // again.
            assertTrue(host.run(() -> host.current() instanceof ActivityMain));
        }
    }

    @Test
    public void perimeterListRaisesAnIncidentThatShowsOnTheMapAndInTheList() throws Exception {
        ActivityMain main = openMap(host, MARIA);
        nav(host, "Perimeters");
        ViewGroup list = fragment(main, "perimeters").getView().findViewById(R.id.perimeter_list);
        // Exactly three perimeters can be managed; two rows are only looked up by label, and Main
        // Building's alarm is the one pressed.
        assertEquals(3, list.getChildCount());
        row(list, "Parking Garage");
        row(list, "North Annex");
        row(list, "Main Building").findViewById(R.id.perimeter_row_alarm).performClick();
        open(host, DialogActivityPerimeter.class);
        host.current().findViewById(R.id.perimeter_dialog_fire).performClick();
        host.current().findViewById(R.id.perimeter_dialog_submit).performClick();

        // Exactly one incident must reach the server; its label and parentPerimeter come from the
        // fire choice and the pressed row.
        assertTrue(host.run(() -> incidents(host).size() == 1));
        JsonObject raised = incidents(host).values().iterator().next();
        assertEquals("Fire", str(raised, "label"));
        assertEquals("per-main", str(raised, "parentPerimeter"));
        assertTrue(host.run(() -> host.current() instanceof ActivityMain));

        push(host);
        assertTrue(host.run(() -> host.app.mIncidentManager.getIncidentCount() == 1));
        // The incident's high geometry ring comes from the app's copy, which exists only after
        // push and the wait above.
        List<LatLng> high = host.app.mIncidentManager.getIncident(str(raised, "id")).highGeometry.getCoordinatesAsNHPolygon();
        // The incident counts as drawn when some map polygon has exactly these points, in the same
        // order.
        assertTrue(host.run(() -> map(main).getPolygons().stream().anyMatch(p -> p.getPoints().equals(high))));
        nav(host, "Incidents");
        assertTrue(texts(fragment(main, "incidents").getView()).contains("Fire|"));
    }

    @Test
    public void perimeterDialogThatGoesToTheMapClosesOnSubmitAndShowsTheMap() throws Exception {
        ActivityMain main = openMap(host, MARIA);
        nav(host, "Perimeters");
        // A sticky event stays on the bus, so the dialog started next can still read the
        // "per-main" perimeter; the true flag selects the case this test names.
        EventBus.getDefault().postSticky(new DialogActivityPerimeter.MessagePerimeterDialog(
                host.app.mIncidentManager.getManageablePerimeters().get("per-main"), true));
        // Starts the dialog directly, without the list row, and submits without choosing a kind.
        host.start(DialogActivityPerimeter.class).findViewById(R.id.perimeter_dialog_submit).performClick();

        assertTrue(host.run(() -> incidents(host).size() == 1));
        // Submitting must bring back the same main instance that was already open, not a new one,
        // with its map fragment shown.
        assertTrue(host.run(() -> host.current() == main && fragment(main, "map").isVisible()));
    }

    @Test
    public void quickButtonRaisesAMedicalIncidentOverThePerimeterTheManagerIsIn() throws Exception {
        ActivityMain main = openMap(host, MARIA);
        View buttons = fragment(main, "main").getView();
        // The manager's open button appears only after the app has loaded what it needs, hence the
        // wait before pressing it.
        assertTrue(host.run(() -> buttons.findViewById(R.id.map_button_manager_open_container).getVisibility() == View.VISIBLE));
        buttons.findViewById(R.id.map_button_manager_open).performClick();
        buttons.findViewById(R.id.map_button_medical).performClick();

        assertTrue(host.run(() -> incidents(host).size() == 1));
        JsonObject raised = incidents(host).values().iterator().next();
        assertEquals("Medical emergency", str(raised, "label"));
        assertEquals("per-main", str(raised, "parentPerimeter"));
        // The description must carry the signed-in manager's name.
        assertTrue(str(raised, "description").contains("Maria Alvarez"));
    }

    /** Mend 12: an inactive safezone the user can't manage is skipped, and the ones after it still draw. */
    @Test
    public void safezonesAfterAnInactiveOneTheUserCannotManageStillDraw() throws Exception {
        String id = raise(host);
        // The center is given as longitude then latitude: -104.9880 is the same longitude that the
        // first test checks.
        api(host, "POST", "/me/event/" + id + "/safezone",
                "{\"label\":\"Closed gate\",\"description\":\"Not in use\",\"center\":[-104.9880,39.7380],\"radius\":0.1,\"isActive\":false}");
        api(host, "POST", "/me/event/" + id + "/safezone",
                "{\"label\":\"Car park C\",\"description\":\"Open\",\"center\":[-104.9870,39.7370],\"radius\":0.1}");
        // Signs in as a user who manages no zones, so the inactive zone is one this user cannot
        // manage.
        ActivityMain main = openMap(host, "tom.becker@example.invalid");
        // Both zones must be in the app's data before drawing is checked, so that a missing
        // polygon cannot come from a late download.
        assertTrue(host.run(() -> safezone(host, "Car park C") != null && safezone(host, "Closed gate") != null));

        List<Polygon> drawn = map(main).getPolygons();
        assertTrue(drawn.stream().anyMatch(p -> p.getPoints().equals(
                safezone(host, "Car park C").geometry.getCoordinatesAsNHPolygon())));
        assertFalse(drawn.stream().anyMatch(p -> p.getPoints().equals(
                safezone(host, "Closed gate").geometry.getCoordinatesAsNHPolygon())));
    }

    /** Taps the handle of a safezone on the map (on its ring's last corner), which opens its bottom drawer. */
    static void tapSafezone(TestHost host, ActivityMain main, String label) {
        // The marker is matched to the ring's last point by exact LatLng equality; if none
        // matches, get() throws NoSuchElementException.
        List<LatLng> ring = safezone(host, label).geometry.getCoordinatesAsNHPolygon();
        GoogleMap map = map(main);
        Marker handle = map.getMarkers().stream().filter(m -> m.getPosition().equals(ring.get(ring.size() - 1)))
                .findFirst().get();
        map.getOnMarkerClickListener().onMarkerClick(handle);
        // run with a condition that is already true idles the main looper once, so the work queued
        // by the click runs before returning.
        host.run(() -> true);
    }

    /** The app's safezone with this label, from its last entities. */
    static Model.Entities_safezone safezone(TestHost host, String label) {
        // Takes the first value with an equal label, in the map's iteration order, or null when
        // none matches; label.equals also copes with a zone that has no label.
        return host.app.mIncidentManager.mSafezones.values().stream().filter(s -> label.equals(s.label))
                .findFirst().orElse(null);
    }

    /** The server's safezones of one kind (orgSafezones, incidentSafezones). */
    static Map<String, JsonObject> zones(TestHost host, String kind) {
        // kind must be the exact name of a field on the server object; ReflectionHelpers reads
        // that private field without a getter.
        return ReflectionHelpers.getField(host.server, kind);
    }
}
