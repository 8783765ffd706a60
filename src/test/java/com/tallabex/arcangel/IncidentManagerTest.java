/*
 * Checks the incident manager through the whole app in a Robolectric host, with location fixes
 * sent through host.fix driving each step. One test follows an incident's ongoing alert and map
 * notice, the unsafe answer reaching the server and the all-clear once the incident ends. Another
 * moves the device between zones and checks which incident is primary, its severity and the colour
 * that follows. The last opens the map with only a safe zone on the server and checks that no
 * incident manager handler throws and no notice is posted.
 */
package com.tallabex.arcangel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallabex.arcangel.apputil.IncidentManager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.tallabex.arcangel.MapTest.GARY;
import static com.tallabex.arcangel.MapTest.MARIA;
import static com.tallabex.arcangel.MapTest.boot;
import static com.tallabex.arcangel.MapTest.raise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncidentManagerTest {

    @Rule
    public TestHost host = new TestHost();

    /**
     * Text of the TextView with this id under root, as a String; it works on an inflated
     * notification card as well as on an activity window.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void alertAsksSafeOrUnsafeSendsTheAnswerAndAllClearFollowsTheEnd() {
        boot(host, GARY, "google-token-gary");
        String id = raise(host, "per-main");
        // A fix at the per-main location lets the app download the new incident and raise its
        // alert.
        host.fix(39.7392, -104.9903);
        ShadowNotificationManager notices = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification 0 is the alert, and it must be ongoing, so the user cannot swipe it away.
        assertTrue(host.run(() -> notices.getNotification(0) != null && host.current() instanceof ActivityMain));
        Notification alert = notices.getNotification(0);
        assertTrue((alert.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // the status notice over the map
        ActivityMain main = (ActivityMain) host.current();
        assertTrue(host.run(() -> main.findViewById(R.id.map_notice_container).getVisibility() == View.VISIBLE));
        assertEquals("Fire in per-main", text(main.getWindow().getDecorView(), R.id.layout_update_status_text_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_update_status_no).getVisibility());

        // the card's Unsafe button, a while after the last location save
        View card = alert.bigContentView.apply(host.app, new FrameLayout(host.app));
        assertEquals("Fire in per-main", text(card, R.id.notice_update_status_text_title));
        assertEquals(View.VISIBLE, card.findViewById(R.id.notice_update_status_yes).getVisibility());
        host.later();
        card.findViewById(R.id.notice_update_status_no).performClick();
        // The server's user object is read by reflection; its status field turns to unsafe once
        // the button's request arrives.
        Object gary = MapTest.serverUser(host, "u-gary");
        assertTrue(host.run(() -> "unsafe".equals(ReflectionHelpers.getField(gary, "status"))));

        // Ending the incident on the server and sending a fresh fix makes the app drop the alert
        // (id 0) and post the all-clear as id 1.
        MapTest.setIncident(host, id, "status", "inactive");
        host.fix(39.7392, -104.9903);
        assertTrue(host.run(() -> notices.getNotification(1) != null));
        assertNull(notices.getNotification(0));
        assertEquals("All clear", notices.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void primaryIncidentIsTheMostSevereAroundTheUserThenTheNewest() {
        boot(host, MARIA, "google-token-maria");
        IncidentManager incidents = host.app.mIncidentManager;
        String main = raise(host, "per-main");
        host.fix(39.7392, -104.9903);
        String annex = raise(host, "per-annex");
        // in the Main Building, 250 m from the annex: high and medium; fixes go on until a download has both
        for (int i = 0; i < 3 && incidents.getIncidentCount() != 2; i++) {
            host.fix(39.7392, -104.9903);
            host.runFor(2000);
        }
        assertEquals(2, incidents.getIncidentCount());
        // Inside the Main Building the main incident has high severity and wins over the annex's
        // medium, so the colour is warning red.
        assertEquals(main, incidents.getPrimaryIncidentId());
        assertEquals(IncidentManager.INCIDENT_HIGH_SEVERITY, incidents.getPrimaryIncidentSeverity());
        assertEquals(color(R.color.arcangel_warning_red), incidents.getCurrentColor());

        host.fix(39.7406, -104.9899); // in the annex
        // In the annex the annex incident is high severity and becomes primary.
        assertTrue(host.run(() -> annex.equals(incidents.getPrimaryIncidentId())));
        assertEquals(IncidentManager.INCIDENT_HIGH_SEVERITY, incidents.getPrimaryIncidentSeverity());

        host.fix(39.7480, -104.9900); // in both low zones only: the newest wins
        assertTrue(host.run(() -> incidents.getPrimaryIncidentSeverity() == IncidentManager.INCIDENT_LOW_SEVERITY));
        // With both zones low, the annex wins because it was raised after main.
        assertEquals(annex, incidents.getPrimaryIncidentId());
        assertEquals(color(R.color.arcangel_warning_yellow), incidents.getCurrentColor());
        // After main's label is changed on the server and a fix follows, main becomes primary
        // among the two lows, so "newest" follows the latest edit, not the raise order.
        MapTest.setIncident(host, main, "label", "Fire in the Main Building");
        host.fix(39.7480, -104.9900);
        assertTrue(host.run(() -> main.equals(incidents.getPrimaryIncidentId())));

        host.fix(39.7600, -104.9900); // outside every zone: still in an incident, with no severity
        assertTrue(host.run(() -> incidents.getPrimaryIncidentSeverity() == IncidentManager.INCIDENT_NO_SEVERITY));
        assertTrue(incidents.inActiveIncident());
        // With no severity but an active incident, the colour falls back to medium blue rather
        // than a warning colour.
        assertEquals(color(R.color.arcangel_blue_medium), incidents.getCurrentColor());
    }

    /** Takes what the incident manager's event handlers throw. */
    public static class Thrown {
        final List<Throwable> got = new ArrayList<>();

        /**
         * Receives EventBus's SubscriberExceptionEvent and keeps only throwables whose causing
         * subscriber is the IncidentManager, so errors from other subscribers don't fail this
         * test.
         */
        public void onEvent(SubscriberExceptionEvent e) {
            if (e.causingSubscriber instanceof IncidentManager) {
                got.add(e.throwable);
            }
        }
    }

    @Test
    public void downloadBringingASafezoneButNoIncidentIsTakenWithoutAWarning() {
        Thrown thrown = new Thrown();
        // Registered before the map opens, so an exception during the first download is caught.
        EventBus.getDefault().register(thrown);
        IncidentsTest.openMap(host, MARIA); // her organisation's Assembly Point, no incident
        assertTrue(SafezonePerimeterTest.safezone(host, "Assembly Point") != null);
        assertEquals(0, host.app.mIncidentManager.getIncidentCount());
        // Comparing with an empty list makes a failure print every caught throwable.
        assertEquals(new ArrayList<Throwable>(), thrown.got);
        // No notification 0 means no alert was posted for the safe zone.
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
    }

    private int color(int id) {
        // Resolves a colour resource to the int that getCurrentColor is compared with.
        return host.app.getResources().getColor(id);
    }
}
