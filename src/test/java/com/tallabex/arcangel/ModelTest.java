/*
 * Checks the JSON rules of the app's model through the same Gson instance the Client builds. It
 * covers how dates are written and read back, and how GeoJSON geometry maps to LatLng values and
 * geohashes.
 */
package com.tallabex.arcangel;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.tallabex.arcangel.arcangelapi.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Rule
    public TestHost host = new TestHost();

    /** The Gson that the app's Client builds, with Model's date adapters registered. */
    private Gson clientGson() {
        return ReflectionHelpers.getField(new Client(host.app, null), "mGson");
    }

    @Test
    public void datesTravelAsLocalWallClockWithLiteralZAndEpochMillisFallback() {
        TimeZone zone = TimeZone.getDefault();
        // The date text depends on the zone, so a fixed zone is set here and the old default is
        // restored in finally for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        try {
            Gson gson = clientGson();
            Date date = new Date(1500000000123L); // 2017-07-14T02:40:00.123 UTC, 20:40 the day before in Denver
            // The text is the local wall-clock time in Denver with a literal Z appended, not the
            // UTC time.
            assertEquals("\"2017-07-13T20:40:00.123Z\"", gson.toJson(date));
            assertEquals(date, gson.fromJson("\"2017-07-13T20:40:00.123Z\"", Date.class));
            // A bare number, or a string holding only digits, is read as epoch milliseconds.
            assertEquals(new Date(1500000000000L), gson.fromJson("1500000000000", Date.class));
            assertEquals(new Date(1500000000000L), gson.fromJson("\"1500000000000\"", Date.class));
            // A blank string and a missing field both leave the date null.
            assertNull(gson.fromJson("{\"createdAt\":\" \"}", Model.Notification.class).createdAt);
            assertNull(gson.fromJson("{}", Model.Notification.class).createdAt);
            // A string without milliseconds fails the pattern and then the epoch-millis fallback,
            // so the number parse error is what escapes.
            assertThrows(NumberFormatException.class, () -> gson.fromJson("\"2017-07-13T20:40:00Z\"", Date.class));
            assertThrows(NumberFormatException.class, () -> gson.fromJson("\"yesterday\"", Date.class));
            // null dates are left out of what is sent
            assertEquals("{\"read\":false,\"deleted\":false,\"attachments\":[]}", gson.toJson(new Model.Notification()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void geometryReadsAndWritesLongitudeFirst() {
        Gson gson = clientGson();
        Model.Parts.GeometryContainer point = gson.fromJson("{\"type\":\"Point\",\"coordinates\":[-104.9902,39.7393]}",
                Model.Parts.GeometryContainer.class);
        // Coordinates arrive as [longitude, latitude] and come out as LatLng(latitude, longitude).
        assertEquals(new LatLng(39.7393, -104.9902), point.getCoordinatesAsPoint());

        Model.Parts.GeometryContainer set = new Model.Parts.GeometryContainer();
        set.setCoordinatesAsLatLng(39.7393, -104.9902);
        assertEquals("{\"type\":\"Point\",\"coordinates\":[-104.9902,39.7393]}", gson.toJson(set));
        // Equal coordinates give equal geohashes, whether they were read from JSON or set in code.
        assertEquals(point.geohash(), set.geohash());

        // Only the outer ring of a polygon is read.
        String rings = "[[[-104.991,39.7386],[-104.9896,39.7386],[-104.9896,39.7398],[-104.991,39.7386]],"
                + "[[-104.9905,39.739],[-104.99,39.739],[-104.9905,39.739]]]";
        Model.Parts.GeometryContainer polygon = gson.fromJson("{\"type\":\"Polygon\",\"coordinates\":" + rings + "}",
                Model.Parts.GeometryContainer.class);
        List<LatLng> ring = polygon.getCoordinatesAsNHPolygon();
        // The ring has four points because it keeps its closing point; the inner ring is dropped.
        assertEquals(4, ring.size());
        assertEquals(new LatLng(39.7386, -104.991), ring.get(0));
        assertEquals(new LatLng(39.7398, -104.9896), ring.get(2));

        Model.Parts.GeometryContainer out = new Model.Parts.GeometryContainer();
        // Gson reads the untyped array as nested lists of Double, which setCoordinatesAsPolygon
        // takes as they are and writes back unchanged.
        out.setCoordinatesAsPolygon(gson.fromJson(rings, ArrayList.class));
        assertEquals("{\"type\":\"Polygon\",\"coordinates\":" + rings + "}", gson.toJson(out));
        assertEquals(polygon.geohash(), out.geohash());
        ((List<List<List<Double>>>) out.coordinates).get(0).get(1).set(1, 39.7387);
        // Moving one vertex's latitude changes the geohash, so the geohash is computed from the
        // current coordinates and not kept from when they were set.
        assertNotEquals(polygon.geohash(), out.geohash());
    }
}
