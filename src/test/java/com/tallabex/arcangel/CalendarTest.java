package com.tallabex.arcangel;

import android.app.*;
import android.content.*;
import android.graphics.RectF;
import android.location.*;
import android.os.*;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.EditText;

import com.alamkanak.weekview.*;
import com.google.gson.*;
import com.tallabex.arcangel.apputil.*;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private static final String PRIYA = "priya.shah@example.invalid";

    @Rule
    public TestHost host = new TestHost();


    /** Priya, a pro user, signed in with her Google calendar on the device. */
    private long signInWithCalendar() {
        host.signIn(PRIYA, "google-token-priya");
        return host.calendar.addCalendar(PRIYA, "com.google", PRIYA, "Priya").getAsLong(CalendarContract.Calendars._ID);
    }

    private JsonArray serverCalendar() {
        Map<String, Object> users = ReflectionHelpers.getField(host.server, "users");
        return ReflectionHelpers.getField(users.get("u-priya"), "calendar");
    }

    /** A protected event as the server keeps it, its times shifted as the app sends them. */
    private static JsonObject protectedEvent(String nativeCalendarId, String nativeId, String title, long begin, long end) {
        SimpleDateFormat wire = new SimpleDateFormat(ApiServer.DATE_PATTERN);
        JsonObject event = new JsonObject();
        event.addProperty("title", title);
        event.addProperty("nativeCalendarId", nativeCalendarId);
        event.addProperty("nativeId", nativeId);
        event.addProperty("begin", wire.format(new Date(begin - TimeZone.getDefault().getOffset(begin))));
        event.addProperty("end", wire.format(new Date(end - TimeZone.getDefault().getOffset(end))));
        return event;
    }

    /** Draws the window, as the screen does (the week view loads its events when drawn), and runs a frame. */
    private void draw() throws Exception {
        host.screenshot(File.createTempFile("calendar", ".png"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void proUserProtectsADeviceEventAndIsWarnedAndChecksInDuringAnActiveOne() throws Exception {
        long calId = signInWithCalendar();
        long begin = System.currentTimeMillis() + 2 * 3600_000L;
        ContentValues visit = host.calendar.addInstance(calId, 501, "Site visit", begin, begin + 3600_000L);
        visit.put(CalendarContract.Instances.HAS_ATTENDEE_DATA, 1);
        visit.put(CalendarContract.Instances.EVENT_LOCATION, "North Annex");
        host.calendar.addAttendee(501, "Gary Chen", "gary.chen@example.invalid", CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        host.calendar.addAttendee(501, "Priya Shah", "priya.shah@example.invalid", CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        host.app.mCalendarManager.updateEventsFromDevice();

        // The calendar button shows for a pro user; the calendar draws the device's event.
        Activity main = host.start(ActivityMain.class);
        View button = main.findViewById(R.id.nav_calendar_button);
        assertTrue(host.run(() -> button.getVisibility() == View.VISIBLE));
        button.performClick();
        host.run(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WeekView week = (WeekView) main.findViewById(R.id.weekView);
        draw();
        List<Object> shown = ReflectionHelpers.getField(week, "mEventRects");
        assertEquals(1, shown.size());
        assertEquals("Site visit", ReflectionHelpers.<WeekViewEvent>getField(shown.get(0), "originalEvent").getName());

        // Tapping it opens the event with its attendees; protecting it with a contact saves it on the server.
        RectF at = ReflectionHelpers.getField(shown.get(0), "rectF");
        long t = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(host.run(() -> host.current() instanceof DialogActivityCalendarEvent));
        Activity dialog = host.current();
        assertTrue(host.texts().containsAll(List.of("Site visit", "North Annex", "Gary Chen gary.chen@example.invalid Yes\nPriya Shah priya.shah@example.invalid Yes")));
        dialog.findViewById(R.id.calendar_event_dialog_protected).performClick();
        ((EditText) dialog.findViewById(R.id.calendar_event_dialog_ec1_name)).setText("Lena Novak");
        ((EditText) dialog.findViewById(R.id.calendar_event_dialog_ec1_cc)).setText("1");
        ((EditText) dialog.findViewById(R.id.calendar_event_dialog_ec1_phone)).setText("3035550199");
        dialog.findViewById(R.id.calendar_event_dialog_submit).performClick();
        assertTrue(host.run(() -> serverCalendar().size() == 1 && host.current() == main));
        JsonObject saved = serverCalendar().get(0).getAsJsonObject();
        assertEquals("Site visit", saved.get("title").getAsString());
        assertTrue(saved.get("emergencyContacts").toString().contains("\"Lena Novak\",\"number\":{\"number\":\"3035550199\""));

        // A patrol on the device that begins in a few seconds is protected too.
        long patrolBegin = System.currentTimeMillis() + 10000, patrolEnd = patrolBegin + 15000;
        host.calendar.addInstance(calId, 502, "Car park patrol", patrolBegin, patrolEnd);
        host.app.mCalendarManager.updateEventsFromDevice();
        host.app.mCalendarManager.initiateFutureProtectedEventUpdate();
        assertTrue(host.run(() -> shown("Car park patrol") != null));
        host.app.mCalendarManager.ensureEventProtected(shown("Car park patrol"));
        assertTrue(runWithChecks(() -> serverTitles().contains("Car park patrol")));

        // Once it has begun the service's checks find it active, then warn at its midpoint.
        fixAt(patrolBegin);
        assertTrue(host.run(() -> host.app.mCalendarManager.inActiveEvent()));
        fixAt(patrolBegin + 4000);
        fixAt(patrolBegin + 8000);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("Event in progress", shadowOf(notifications.getNotification(99997)).getContentTitle().toString());

        // Check in from the calendar's toolbar: the server receives where the user is.
        draw();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar_actionbar);
        assertNotNull(toolbar.getMenu().findItem(ToolbarManager.ACTION_CALENDAR_CHECKIN));
        toolbar.getMenu().performIdentifierAction(ToolbarManager.ACTION_CALENDAR_CHECKIN, 0);
        assertTrue(host.run(() -> host.server.getCheckIns("u-priya").size() == 1));
        assertEquals(39.7406, host.server.getCheckIns("u-priya").get(0).get("latitude").getAsDouble(), 1e-9);

        // After its end the next check warns that it overran.
        fixAt(patrolEnd + 200);
        assertNull(notifications.getNotification(99997));
        assertEquals("Event overrun", shadowOf(notifications.getNotification(99998)).getContentTitle().toString());
    }

    /** A fix at the North Annex once the time has come, with the service's calendar check due (every 10 s). */
    private void fixAt(long time) {
        assertTrue(host.run(() -> System.currentTimeMillis() > time));
        ReflectionHelpers.setField(host.service, "mLastCalendarCheck", 0L);
        host.fix(39.7406, -104.9899);
    }

    /** Runs until done, with the service's periodic fetch of protected events meanwhile, which retries a skipped upsert. */
    private boolean runWithChecks(BooleanSupplier done) {
        long[] nextCheck = {System.currentTimeMillis() + 1000};
        return host.run(() -> {
            if (System.currentTimeMillis() > nextCheck[0]) {
                nextCheck[0] = System.currentTimeMillis() + 1000;
                host.app.mCalendarManager.initiateFutureProtectedEventUpdate();
            }
            return done.getAsBoolean();
        });
    }

    /** Records the answers to the calendar's upserts (u) and fetches of protected events (f), in order. */
    public static class Answers {
        final List<String> got = new ArrayList<>();

        public void onEventMainThread(Client.ApiMessageUpsertFutureProtectedEvents msg) {
            got.add("u");
        }

        public void onEventMainThread(Client.ApiMessageFutureProtectedEvent msg) {
            got.add("f");
        }
    }

    @Test
    public void twoProtectionsInARowGoToTheServerOneAfterTheOther() {
        long calId = signInWithCalendar();
        long now = System.currentTimeMillis(), h = 3600_000L;
        host.calendar.addInstance(calId, 701, "Ward round", now + h, now + 2 * h);
        host.calendar.addInstance(calId, 702, "Handover", now + 3 * h, now + 4 * h);
        host.app.mCalendarManager.updateEventsFromDevice();
        host.app.mCalendarManager.initiateFutureProtectedEventUpdate();
        assertTrue(host.run(() -> shown("Ward round") != null && shown("Handover") != null));
        host.runFor(500);

        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        host.app.mCalendarManager.ensureEventProtected(shown("Ward round"));
        host.app.mCalendarManager.ensureEventProtected(shown("Handover"));
        assertTrue(runWithChecks(() -> serverTitles().equals(new TreeSet<>(Arrays.asList("Ward round", "Handover")))
                && answers.got.size() >= 2));
        // the second upsert waits for the answer to the first and a fresh fetch of the protected list
        assertEquals(Arrays.asList("u", "f"), answers.got.subList(0, 2));
    }

    @Test
    public void emergencyNumbersThatAreBothMissingAreTheSame() {
        CalendarManager calendar = host.app.mCalendarManager;
        assertFalse(calendar.numbersDiffer(null, null));
        assertFalse(calendar.numbersDiffer(new Model.Parts.Phonenumber(), new Model.Parts.Phonenumber()));
    }

    private Set<String> serverTitles() {
        Set<String> titles = new TreeSet<>();
        serverCalendar().forEach(e -> titles.add(e.getAsJsonObject().get("title").getAsString()));
        return titles;
    }

    private Model.CalendarEvent shown(String title) {
        for (Model.CalendarEvent e : host.app.mCalendarManager.getEventsForDisplay().values()) {
            if (title.equals(e.title)) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void mergeKeepsTheServersProtectedEventsInStepWithTheDevice() {
        long calId = signInWithCalendar();
        CalendarManager calendar = host.app.mCalendarManager;
        String device = calendar.generateEventId(calId);
        long now = System.currentTimeMillis(), h = 3600_000L;
        ContentValues standup = host.calendar.addInstance(calId, 601, "Standup", now + h, now + 2 * h);
        ContentValues dentist = host.calendar.addInstance(calId, 602, "Dentist appt", now + 3 * h, now + 4 * h);
        host.calendar.addInstance(calId, 603, "Flight", now + 5 * h, now + 6 * h);
        for (ContentValues row : Arrays.asList(standup, dentist)) {
            serverCalendar().add(protectedEvent(device, row.getAsString("_id"), row.getAsString("title"),
                    row.getAsLong("begin"), row.getAsLong("end")));
        }
        serverCalendar().add(protectedEvent(device, "605", "Gym", now + h, now + 2 * h));
        serverCalendar().add(protectedEvent("other-phone:3", "77", "Night shift", now + h, now + 2 * h));
        // Renamed on the device since it was protected; the gym session was deleted from the device.
        dentist.put(CalendarContract.Instances.TITLE, "Dentist");
        calendar.updateEventsFromDevice();

        // The server takes the device's copy of a changed event and loses the one that is no longer
        // a future device event; other phones' events are kept as they are.
        calendar.initiateFutureProtectedEventUpdate();
        assertTrue(host.run(() -> serverTitles().equals(new TreeSet<>(Arrays.asList("Standup", "Dentist", "Night shift")))));
        assertTrue(host.run(() -> shown("Dentist") != null && shown("Dentist").isProtected));
        assertTrue(shown("Standup").isProtected && !shown("Flight").isProtected);

        // Changes made while a fetch is in flight wait for the merge: the removal first, the insertion
        // in a later pass, which the service's periodic calendar check starts.
        calendar.initiateFutureProtectedEventUpdate();
        calendar.ensureEventNotProtected(calendar.generateFullEventId(device, standup.getAsString("_id")));
        calendar.ensureEventProtected(shown("Flight"));
        assertTrue(runWithChecks(() -> serverTitles().equals(new TreeSet<>(Arrays.asList("Dentist", "Flight", "Night shift")))));
        assertTrue(host.run(() -> shown("Flight").isProtected && !shown("Standup").isProtected));
    }
}
