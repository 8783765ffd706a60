/*
 * Exercises the news feed screen against the server. An item is added by writing straight into the
 * server's notification map, and a refresh is fired by calling the SwipeRefreshLayout's listener
 * directly. Rows are swiped and tapped by feeding synthetic MotionEvents to the RecyclerView. Each
 * action is checked both on screen and in the server's JSON, where deleting and reading set flags
 * instead of removing items.
 */
package com.tallabex.arcangel;

import android.app.NotificationManager;
import android.content.*;
import android.os.*;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import com.google.gson.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import stubserver.ApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void newsfeedListsRefreshesDeletesAndOpensItems() {
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        host.start(new Intent(host.app, ActivityMain.class).putExtra("fragment", "newsfeed"));
        assertTrue(host.run(() -> host.texts().contains("Welcome to ArcAngel") && host.texts().contains("Fire drill on Thursday")));

        // A new item on the server comes in with pull to refresh, and the user is notified of it.
        Map<String, JsonObject> news = ReflectionHelpers.getField(host.server, "notifications");
        // JsonParser reads leniently, so the single-quoted keys are accepted; createdAt uses the
        // server's own pattern and the current time, so the new item is the newest.
        news.put("news-t4", JsonParser.parseString("{'id':'news-t4','toProfileId':'u-tom','title':'Shelter in place',"
                + "'body':'Stay indoors.','read':false,'deleted':false,'attachments':[],'createdAt':'"
                + new SimpleDateFormat(ApiServer.DATE_PATTERN).format(new Date()) + "'}").getAsJsonObject());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications makes sure the one read at id 1000 comes from this
        // refresh.
        nm.cancelAll();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) host.current().findViewById(R.id.swipeRefreshLayout);
        // No gesture is needed: the listener is read from the layout's private field and called
        // directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertTrue(host.run(() -> host.texts().contains("Shelter in place")));
        assertEquals("News", shadowOf(shadowOf(nm).getNotification(1000)).getContentTitle().toString());

        // The list stays newest first.
        RecyclerView list = (RecyclerView) host.current().findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Only rows that are currently laid out are children of the list; here all three items
        // are.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(title(list.getChildAt(i)));
        }
        assertEquals(Arrays.asList("Shelter in place", "Fire drill on Thursday", "Welcome to ArcAngel"), rows);

        // Swiping a row away deletes the item on the server and from the list.
        String swiped = title(list.getChildAt(0));
        swipe(list, list.getChildAt(0));
        // Advances the main looper's clock by a second, so work the swipe posted with a delay can
        // run before the server is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The item stays in the server's map with deleted set to true instead of being removed.
        assertTrue(host.run(() -> news.get(idOf(news, swiped)).get("deleted").getAsBoolean()));
        assertFalse(host.texts().contains(swiped));

        // Tapping a row opens the item and marks it read on the server.
        String opened = title(list.getChildAt(0));
        tap(list, list.getChildAt(0));
        assertTrue(host.run(() -> news.get(idOf(news, opened)).get("read").getAsBoolean()));
        View shown = host.current().findViewById(R.id.fragment_news_item_title);
        assertTrue(shown != null && shown.isShown());
        assertEquals(opened, ((TextView) shown).getText().toString());
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.newsfeed_row_title)).getText().toString();
    }

    private static String idOf(Map<String, JsonObject> news, String title) {
        // Titles are taken to be unique per user: the first matching item addressed to u-tom wins,
        // and no match is an assertion failure.
        for (JsonObject o : news.values()) {
            if ("u-tom".equals(o.get("toProfileId").getAsString()) && title.equals(o.get("title").getAsString())) {
                return o.get("id").getAsString();
            }
        }
        throw new AssertionError("no item " + title);
    }

    private static void swipe(RecyclerView list, View row) {
        // A rightward drag from a tenth to nine tenths of the list's width.
        touch(list, row, MotionEvent.ACTION_DOWN, 0.1f, MotionEvent.ACTION_MOVE, 0.2f, MotionEvent.ACTION_MOVE, 0.9f,
                MotionEvent.ACTION_UP, 0.9f);
    }

    private static void tap(RecyclerView list, View row) {
        touch(list, row, MotionEvent.ACTION_DOWN, 0.5f, MotionEvent.ACTION_UP, 0.5f);
    }

    /** Touches the row's middle line: pairs of action and x as a share of the list's width, 20 ms apart. */
    private static void touch(RecyclerView list, View row, float... steps) {
        // This one clock reading is the down time of every event; each event's time adds 10 * i
        // with i stepping by 2, so a swipe's events fall at t, t + 20, t + 40 and t + 60.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < steps.length; i += 2) {
            // The action is stored as a float beside its x share and cast back here; x is the
            // width times the share, so 0.9 of a 400 pixel list gives 360, and y is the row's
            // vertical middle.
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, (int) steps[i], list.getWidth() * steps[i + 1],
                    row.getTop() + row.getHeight() / 2f, 0);
            list.dispatchTouchEvent(e);
            // Returns the event to MotionEvent's pool once it has been dispatched.
            e.recycle();
        }
    }
}
