/*
 * Tests the app's location service and its API client under Robolectric. Each test signs a user in
 * through MapTest helpers and TestHost, feeds GPS fixes, and waits with host.run until a condition
 * holds, since saves and queries finish asynchronously. It then checks what the stub server
 * stored, the location request interval the service picked (read by reflection from
 * mLocationRequest), beacon ranging, and how Client turns HTTP replies into
 * MessageApiSaveLocationAndStatus events. Answers collects those events from the shared default
 * EventBus, so it is registered before the calls it must see and unregistered afterwards.
 */
package com.tallabex.arcangel;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tallabex.arcangel.apputil.ArcAngelAsyncHttpRequestor;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.ApiServer;

import static com.tallabex.arcangel.MapTest.GARY;
import static com.tallabex.arcangel.MapTest.MARIA;
import static com.tallabex.arcangel.MapTest.boot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Location request intervals in milliseconds, as the tests expect them: 5 s while the app is
     * visible or an incident is active, 60 s near an incident or during a calendar event, and 10
     * min otherwise.
     */
    private static final long SHORT = 5000, MEDIUM = 60000, LONG = 600000;
    /** North of the campus, over a kilometre from every perimeter and beacon. */
    private static final double FAR_LAT = 39.7600, FAR_LNG = -104.9900;

    @Rule
    public TestHost host = new TestHost();

    /**
     * Reads the service's private request and returns -1 while none is built yet, so polling
     * against any tier keeps waiting instead of failing on null.
     */
    private long interval() {
        LocationRequest request = ReflectionHelpers.getField(host.service, "mLocationRequest");
        return request == null ? -1 : request.getInterval();
    }

    @Test
    public void bootStartsTheServiceAndAFixReachesTheServerWithTheUsersStatus() {
        boot(host, GARY, "google-token-gary");
        host.app.mProfileManager.setUserStatus("safe");
        host.fix(39.7000, -104.9500);
        // The server's own record of the user, read by reflection; the status save arrives
        // asynchronously, so it is polled.
        Object gary = MapTest.serverUser(host, "u-gary");
        assertTrue(host.run(() -> "safe".equals(ReflectionHelpers.getField(gary, "status"))));
        JsonObject location = ReflectionHelpers.getField(gary, "location");
        assertEquals("39.7", location.get("lat").getAsString());
        assertEquals("-104.95", location.get("lon").getAsString());
        // the same fix fetched the organisation's entities
        assertTrue(host.run(() -> host.app.mIncidentManager.getManageablePerimeterCount() == 3));
        // No activity has been started yet, so the app counts as in the background and gets the
        // slowest tier.
        assertEquals(LONG, interval()); // in the background, no incident, no calendar event
        host.start(ActivityMain.class);
        assertTrue(host.run(() -> interval() == SHORT));
    }

    @Test
    public void tierPrecedenceVisibleOrActiveIncidentThenNearIncidentOrCalendarThenLong() {
        boot(host, MARIA, "google-token-maria");
        host.fix(FAR_LAT, FAR_LNG);
        assertTrue(host.run(() -> interval() == LONG));

        String id = MapTest.raise(host, "per-main");
        // A fresh fix after raising the incident lets the app receive it.
        host.fix(FAR_LAT, FAR_LNG);
        // the alert brings the map up; the user then leaves it
        assertTrue(host.run(() -> host.current() instanceof ActivityMain));
        host.current().finish();
        assertTrue("an active incident, app in the background",
                host.run(() -> !host.app.appIsVisible() && interval() == SHORT));

        // Setting the incident to pending, followed by another fix, must drop the app back to
        // LONG, so only an active incident sets SHORT.
        MapTest.setIncident(host, id, "status", "pending");
        host.fix(FAR_LAT, FAR_LNG);
        assertTrue("a pending incident is not active", host.run(() -> interval() == LONG));

        // This point lies inside the incident's low zone only, which is enough for MEDIUM.
        host.fix(39.7450, -104.9900); // in the incident's low zone only
        assertTrue("near an incident", host.run(() -> interval() == MEDIUM));
        host.fix(FAR_LAT, FAR_LNG);
        assertTrue(host.run(() -> interval() == LONG));

        host.app.mCalendarManager.setInActiveEvent();
        // The calendar flag by itself does not recompute the request, so it is recomputed directly
        // and checked at once without polling.
        host.service.setLocationRequest();
        assertEquals("in a calendar event", MEDIUM, interval());

        host.start(ActivityMain.class);
        assertTrue("visible wins", host.run(() -> interval() == SHORT));
    }

    @Test
    public void aDestroyedServiceNoLongerAnswersEvents() {
        boot(host, MARIA, "google-token-maria");
        host.fix(FAR_LAT, FAR_LNG);
        assertTrue(host.run(() -> interval() == LONG));
        // After onDestroy the service must ignore the visibility change made by starting the
        // activity, so the interval stays LONG.
        host.service.onDestroy(); // as Android does when the service is stopped, e.g. at logout
        host.start(ActivityMain.class); // a visibility change
        assertEquals("no request on the disconnected client", LONG, interval());
    }

    /**
     * A perimeter missing from the manageable set counts as outside.
     */
    private boolean inPerimeter(String id) {
        Model.Entities_perimeter perimeter = host.app.mIncidentManager.getManageablePerimeters().get(id);
        return perimeter != null && perimeter.inPerimeter;
    }

    @Test
    public void aRangedBeaconGoesWithTheNextLocationSaveAndEntitiesQuery() {
        boot(host, GARY, "google-token-gary");
        host.fix(39.7392, -104.9903); // by the lobby beacon: the server says beacons are near
        // Reaches the BeaconManager inside the service's beacon scanner so the test can read the
        // ranged regions and call the ranging listener itself.
        BeaconManager beacons = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service, "mBeaconScanner"),
                "mBeaconManager");
        assertTrue(host.run(() -> !beacons.getRangedRegions().isEmpty()));

        // Stands in for a real ranging result by passing one beacon to the listener for the first
        // ranged region.
        beacons.getRangingListener().onBeaconsDiscovered(beacons.getRangedRegions().get(0),
                Collections.singletonList(new Beacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", 100, 2, -60, -70)));
        // Registered before the far fix so that fix's location save answer is captured.
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        host.fix(FAR_LAT, FAR_LNG);
        // the entities query placed the device at the annex entrance beacon, inside the North Annex
        assertTrue(host.run(() -> inPerimeter("per-annex") && !answers.got.isEmpty()));
        EventBus.getDefault().unregister(answers);
        assertFalse(inPerimeter("per-main"));
        // the location save carried the beacon: the server finds beacons near a fix a kilometre from any, so
        // ranging goes on
        assertTrue(answers.got.get(0).mLocStatResp.nearBeacons);
        assertFalse(beacons.getRangedRegions().isEmpty());
    }

    /** Takes the messages the app's client posts for location saves. */
    public static class Answers {
        /**
         * Filled on the main thread, because EventBus routes events to methods named
         * onEventMainThread.
         */
        final List<Client.MessageApiSaveLocationAndStatus> got = new ArrayList<>();

        public void onEventMainThread(Client.MessageApiSaveLocationAndStatus msg) {
            got.add(msg);
        }
    }

    @Test
    public void responsesBelow300SucceedWhileOthersParseErrorsAndTransportErrorsPostFailures() throws Exception {
        host.signIn(GARY, "google-token-gary");
        // Each entry is {status code, body}; the handler takes one per request. Access is
        // synchronized because the server's handler thread and the test thread both touch the
        // queue.
        ArrayDeque<Object[]> replies = new ArrayDeque<>();
        // Builds a TLS context from the stub API server's keystore, with the password taken from
        // stub.keystorePassword.
        char[] password = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(ApiServer.defaultKeystore()), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port on the loopback address, and the client is then
        // pointed at that port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            Object[] reply;
            synchronized (replies) {
                reply = replies.poll();
            }
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // The request body is read in full before the response is sent.
            ex.getRequestBody().readAllBytes();
            // A length of -1 sends no body at all, which the 204 case with an empty string needs;
            // otherwise the exact byte count is sent.
            ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        try {
            // A Client built directly on a requestor that targets this server, bypassing the app's
            // configured server.
            Client client = new Client(host.app, new ArcAngelAsyncHttpRequestor(host.app, "t",
                    "localhost:" + server.getAddress().getPort(), host.app.mState.getDeviceId()));
            Object[][] cases = {{200, "{\"nearIncident\":true}"}, {201, "{}"}, {204, ""}, {404, "{\"error\":\"no\"}"},
                    {200, "not json"}};
            // Runs cases.length + 1 times: for the five cases, i = 0..4 each queue one reply, and
            // i = 5 stops the server so the sixth save fails in transport.
            for (int i = 0; i <= cases.length; i++) {
                if (i < cases.length) {
                    synchronized (replies) {
                        replies.add(cases[i]);
                    }
                } else {
                    server.stop(0); // no server at all: the transport fails
                }
                Model.UserLocationAndStatusUpdate update = new Model.UserLocationAndStatusUpdate();
                update.status = "safe";
                client.saveLocationAndStatus(update);
                // The lambda needs an effectively final copy of i.
                int n = i;
                // Waits until exactly one more event has arrived, so event i answers case i.
                assertTrue(host.run(() -> answers.got.size() == n + 1));
            }
        } finally {
            EventBus.getDefault().unregister(answers);
            // Also stops the server when the loop exits early through a failed assertion.
            server.stop(0);
        }
        List<Client.MessageApiSaveLocationAndStatus> got = answers.got;
        assertTrue(got.get(0).mSuccess);
        assertTrue(got.get(0).mLocStatResp.nearIncident);
        assertTrue(got.get(1).mSuccess);
        assertTrue("204 No Content is a success", got.get(2).mSuccess);
        assertEquals(204, got.get(2).mStatusCode);
        assertFalse(got.get(3).mSuccess);
        assertEquals(404, got.get(3).mStatusCode);
        assertFalse("a parse error", got.get(4).mSuccess);
        // A body that is not JSON yields no parsed response even though the status was 200.
        assertNull(got.get(4).mLocStatResp);
        assertFalse(got.get(5).mSuccess);
        // A transport failure carries status 0 and the error itself.
        assertEquals(0, got.get(5).mStatusCode);
        assertNotNull(got.get(5).mError);
    }
}
