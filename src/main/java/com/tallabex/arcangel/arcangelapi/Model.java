/*
 * Plain data classes that Gson maps to and from the API's JSON, plus two Date adapters. Every
 * class here with field initializers relies on an implicit no-argument constructor, so Gson keeps
 * those defaults for keys missing from the JSON. Gson skips transient fields, so only client code
 * fills them. Geometry travels as GeoJSON-style type and coordinates, and GeometryContainer
 * converts between that longitude-first nesting and Maps LatLng values. CalendarEvent shifts its
 * begin and end between the device's zone and UTC.
 */
package com.tallabex.arcangel.arcangelapi;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.tallabex.arcangel.apputil.Hasher;
import com.tallabex.arcangel.apputil.InventoryManager;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Model {

    /**
     * Nested parts start as empty objects and lists, so keys absent from the JSON leave them
     * non-null. An explicit JSON null still replaces them.
     */
    public static class Profile {
        public String id;
        public com.tallabex.arcangel.arcangelapi.Model.Parts.Auths auths = new com.tallabex.arcangel.arcangelapi.Model.Parts.Auths();
        public com.tallabex.arcangel.arcangelapi.Model.ProfileAttributes attributes = new com.tallabex.arcangel.arcangelapi.Model.ProfileAttributes();
        public String status;
        public com.tallabex.arcangel.arcangelapi.Model.Parts.Subscription subscription = new com.tallabex.arcangel.arcangelapi.Model.Parts.Subscription();
        public com.tallabex.arcangel.arcangelapi.Model.Parts.Location location = new com.tallabex.arcangel.arcangelapi.Model.Parts.Location();
        public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Installation> installations = new ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Installation>();
        public Date createdAt;
        public Date updatedAt;

        public Parts.Phonenumber supportNumber;

        public ArrayList<String> permissions = new ArrayList<String>();
        public ArrayList<String> organizations = new ArrayList<String>();
    }

    /**
     * Only emergencyContacts starts non-null here; phone and each contact use the Phonenumber
     * shape.
     */
    public static class ProfileAttributes {
        public String name;
        public Date dob;
        public com.tallabex.arcangel.arcangelapi.Model.Parts.Phonenumber phone;
        public String email;
        public String address;
        public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Phonenumber> emergencyContacts = new ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Phonenumber>();
        public String country;
        public String company;
        public String medical;
        public String photo;
        public Date createdAt;
        public Date updatedAt;
    }


    /**
     * Reuses ProfileAttributes for its attributes, which start as an empty instance.
     */
    public static class Organization {
        public String id;
        public String title;
        public String type;
        public com.tallabex.arcangel.arcangelapi.Model.ProfileAttributes attributes = new com.tallabex.arcangel.arcangelapi.Model.ProfileAttributes();
    }

    public static class Parts {

        public static class Installation {
            public String id;
            public InstallationBuild build = new InstallationBuild();
            public InstallationAttributes attributes = new InstallationAttributes();
            public String system;
            public boolean gps;
            public boolean nfc;
            public String pushToken;
            public String androidPushToken;
        }

        public static class InstallationAttributes {
            public String systemName;
            public String systemVersion;
            public String deviceModel;
            public String deviceName;
        }

        public static class InstallationBuild {
            public String packageName;
            public String version;
            public long buildAt;
        }


        /**
         * lat and lon are strings. position is a separate GeometryContainer and stays null unless
         * the JSON supplies it.
         */
        public static class Location {
            public String lat;
            public String lon;
            public float speed;
            public float accuracy;
            public Date fixTime;
            public String provider;
            public boolean isMocked;
            public Date createdAt;
            public String mgrs;
            public com.tallabex.arcangel.arcangelapi.Model.Parts.GeometryContainer position;
        }


        /**
         * lockedOut defaults to false and membership to true when the JSON omits them, while prime
         * and pro fall back to false as primitives.
         */
        public static class Subscription {
            public boolean prime;
            public boolean pro;
            public boolean lockedOut = false;
            public Date expiration;
            public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Receipt> receipts = new ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Receipt>();
            public boolean membership = true;
        }

        public static class Receipt {
            public String store;
            public InventoryManager.PurchaseContainer receipt;
            public Date createdAt;
        }


        /**
         * Every provider slot starts as an empty Auth, so reading auths.google.token gives null
         * rather than throwing when the JSON lacks that provider.
         */
        public static class Auths {
            public com.tallabex.arcangel.arcangelapi.Model.Parts.Auth google = new com.tallabex.arcangel.arcangelapi.Model.Parts.Auth();
            public com.tallabex.arcangel.arcangelapi.Model.Parts.Auth twitter = new com.tallabex.arcangel.arcangelapi.Model.Parts.Auth();
            public com.tallabex.arcangel.arcangelapi.Model.Parts.Auth arcangel = new com.tallabex.arcangel.arcangelapi.Model.Parts.Auth();
            public com.tallabex.arcangel.arcangelapi.Model.Parts.Auth facebook = new com.tallabex.arcangel.arcangelapi.Model.Parts.Auth();
            public com.tallabex.arcangel.arcangelapi.Model.Parts.Auth github =new com.tallabex.arcangel.arcangelapi.Model.Parts.Auth();
            public com.tallabex.arcangel.arcangelapi.Model.Parts.Auth parse = new com.tallabex.arcangel.arcangelapi.Model.Parts.Auth();
        }

        public static class Auth {
            public String token;
            public String uid;
            public String hash;
            public String email;
            public Date createdAt;
            public Date updatedAt;
        }

        public static class Phonenumber {
            public String number;
            public String countryCode;
            public boolean smsCapable;
        }

        public static class Point {
            public String lat;
            public String lon;
        }


        public static class Account {
            public String id;
            public String type;
            public com.tallabex.arcangel.arcangelapi.Model.Parts.Installation installation = new com.tallabex.arcangel.arcangelapi.Model.Parts.Installation();
            public Date createdAt;
            public Date updatedAt;
        }


        /**
         * Unlike ProfileAttributes, phone here is a list of Contact entries, and both lists start
         * empty.
         */
        public static class Attributes {
            public String name;
            public Date dob;
            public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Contact> phone = new ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Contact>();
            public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Contact> emergencyContacts = new ArrayList<com.tallabex.arcangel.arcangelapi.Model.Parts.Contact>();
            public String address;
            public String email;
            public String country;
            public Date createdAt;
            public Date updatedAt;
        }

        public static class Contact {
            public String label;
            public String type;
            public String name;
            public String email;
            public Phonenumber phone = new Phonenumber();
            public Date createdAt;
            public Date updatedAt;
        }



        /**
         * events holds further Event objects, so the structure can nest to any depth; every list
         * starts empty.
         */
        public static class Event {
            public String id;
            public String label;
            public String severity;
            public String visibility;
            public String status;
            public Date createdAt;
            public Date updatedAt;
            public String createdBy;
            public GeometryContainer geometry = new GeometryContainer();
            public ArrayList<Safezone> safezones = new ArrayList<Safezone>();
            public ArrayList<Event> events = new ArrayList<Event>();
            public ArrayList<String> attachments = new ArrayList<String>();
        }

        public static class EventUpdate {
            public GeometryContainer geometry = new GeometryContainer();
            public String description;
            public boolean isPublic;
            public String attachment;
            public String createdBy;
            public Date createdAt;
            public Date updatedAt;
            public String approvedBy;
        }


        public static class Perimeter {
            public String label;
            public GeometryContainer geometry = new GeometryContainer();
            public String createdBy;
            public Date createdAt;
            public Date updatedAt;
        }

        public static class Safezone {
            public GeometryContainer geometry = new GeometryContainer();
            public String description;
            public String label;
            public String status;
            public String createdBy;
            public Date createdAt;
            public Date updatedAt;
        }



        /**
         * type names the geometry ("Point" or "Polygon" as set here), and coordinates holds nested
         * lists in longitude, latitude order. Because the field is declared as Object, Gson reads
         * it as ArrayList values holding Double numbers, which the casting accessors below rely
         * on.
         */
        public static class GeometryContainer {
            public String type;
            public Object coordinates;

            //transient fields
            transient private long gh;

            /**
             * Stores the list as given and leaves type unchanged, so type must be set separately
             * for geohash() to take the point branch. The list is read back as [longitude,
             * latitude].
             */
            public void setCoordinatesAsPoint (ArrayList<Double> point) {
                coordinates = point;
            }


            /**
             * Index 1 is latitude and index 0 is longitude, so [151.2, -33.8] becomes
             * LatLng(-33.8, 151.2).
             */
            private com.google.android.gms.maps.model.LatLng pointToLatLng (ArrayList<Double> pt) {
                return new com.google.android.gms.maps.model.LatLng(pt.get(1), pt.get(0));
            }


            /**
             * The cast is unchecked: a polygon value passes it and then fails with
             * ClassCastException when an element is read as a Double. Fewer than two values throws
             * IndexOutOfBoundsException.
             */
            public com.google.android.gms.maps.model.LatLng getCoordinatesAsPoint () {
                ArrayList<Double> pt = (ArrayList<Double>)coordinates;
                return pointToLatLng(pt);
            }


            /**
             * Sets type together with the value. The outer list holds rings, and each ring is a
             * list of [longitude, latitude] pairs.
             */
            public void setCoordinatesAsPolygon (ArrayList<ArrayList<ArrayList<Double>>> polygon) {
                type = "Polygon";
                coordinates = polygon;
            }

            /**
             * Reads only the first ring, GeoJSON's outer boundary, and ignores any further rings.
             * Every vertex maps to a LatLng in order, so a closed ring keeps its repeated closing
             * point.
             */
            public ArrayList<com.google.android.gms.maps.model.LatLng> getCoordinatesAsNHPolygon () {
                ArrayList<ArrayList<Double>> nhPolygon = ((ArrayList<ArrayList<ArrayList<Double>>>)coordinates).get(0);

                ArrayList<com.google.android.gms.maps.model.LatLng> rtn = new ArrayList<com.google.android.gms.maps.model.LatLng>();
                for (ArrayList<Double> pt : nhPolygon){
                    rtn.add(pointToLatLng(pt));
                }

                return rtn;
            }

            /**
             * Example: (-33.8, 151.2) is stored as [151.2, -33.8] with type "Point", the order
             * pointToLatLng reads back.
             */
            public void setCoordinatesAsLatLng (double latitude, double longitude) {
                type = "Point";
                ArrayList<Double> tcoordinates = new ArrayList<Double>();
                tcoordinates.add(longitude);
                tcoordinates.add(latitude);
                coordinates = tcoordinates;
            }


            /**
             * type must be non-null. "Point" hashes the flat pair, and every other value is
             * treated as the nested polygon shape. The result is also cached in the transient gh
             * field.
             */
            public long geohash () {
                if (type.equals("Point")) {
                    gh = Hasher.hash((ArrayList<Double>) coordinates);
                } else {
                    gh = Hasher.hashNested((ArrayList<ArrayList<ArrayList<Double>>>) coordinates);
                }

                return gh;
            }
        }
    }




    /**
     * None of these fields has an initializer, so any key missing from the response leaves its
     * field null.
     */
    public static class Entities {
        public ArrayList<String> inPerimeters;
        public ArrayList<String> inEvents;
        public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Entities_incident> incidents;
        public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Entities_safezone> safezones;
        public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Entities_safezone> orgSafezones;
        public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Entities_userLocation> userLocations;
        public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Entities_perimeter> orgPerimeters;
        public com.tallabex.arcangel.arcangelapi.Model.Entities_permissionMap permissionMap;
    }


    public static class Entities_permissionMap {
        public com.tallabex.arcangel.arcangelapi.Model.Entities_permissionMapMapping events;
    }


    /**
     * Each role holds the list of strings the response gives under that key, or null when absent.
     */
    public static class Entities_permissionMapMapping {
        public ArrayList<String> firstResponder;
        public ArrayList<String> firstResponderAdmin;
        public ArrayList<String> siteAdmin;
        public ArrayList<String> guard;
    }


    /**
     * derivedInIncident, inPerimeter and finalGeoHash are transient, so Gson neither writes nor
     * reads them. After parsing they hold false, false and null until client code sets them.
     */
    public static class Entities_perimeter {
        public String id;
        public String organizationId;
        public ArrayList<String> firstResponderOrgs;
        public String label;
        public String createdBy;
        public Date createdAt;
        public Date updatedAt;
        public Parts.GeometryContainer geometry;
        public String stackParentId;

        //Transient fields
        transient public boolean derivedInIncident = false;
        transient public boolean inPerimeter = false;
        transient public String finalGeoHash;
    }


    public static class Entities_userLocation {
        public String id;
        public Date createdAt;
        public String profileId;
        public String status;
        public String installationId;
        public com.tallabex.arcangel.arcangelapi.Model.Parts.GeometryContainer position;

        //Transient fields
        transient public String finalGeoHash;
    }


    /**
     * The three geometries each start empty and updates starts as an empty list, but
     * affectedPerimeters is null when omitted. canClear, canManageSafezonesAndUpdates and
     * finalGeoHash are transient and never come from JSON.
     */
    public static class Entities_incident {
        public String id;
        public boolean isPublic;
        public String label;
        public String organization;
        public ArrayList<String> firstResponderOrgs;
        public String description;
        public Date createdAt;
        public Date updatedAt;
        public String createdBy;
        public String approvedBy;
        public String status;

        //Transient fields
        public transient boolean canClear = false;
        public transient boolean canManageSafezonesAndUpdates = false;
        public transient String finalGeoHash;


        public Parts.GeometryContainer highGeometry = new Parts.GeometryContainer();
        public Parts.GeometryContainer mediumGeometry = new Parts.GeometryContainer();
        public Parts.GeometryContainer lowGeometry = new Parts.GeometryContainer();
        public ArrayList<com.tallabex.arcangel.arcangelapi.Model.Entities_incidentUpdate> updates = new ArrayList<com.tallabex.arcangel.arcangelapi.Model.Entities_incidentUpdate>();
        public ArrayList<com.tallabex.arcangel.arcangelapi.Model.AffectedPerimeter> affectedPerimeters;
        public String parentPerimeter;
    }


    public static class AffectedPerimeter {
        public String perimeterId;
    }


    /**
     * canManage, finalGeoHash and parentIncidentId are transient, so they are filled only by
     * client code, for example to link an update back to its incident id.
     */
    public static class Entities_incidentUpdate {
        public String id;
        public boolean officialUpdate;
        public boolean isPublic;
        public Parts.GeometryContainer geometry = new Parts.GeometryContainer();

        public String description;
        public String attachment;
        public Date createdAt;
        public Date updatedAt;
        public String createdBy;
        public String approvedBy;
        public String rejectedBy;

        //Transient fields
        transient public boolean canManage = false;
        transient public String finalGeoHash;
        transient public String parentIncidentId;
    }




    /**
     * isActive is a boxed Boolean, so unlike the primitive flags it stays null when the JSON omits
     * it. finalGeoHash is transient even though it sits among the serialized fields.
     */
    public static class Entities_safezone {
        public String id;
        public String description;
        public ArrayList<String> firstResponderOrgs;
        public String label;
        public Parts.GeometryContainer geometry = new Parts.GeometryContainer();
        public String parentSafezone;
        public String createdBy;
        public Date createdAt;
        public Date updatedAt;
        public Boolean isActive;
        public String organizationId;
        public String eventId;
        public transient String finalGeoHash;
        public String approvedBy;


        transient public boolean derivedInIncident = false;
        transient public boolean canManage = false;
    }





    /**
     * Defaults apply when the response omits a field: nearIncident false, nearBeacons true.
     */
    public static class SaveLocationStatusResponse {
        public boolean nearIncident = false;
        public boolean nearBeacons = true;
    }



    public static class S3Token {
        public String signedUrl;
        public String url;
    }


    /**
     * Turns a JSON date string into a Date. A ParseException is rewrapped as Gson's
     * JsonParseException with the original kept as its cause.
     */
    public static class GsonDateDeSerializer implements JsonDeserializer<Date> {
        /**
         * The quoted 'Z' matches a literal Z character rather than being parsed as a zone offset.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // getAsJsonPrimitive throws an unchecked IllegalStateException for a JSON object
                // or array, so that case bypasses the catch below.
                return parseDate (json.getAsJsonPrimitive().getAsString());
            } catch (ParseException ex) {
                throw new JsonParseException(ex.getMessage(), ex);
            }
        }

        // falls back to epoch milliseconds when the string isn't in the ISO format
        private Date parseDate (String dateString) throws ParseException {
            // Null or blank input yields null. A numeric string such as "0" fails the pattern and
            // becomes the epoch instant. A string in neither form throws NumberFormatException
            // from parseLong, which the ParseException catch in deserialize does not handle.
            Date date = null;
            if (dateString != null && dateString.trim().length() > 0) {
                try {
                    date = dateFormat.parse(dateString);
                } catch (ParseException pe) {
                    date = new Date(Long.parseLong(dateString));
                }
            }

            return date;
        }
    }


    /**
     * Writes the same pattern the deserializer tries first. A null Date produces a null element
     * instead of a string.
     */
    public static class GsonDateSerializer implements JsonSerializer<Date> {
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return src == null ? null : new JsonPrimitive(dateFormat.format(src));
        }
    }


    public static class Notification {
        public String id;
        public String toProfileId;
        public String guid;
        public String title;
        public String body;
        public boolean read;
        public boolean deleted;
        public ArrayList<String> attachments = new ArrayList<String>();
        public Date createdAt;
    }



    public static class About {
        public String privacyUrl;
        public String aboutUrl;
        public String eulaUrl;
        public String openSourceAndroidUrl;
        public String openSourceiOSUrl;
        public com.tallabex.arcangel.arcangelapi.Model.AboutMinimumVersion minimumVersion;
    }


    /**
     * iOS is a string while Android is an int, which reads as 0 when the key is missing.
     */
    public static class AboutMinimumVersion {
        public String iOS;
        public int Android;
    }


    public static class ApiQueryResponse {

    }


    /**
     * fullStack is a primitive, so it is always serialized, as false unless set.
     */
    public static class PerimeterActiviation {
        public String label;
        public String description;
        public String installationId;
        public boolean fullStack = false;
    }



    public static class NewIncidentSafezone {
        public String label;
        public String description;
        public ArrayList<Double> center;
        public float radius;

        //use default if not specified
        public boolean isActive = true;
    }


    public static class PartialIncident {
        public String status;
        public String label;
        public String description;
    }

    /**
     * Under Gson's default settings null fields are left out of the JSON, but primitive flags such
     * as isActive here and isPublic and officialUpdate below are always written, as false if
     * unset.
     */
    public static class PartialSafezone {
        public com.tallabex.arcangel.arcangelapi.Model.Parts.GeometryContainer geometry;
        public String label;
        public String description;
        public boolean isActive;
    }


    public static class PartialIncidentUpdate {
        public String description;
        public com.tallabex.arcangel.arcangelapi.Model.Parts.GeometryContainer geometry;
        public String attachment;
        public boolean isPublic;
        public String approvedBy;
        public String rejectedBy;
        public boolean officialUpdate;
    }


    /**
     * fixTime is a long rather than a Date, so it is sent as a number and never goes through the
     * Date adapters. beacons is null unless filled.
     */
    public static class UserLocationAndStatusUpdate {
        public String installationId;
        public double latitude;
        public double longitude;
        public double altitude;
        public float accuracy;
        public float speed;
        public float bearing;
        public long fixTime;
        public String status;
        public ArrayList<beacon> beacons;
    }



    /**
     * Example: proximityUUID "U", major 3 and minor 7 give the id "U:3:7"; distance is stored
     * unchanged.
     */
    public static class beacon {
        public String id;
        public double distance;

        public beacon(String proximityUUID, int major, int minor, double dist) {
            this.id = proximityUUID+":"+major+":"+minor;
            this.distance = dist;
        }
    }


    /**
     * calendarPlatform is sent as "android" unless changed. The transient flags and fullEventId
     * are set by client code, never by JSON.
     */
    public static class CalendarEvent {
        public String id;
        public Date begin;
        public Date end;
        public String title;
        public String description;

        public String eventLocation;

        public ArrayList<CalendarEventAttendee> attendees;
        public ArrayList<CalendarEmergencyContact> emergencyContacts;

        public String calendarPlatform = "android";
        public String nativeId;
        public String nativeCalendarId;

        public Date createdAt;
        public Date updatedAt;
        public String profileId;

        //transient fields
        public transient boolean hasAttendees = false;
        public transient boolean allDay = false;
        public transient boolean isRecurring = false;
        public transient String fullEventId;
        public transient boolean isProtected = false;
        public transient boolean isActive = false;


        /**
         * Moves begin and end from device wall-clock time to UTC by subtracting the default zone's
         * offset at each instant. Both fields must be non-null, and each call shifts them again,
         * so calling it twice double-shifts.
         */
        public void devToUtc () {
            begin = devToUtcInternal(begin);
            end = devToUtcInternal(end);
        }


        /**
         * Adds the offset, the reverse of devToUtcInternal. Example: with the device at UTC+2 the
         * offset is 7,200,000 ms, so a Date at 10:00 UTC becomes one whose UTC fields read 12:00.
         */
        private static Date displayDate (Date input) {
            long offset = TimeZone.getDefault().getOffset(input.getTime());
            return new Date (input.getTime() + offset);
        }

        private static Date devToUtcInternal (Date input) {
            long offset = TimeZone.getDefault().getOffset(input.getTime());
            return new Date (input.getTime() - offset);
        }

        /**
         * All-day events return the stored value unshifted, while timed events are moved forward
         * by the device offset.
         */
        public Date displayBegin () {
            return allDay ? begin : displayDate(begin);
        }

        public Date displayEnd () {
            return allDay ? end : displayDate(end);
        }
    }


    public static class CalendarEventAttendee {
        public String name;
        public String email;
        public int status;
    }


    public static class CalendarEmergencyContact {
        public String name;
        public com.tallabex.arcangel.arcangelapi.Model.Parts.Phonenumber number;
    }


    public static class FutureProtectedEvents {

        public Date timeOfRequest;
        public ArrayList<CalendarEvent> protectedEvents;

    }


    /**
     * clearAll is a primitive, so it is always serialized, as false by default.
     */
    public static class FutureProtectedEventsUpsert {

        public Date lastUpdateFromServer;
        public ArrayList<CalendarEvent> protectedEvents;
        public boolean clearAll = false;
    }


    /**
     * Copies a Maps LatLng into two plain doubles that serialize as named latitude and longitude
     * fields.
     */
    public static class LatLng {
        public double latitude;
        public double longitude;

        public LatLng (com.google.android.gms.maps.model.LatLng latlng) {
            this.latitude = latlng.latitude;
            this.longitude = latlng.longitude;
        }
    }


    public static class ActiveEventsResponse {
        public ArrayList<CalendarEvent> items;
    }


    public static class UsersInEvent {
        public int count;
        public ArrayList<Profile> items;
    }


    public static class ProCallResponse {
        public String id;
        public Parts.Phonenumber supportNumber;
    }


}
