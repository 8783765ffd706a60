/*
 * Walks each form dialog through one harmless slip and checks that submitting shows that dialog's
 * error alert, keeps the dialog on top and changes nothing on the fake server. Setup comes from
 * the helpers imported from IncidentsTest, MapTest and SafezonePerimeterTest: they seed the
 * server, open the map as the MARIA user and read back incidents, updates and zones. The refused
 * helper does the submit-and-check step for every failing form. Each test then lets the app run
 * for 500 ms before reading the server, so a request sent late would still show up in the final
 * checks.
 */
package com.tallabex.arcangel;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.RectF;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.alamkanak.weekview.WeekViewEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Map;

import static com.tallabex.arcangel.MapTest.map;
import static com.tallabex.arcangel.IncidentsTest.*;
import static com.tallabex.arcangel.SafezonePerimeterTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checks each dialog makes on its form: a harmless slip shows the dialog's error and sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * A new TestHost for every test, since JUnit makes a fresh instance of this class per test;
     * its app, server, calendar and activity stack are what every helper here reads.
     */
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void incidentDialogsRefuseAnIncompleteFormAndSendNothing() throws Exception {
        // The incident and its pending report are created through the API before the app opens, so
        // the first download after sign-in already brings both.
        String id = raise(host);
        String update = report(host, id, "Smoke in stairwell B", null);
        ActivityMain main = openMap(host, MARIA);
        assertTrue(host.run(() -> host.app.mIncidentManager.updatesAwaitingApprovalCount() == 1));
        // Kept so the end of the test can show the refused incident edit never reached the server.
        String updatedAt = str(incident(host, id), "updatedAt");

        // DialogActivityIncident: a new title, but the spinner reports no status
        nav(host, "Incidents");
        // The row's edit button opens DialogActivityIncident for the one incident in the list.
        fragment(main, "incidents").getView().findViewById(R.id.incident_row_edit_incident).performClick();
        Activity dialog = open(host, DialogActivityIncident.class);
        ((EditText) dialog.findViewById(R.id.incident_dialog_title)).setText("Gas leak contained");
        // Unlike select, this tells the listener directly that nothing is chosen; the valid title
        // set just above leaves the status as the only slip.
        nothingSelected(dialog.findViewById(R.id.incident_dialog_status_spinner));
        refused(dialog, R.id.incident_dialog_submit, "The incident needs a status.");
        // Cancel closes the dialog, which nav needs because it asserts ActivityMain is on top.
        dialog.findViewById(R.id.incident_dialog_cancel).performClick();

        // DialogActivityIncidentUpdate: approved, but the description emptied
        nav(host, "Reports");
        fragment(main, "incident_update_pending").getView().findViewById(R.id.update_drawer_edit).performClick();
        dialog = open(host, DialogActivityIncidentUpdate.class);
        // Position 1 is the approved choice named in the section note; with the description
        // emptied, even an approval must be blocked.
        select(host, dialog.findViewById(R.id.incident_update_dialog_status_spinner), 1);
        ((EditText) dialog.findViewById(R.id.incident_update_dialog_description)).setText("");
        refused(dialog, R.id.incident_update_dialog_submit, "The update needs a description.");
        dialog.findViewById(R.id.incident_update_dialog_cancel).performClick();

        // DialogActivityNewSafezone: a description, but no title
        assertTrue(host.run(() -> host.current() == main));
        // Calls the map's long-click listener directly, as a long press at that spot would, which
        // opens the new safe zone form.
        map(main).getOnMapLongClickListener().onMapLongClick(new LatLng(39.7380, -104.9880));
        dialog = open(host, DialogActivityNewSafezone.class);
        ((EditText) dialog.findViewById(R.id.new_safezone_dialog_description)).setText("Meet by the east door");
        refused(dialog, R.id.new_safezone_dialog_submit, "The safe zone needs a title.");

        // The wait gives any stray request time to land; then the label, updatedAt, description
        // and approvedBy must still hold their seeded values and no incident safe zone may exist.
        host.runFor(500);
        assertEquals("Gas leak", str(incident(host, id), "label"));
        assertEquals(updatedAt, str(incident(host, id), "updatedAt"));
        assertEquals("Smoke in stairwell B", str(update(host, id, update), "description"));
        assertNull(str(update(host, id, update), "approvedBy"));
        assertTrue(zones(host, "incidentSafezones").isEmpty());
    }

    @Test
    public void safezonePerimeterAndCalendarDialogsCheckTheirForms() throws Exception {
        // Adds a device calendar account for the MARIA user and keeps its _ID so an event instance
        // can be filed under it.
        long calendar = host.calendar.addCalendar(MARIA, "com.google", MARIA, "Maria").getAsLong(CalendarContract.Calendars._ID);
        // The shift starts two hours from now (2 * 3600000 ms) and lasts one hour, so it is an
        // upcoming event in the device calendar.
        long begin = System.currentTimeMillis() + 2 * 3600_000L;
        host.calendar.addInstance(calendar, 501, "Night shift", begin, begin + 3600_000L);
        ActivityMain main = openMap(host, MARIA);

        // DialogActivitySafezone: the spinner reports no status
        tapSafezone(host, main, "Assembly Point");
        main.findViewById(R.id.safezone_drawer_edit).performClick();
        Activity dialog = open(host, DialogActivitySafezone.class);
        nothingSelected(dialog.findViewById(R.id.safezone_dialog_status_spinner));
        refused(dialog, R.id.safezone_dialog_submit, "The safe zone needs a status.");
        dialog.findViewById(R.id.safezone_dialog_cancel).performClick();

        // DialogActivityPerimeter: no title given, so the incident is raised as an unspecified one
        nav(host, "Perimeters");
        // The perimeter list rows are found by their text, and the alarm button of the Main
        // Building row opens the perimeter dialog.
        ViewGroup list = fragment(main, "perimeters").getView().findViewById(R.id.perimeter_list);
        row(list, "Main Building").findViewById(R.id.perimeter_row_alarm).performClick();
        dialog = open(host, DialogActivityPerimeter.class);
        // Submitting with no title is accepted here: the test then expects exactly one incident
        // labelled "Unspecified incident" whose description names the signed-in user.
        dialog.findViewById(R.id.perimeter_dialog_submit).performClick();
        assertTrue(host.run(() -> incidents(host).size() == 1));
        JsonObject raised = incidents(host).values().iterator().next();
        assertEquals("Unspecified incident", str(raised, "label"));
        assertTrue(str(raised, "description").contains("Maria Alvarez"));

        // DialogActivityCalendarEvent: protected with a contact that has a name only
        assertTrue(host.run(() -> host.current() == main));
        // Reads the device calendar into the app so the calendar fragment has the shift to show.
        host.app.mCalendarManager.updateEventsFromDevice();
        nav(host, "Calendar");
        FragmentCalendar week = (FragmentCalendar) fragment(main, "calendar");
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(begin);
        // WeekView months are 1-based while Calendar.MONTH is 0-based, hence the + 1; a shift in
        // March gives Calendar.MONTH 2 and onMonthChange(year, 3).
        WeekViewEvent shift = week.onMonthChange(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1).stream()
                .filter(e -> e.getName().equals("Night shift")).findFirst().get();
        week.onEventClick(shift, new RectF());
        dialog = open(host, DialogActivityCalendarEvent.class);
        // Turning on protection brings in the emergency contact fields; filling only the first
        // contact's name leaves that contact half done.
        dialog.findViewById(R.id.calendar_event_dialog_protected).performClick();
        ((EditText) dialog.findViewById(R.id.calendar_event_dialog_ec1_name)).setText("Lena Novak");
        refused(dialog, R.id.calendar_event_dialog_submit, "Fill in every field of an emergency contact, or none.");

        host.runFor(500);
        // The safe zone's missing status was refused, so sz-assembly is still active on the
        // server.
        assertTrue(zones(host, "orgSafezones").get("sz-assembly").get("isActive").getAsBoolean());
        // The server keeps its users in a private map read by reflection; the u-maria entry must
        // still have an empty calendar, so the refused event was never sent.
        Map<String, Object> users = ReflectionHelpers.getField(host.server, "users");
        assertEquals(0, ReflectionHelpers.<JsonArray>getField(users.get("u-maria"), "calendar").size());
    }

    /** The spinner tells its listener that nothing is selected, as Android does when its selection goes. */
    private static void nothingSelected(View spinner) {
        ((Spinner) spinner).getOnItemSelectedListener().onNothingSelected((Spinner) spinner);
    }

    /** Submitting shows this error, and the dialog stays open. */
    private void refused(Activity dialog, int submit, String error) {
        dialog.findViewById(submit).performClick();
        // Lets the work posted by the click run, so the alert exists before it is looked up.
        host.run(() -> true);
        // The newest alert Robolectric has recorded, which must be the one this submit just
        // showed.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(error, shadowOf(alert).getMessage().toString());
        // Dismisses the alert with its positive button; the dialog behind must then still be on
        // top and not finishing, so a refused form is never closed.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.current() == dialog && !dialog.isFinishing());
    }
}
