/*
 * Drives the app under Robolectric through a TestHost rule: each test raises an incident and opens
 * the map as Maria. It then moves to the users screen and checks that the affected users sit in
 * the right status tab. The first test also taps a row's reticle and checks that the map returns
 * with a camera update bounding that user. The second holds the lock on the server's event users
 * while rows are first drawn, then checks that those rows still show the user once her profile
 * arrives. Both shadows are empty, so the tab host and its tab specs run Android's own code and
 * the tab lists hold real views.
 */
package com.tallabex.arcangel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import static com.tallabex.arcangel.MapTest.map;
import static com.tallabex.arcangel.IncidentsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The users in an incident by status, with their profiles, and zooming the map to one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsersTest.Tabs.class, UsersTest.Tab.class})
public class UsersTest {

    /** Android's own tabs in place of Robolectric's ShadowTabHost, which adds no tab views to the TabWidget. */
    @Implements(TabHost.class)
    public static class Tabs extends ShadowViewGroup {
    }

    // Empty, like Tabs, so TabSpec's own code runs in place of Robolectric's shadow for it.
    @Implements(TabHost.TabSpec.class)
    public static class Tab {
    }

    // A fresh host for each test; the app, the server and the conditions passed to run are all
    // reached through it.
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void unsafeTabShowsTheUnsafeUserWithHerProfileAndZoomsToHer() throws Exception {
        // An incident must exist before the map opens, or no users would be counted as affected.
        raise(host);
        ActivityMain main = openMap(host, MARIA);
        // maria, gary (status unknown) and priya (unsafe) are inside the incident's outer ring
        assertTrue(host.run(() -> host.app.mIncidentManager.getAffectedUsersCount() == 3
                && host.app.mIncidentManager.mMapContents.getUserInformationCachEntry("u-priya").mProfile != null));

        // Tab index 1 below is the tab that this navigation to Unsafe selects.
        nav(host, "Unsafe");
        View users = fragment(main, "users").getView();
        assertEquals(1, ((TabHost) users.findViewById(R.id.user_tab_host)).getCurrentTab());
        ViewGroup unsafe = users.findViewById(R.id.user_tab_unsafe_list);
        assertEquals(1, unsafe.getChildCount());
        // The row's texts come back joined with a '|' after each one, so each check matches one
        // whole text.
        assertTrue(texts(row(unsafe, "Priya Shah")).contains("unsafe|"));
        assertTrue(texts(row(unsafe, "Priya Shah")).contains("priya.shah@example.invalid|"));
        row(users.findViewById(R.id.user_tab_unknown_list), "Gary Chen");
        // All holds every affected user, the same three counted above.
        assertEquals(3, ((ViewGroup) users.findViewById(R.id.user_tab_all_list)).getChildCount());

        row(unsafe, "Priya Shah").findViewById(R.id.user_row_reticle).performClick();
        // The tap must swap the fragments, showing the map and hiding the users list, before the
        // camera update is read.
        assertTrue(host.run(() -> fragment(main, "map").isVisible() && !fragment(main, "users").isVisible()));
        fix(host);
        CameraUpdate zoom = map(main).getLastCameraUpdate();
        assertTrue(zoom.getBounds().contains(new LatLng(39.7405, -104.9899)));
        assertFalse(zoom.getBounds().contains(new LatLng(39.7390, -104.9918))); // not gary
    }

    @Test
    public void rowsDrawnBeforeTheProfilesCameFillInWhenTheyCome() throws Exception {
        raise(host);
        ActivityMain main;
        // Opening the map and choosing Unsafe happen while this block holds the lock, so the rows
        // are drawn before any profile can be read in.
        synchronized (host.server.eventUsers) { // the profiles come late
            main = openMap(host, MARIA);
            assertTrue(host.run(() -> host.app.mIncidentManager.getAffectedUsersCount() == 3));
            nav(host, "Unsafe");
        }
        // The lock is released by now, so the profile can arrive, and the rows drawn earlier must
        // then show it.
        assertTrue(host.run(() -> host.app.mIncidentManager.mMapContents.getUserInformationCachEntry("u-priya").mProfile != null));
        View users = fragment(main, "users").getView();
        row(users.findViewById(R.id.user_tab_unsafe_list), "Priya Shah");
        row(users.findViewById(R.id.user_tab_all_list), "Priya Shah"); // the row drawn first, in the All tab, too
    }
}
