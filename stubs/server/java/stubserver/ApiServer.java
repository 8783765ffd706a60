/*
 * Stand-in for the ArcAngel API server (not the real service): a small HTTPS server on localhost that the app
 * and its tests talk to. It loads one organisation, its users, perimeters, safezones, beacons, news items and the
 * About document from stubs/server/seed.json, keeps all state in memory, and serves the calls that
 * arcangelapi.Client and ArcAngelAccount make. Plain JDK (com.sun.net.httpserver) and Gson; TLS with the
 * self-signed localhost certificate that build-res.sh makes (target/stub-server.jks).
 * Start: ApiServer.start(0) in tests (getPort(), getHost(), stop()), or
 *        java stubserver.ApiServer [port] [keystore] [seed] from the command line.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    /** The app's wire format: the JVM's default zone, with 'Z' as a literal character. */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    public static final String DEFAULT_KEYSTORE = "target/stub-server.jks";
    /** The incident roles that make up the permission map of /me/entities. */
    private static final String[] EVENT_ROLES = {"firstResponder", "firstResponderAdmin", "siteAdmin", "guard"};
    private static final double MILE = 1609.344;
    /** Margins in metres of the medium and low incident rings around the perimeter's polygon. */
    private static final double MEDIUM_MARGIN = 250, LOW_MARGIN = 1000, BEACON_RANGE = 100;

    /** A user with the server-side data that is never sent as is (credentials, roles). */
    static class User {
        String id, username, password, googleToken, status = "unknown", createdAt, updatedAt;
        List<String> roles = new ArrayList<>(), orgs = new ArrayList<>();
        JsonObject attributes, subscription, location;
        Map<String, JsonObject> installations = new LinkedHashMap<>();
        JsonArray calendar = new JsonArray();
        List<JsonObject> checkIns = new ArrayList<>();
    }

    /** An answer: status, content type and bytes. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A request past the router's first step. */
    static class Request {
        String method;
        String[] path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        Headers headers;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final ExecutorService executor;
    private int nextId = 1;

    private final Map<String, JsonObject> orgs = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JsonObject> perimeters = new LinkedHashMap<>();
    private final Map<String, JsonObject> orgSafezones = new LinkedHashMap<>();
    private final Map<String, JsonObject> incidentSafezones = new LinkedHashMap<>();
    private final Map<String, JsonObject> beacons = new LinkedHashMap<>();
    private final Map<String, JsonObject> incidents = new LinkedHashMap<>();
    private final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    private final Map<String, JsonObject> userLocations = new LinkedHashMap<>();
    private final Map<String, String> s3Signatures = new HashMap<>();
    private final Map<String, Reply> s3Files = new HashMap<>();
    private JsonObject about;
    /** Held by a test, as a slow network: the users of an event reach the app only once it lets go. */
    public final Object eventUsers = new Object();

    public ApiServer(int port, String keystorePath, String seedPath) throws Exception {
        loadSeed(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8))
                .getAsJsonObject());
        char[] password = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(keystorePath), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    /** Starts a server on the given port (0: a free one) with the default keystore and seed. */
    public static ApiServer start(int port) throws Exception {
        return new ApiServer(port, defaultKeystore(), System.getProperty("stub.seed", DEFAULT_SEED)).start();
    }

    /** The keystore named by stub.keystore, else the JVM's trust store (the same file), else target/. */
    public static String defaultKeystore() {
        return System.getProperty("stub.keystore", System.getProperty("javax.net.ssl.trustStore", DEFAULT_KEYSTORE));
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Host and port as the app's server setting takes them (it prepends https://). */
    public String getHost() {
        return "localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The check-ins a user sent (PUT /me/calendarEvents/checkIn); the API never gives them back. */
    public synchronized List<JsonObject> getCheckIns(String userId) {
        return new ArrayList<>(users.get(userId).checkIns);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String keystore = args.length > 1 ? args[1] : defaultKeystore();
        String seed = args.length > 2 ? args[2] : DEFAULT_SEED;
        ApiServer s = new ApiServer(port, keystore, seed).start();
        System.out.println("ArcAngel stub API server on https://" + s.getHost());
    }

    // ---------------------------------------------------------------------------------------- seed

    private void loadSeed(JsonObject seed) {
        String now = now();
        for (JsonElement e : seed.getAsJsonArray("organizations")) {
            orgs.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = str(o, "id");
            u.username = str(o, "username");
            u.password = str(o, "password");
            u.googleToken = str(o, "googleToken");
            o.getAsJsonArray("roles").forEach(r -> u.roles.add(r.getAsString()));
            o.getAsJsonArray("organizations").forEach(r -> u.orgs.add(r.getAsString()));
            u.attributes = o.getAsJsonObject("attributes");
            u.attributes.addProperty("createdAt", now);
            u.attributes.addProperty("updatedAt", now);
            u.subscription = o.getAsJsonObject("subscription");
            u.subscription.add("receipts", new JsonArray());
            u.createdAt = now;
            u.updatedAt = now;
            users.put(u.id, u);
            JsonObject last = o.getAsJsonObject("lastLocation");
            if (last != null) {
                saveLocation(u, last);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("perimeters")) {
            JsonObject o = e.getAsJsonObject();
            stamp(o, null);
            perimeters.put(str(o, "id"), o);
        }
        for (JsonElement e : seed.getAsJsonArray("safezones")) {
            JsonObject o = e.getAsJsonObject();
            stamp(o, null);
            orgSafezones.put(str(o, "id"), o);
        }
        for (JsonElement e : seed.getAsJsonArray("beacons")) {
            beacons.put(str(e.getAsJsonObject(), "id").toLowerCase(), e.getAsJsonObject());
        }
        // A news item without toProfileId goes to every user of the organisation; the seed lists older items first.
        JsonArray news = seed.getAsJsonArray("notifications");
        for (int i = 0; i < news.size(); i++) {
            JsonObject n = news.get(i).getAsJsonObject();
            String created = format(new Date(System.currentTimeMillis() - (news.size() - i) * 3600_000L));
            for (User u : users.values()) {
                String to = str(n, "toProfileId");
                if (to == null ? u.orgs.contains(str(n, "organizationId")) : to.equals(u.id)) {
                    JsonObject item = n.deepCopy();
                    item.remove("organizationId");
                    item.addProperty("id", str(n, "id") + (to == null ? "-" + u.id : ""));
                    item.addProperty("toProfileId", u.id);
                    item.addProperty("guid", newId("guid"));
                    item.addProperty("read", false);
                    item.addProperty("deleted", false);
                    item.addProperty("createdAt", created);
                    notifications.put(str(item, "id"), item);
                }
            }
        }
        about = seed.getAsJsonObject("about");
    }

    // ------------------------------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < r.path.length; i++) {
                r.path[i] = URLDecoder.decode(r.path[i], StandardCharsets.UTF_8);
            }
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            r.body = ex.getRequestBody().readAllBytes();
            r.headers = ex.getRequestHeaders();
            if (r.path.length == 3 && r.path[0].equals("event") && r.path[2].equals("users")) {
                synchronized (eventUsers) { // a test that holds it keeps this answer back
                }
            }
            synchronized (this) {
                reply = route(r);
            }
        } catch (IllegalStateException | UnsupportedOperationException | NullPointerException
                | NumberFormatException | com.google.gson.JsonParseException e) {
            reply = error(400, "bad request: " + e);
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Request r) {
        if (is(r, "POST", "auth", "google")) {
            User u = users.values().stream().filter(x -> x.googleToken != null
                    && x.googleToken.equals(str(body(r), "token"))).findFirst().orElse(null);
            return signIn(u);
        }
        if (is(r, "POST", "auth", "arcangel")) {
            Map<String, String> form = new HashMap<>();
            parseForm(new String(r.body, StandardCharsets.UTF_8), form);
            User u = users.values().stream().filter(x -> x.username != null && x.username.equals(form.get("username"))
                    && x.password != null && x.password.equals(form.get("password"))).findFirst().orElse(null);
            return signIn(u);
        }
        if (is(r, "PUT", "s3", "*")) {
            String sig = s3Signatures.get(r.path[1]);
            if (sig == null || !sig.equals(r.query.get("signature"))) {
                return error(403, "bad signature");
            }
            String type = r.headers.getFirst("Content-Type");
            s3Files.put(r.path[1], new Reply(200, type != null ? type : "application/octet-stream", r.body));
            return ok(new JsonObject());
        }
        if (is(r, "GET", "s3", "*")) {
            Reply file = s3Files.get(r.path[1]);
            return file != null ? file : error(404, "no such file");
        }

        String auth = r.headers.getFirst("Authorization");
        User u = auth != null && auth.startsWith("Bearer ") ? users.get(tokens.get(auth.substring(7).trim())) : null;
        if (u == null) {
            return error(401, "not signed in");
        }
        if (is(r, "GET", "about")) {
            return ok(about);
        }
        if (is(r, "GET", "me", "profile")) {
            return ok(profile(u, true));
        }
        if (is(r, "PUT", "me", "profile", "attributes")) {
            JsonObject a = body(r);
            a.add("createdAt", u.attributes.get("createdAt"));
            a.addProperty("updatedAt", now());
            u.attributes = a;
            return touch(u);
        }
        if (is(r, "POST", "me", "receipt")) {
            JsonObject receipt = body(r);
            receipt.addProperty("createdAt", now());
            u.subscription.getAsJsonArray("receipts").add(receipt);
            return touch(u);
        }
        if (is(r, "PUT", "me", "installation", "*")) {
            JsonObject inst = body(r);
            inst.addProperty("id", r.path[2]);
            u.installations.put(r.path[2], inst);
            return touch(u);
        }
        if (is(r, "POST", "me", "procall", "*")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", newId("procall"));
            o.add("supportNumber", supportNumber(u));
            return ok(o);
        }
        if (is(r, "POST", "me", "location")) {
            return ok(saveLocation(u, body(r)));
        }
        if (is(r, "GET", "me", "entities", "*", "*", "*")) {
            return ok(entities(u, Double.parseDouble(r.path[2]), Double.parseDouble(r.path[3]), r.query));
        }
        if (is(r, "GET", "me", "s3", "*")) {
            String name = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "." + r.path[2];
            String sig = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            s3Signatures.put(name, sig);
            JsonObject o = new JsonObject();
            o.addProperty("signedUrl", "https://" + getHost() + "/s3/" + name + "?signature=" + sig);
            o.addProperty("url", "https://" + getHost() + "/s3/" + name);
            return ok(o);
        }
        if (is(r, "POST", "me", "event", "*", "safezone")) {
            JsonObject incident = incidentFor(u, r.path[2]);
            if (incident == null) {
                return error(404, "no such incident");
            }
            JsonObject b = body(r);
            JsonArray c = b.getAsJsonArray("center");
            JsonObject sz = new JsonObject();
            sz.addProperty("id", newId("sz"));
            sz.addProperty("label", str(b, "label"));
            sz.addProperty("description", str(b, "description"));
            sz.add("geometry", circle(c.get(0).getAsDouble(), c.get(1).getAsDouble(), b.get("radius").getAsDouble() * MILE));
            sz.addProperty("isActive", !b.has("isActive") || b.get("isActive").getAsBoolean());
            sz.addProperty("organizationId", str(incident, "organization"));
            sz.addProperty("eventId", str(incident, "id"));
            stamp(sz, u);
            incidentSafezones.put(str(sz, "id"), sz);
            return ok(sz);
        }
        if (is(r, "POST", "me", "organization", "*", "perimeter", "*")) {
            JsonObject perimeter = perimeters.get(r.path[4]);
            if (!u.orgs.contains(r.path[2]) || perimeter == null || !r.path[2].equals(str(perimeter, "organizationId"))) {
                return error(404, "no such perimeter");
            }
            if (!manager(u)) {
                return error(403, "not a perimeter manager");
            }
            return ok(raiseIncident(u, perimeter, body(r)));
        }
        if (is(r, "GET", "me", "notifications")) {
            JsonArray items = new JsonArray();
            notifications.values().stream().filter(n -> u.id.equals(str(n, "toProfileId"))
                    && !n.get("deleted").getAsBoolean())
                    .sorted((a, b) -> parse(b.get("createdAt")).compareTo(parse(a.get("createdAt")))).forEach(items::add);
            return ok(list(items));
        }
        if (is(r, "PUT", "me", "notifications", "*") || is(r, "DELETE", "me", "notifications", "*")) {
            JsonObject n = notifications.get(r.path[2]);
            if (n == null || !u.id.equals(str(n, "toProfileId"))) {
                return error(404, "no such notification");
            }
            n.addProperty(r.method.equals("PUT") ? "read" : "deleted", true);
            return ok(new JsonObject());
        }
        if (is(r, "GET", "me", "calendarEvents", "android")) {
            JsonObject o = new JsonObject();
            o.addProperty("timeOfRequest", now());
            o.add("protectedEvents", begun(u.calendar, false));
            return ok(o);
        }
        if (is(r, "PUT", "me", "calendarEvents", "android")) {
            JsonObject b = body(r);
            JsonArray events = b.has("protectedEvents") && !(b.has("clearAll") && b.get("clearAll").getAsBoolean())
                    ? b.getAsJsonArray("protectedEvents") : new JsonArray();
            for (JsonElement e : events) {
                JsonObject ev = e.getAsJsonObject();
                if (str(ev, "id") == null) {
                    ev.addProperty("id", newId("cal"));
                }
                ev.addProperty("profileId", u.id);
                ev.addProperty("begin", format(parse(ev.get("begin"))));
                ev.addProperty("end", format(parse(ev.get("end"))));
                stamp(ev, null);
            }
            // Only the events that have not begun are replaced; those that have stay stored.
            JsonArray kept = begun(u.calendar, true);
            kept.addAll(begun(events, false));
            u.calendar = kept;
            return ok(new JsonObject());
        }
        if (is(r, "GET", "me", "calendarEvents", "android", "active")) {
            long now = eventNow();
            JsonArray items = new JsonArray();
            for (JsonElement e : u.calendar) {
                Date begin = parse(e.getAsJsonObject().get("begin")), end = parse(e.getAsJsonObject().get("end"));
                if (begin != null && end != null && begin.getTime() <= now && now < end.getTime()) {
                    items.add(e);
                }
            }
            JsonObject o = new JsonObject();
            o.add("items", items);
            return ok(o);
        }
        if (is(r, "PUT", "me", "calendarEvents", "checkIn")) {
            JsonObject b = body(r);
            b.addProperty("createdAt", now());
            u.checkIns.add(b);
            return ok(new JsonObject());
        }
        if (is(r, "PUT", "event", "*")) {
            JsonObject incident = incidentFor(u, r.path[1]);
            if (incident == null) {
                return error(404, "no such incident");
            }
            JsonObject b = body(r);
            copy(b, incident, "status", "label", "description");
            incident.addProperty("updatedAt", now());
            return ok(new JsonObject());
        }
        if (is(r, "POST", "event", "*", "update")) {
            JsonObject incident = incidentFor(u, r.path[1]);
            if (incident == null) {
                return error(404, "no such incident");
            }
            JsonObject b = body(r);
            JsonObject update = new JsonObject();
            update.addProperty("id", newId("upd"));
            // A report without a usable geometry is placed at the reporter's last position.
            JsonObject g = b.has("geometry") ? b.getAsJsonObject("geometry") : null;
            if (g == null || str(g, "type") == null) {
                g = u.location != null ? u.location.getAsJsonObject("position").deepCopy() : null;
            }
            if (g == null) {
                return error(400, "geometry required");
            }
            update.add("geometry", g);
            update.addProperty("description", str(b, "description"));
            update.addProperty("isPublic", b.has("isPublic") && b.get("isPublic").getAsBoolean());
            update.addProperty("attachment", str(b, "attachment"));
            update.addProperty("officialUpdate", false);
            update.add("approvedBy", null);
            update.add("rejectedBy", null);
            stamp(update, u);
            incident.getAsJsonArray("updates").add(update);
            incident.addProperty("updatedAt", now());
            return ok(update);
        }
        if (is(r, "PUT", "event", "*", "update", "*")) {
            JsonObject incident = incidentFor(u, r.path[1]);
            JsonObject update = null;
            for (JsonElement e : incident == null ? new JsonArray() : incident.getAsJsonArray("updates")) {
                if (r.path[3].equals(str(e.getAsJsonObject(), "id"))) {
                    update = e.getAsJsonObject();
                }
            }
            if (update == null) {
                return error(404, "no such update");
            }
            JsonObject b = body(r);
            copy(b, update, "description", "geometry", "attachment", "isPublic", "officialUpdate");
            update.add("approvedBy", b.get("approvedBy"));
            update.add("rejectedBy", b.get("rejectedBy"));
            update.addProperty("updatedAt", now());
            incident.addProperty("updatedAt", now());
            return ok(new JsonObject());
        }
        if (is(r, "PUT", "event", "*", "safezone", "*")) {
            JsonObject sz = incidentSafezones.get(r.path[3]);
            if (incidentFor(u, r.path[1]) == null || sz == null || !r.path[1].equals(str(sz, "eventId"))) {
                return error(404, "no such safezone");
            }
            copy(body(r), sz, "geometry", "label", "description", "isActive");
            sz.addProperty("updatedAt", now());
            return ok(new JsonObject());
        }
        if (is(r, "PUT", "organization", "*", "safezones", "*")) {
            JsonObject sz = orgSafezones.get(r.path[3]);
            if (!u.orgs.contains(r.path[1]) || sz == null || !r.path[1].equals(str(sz, "organizationId"))) {
                return error(404, "no such safezone");
            }
            copy(body(r), sz, "geometry", "label", "description", "isActive");
            sz.addProperty("updatedAt", now());
            return ok(new JsonObject());
        }
        if (is(r, "GET", "event", "*", "users")) {
            JsonObject incident = incidentFor(u, r.path[1]);
            if (incident == null) {
                return error(404, "no such incident");
            }
            JsonArray items = new JsonArray();
            users.values().stream().filter(x -> x.orgs.contains(str(incident, "organization")))
                    .forEach(x -> items.add(profile(x, false)));
            return ok(list(items));
        }
        if (is(r, "GET", "organization", "*")) {
            JsonArray items = new JsonArray();
            JsonObject org = orgs.get(r.path[1]);
            if (org != null) {
                JsonObject o = new JsonObject();
                copy(org, o, "id", "title", "type", "attributes");
                items.add(o);
            }
            return ok(list(items));
        }
        if (is(r, "GET", "profile", "*")) {
            JsonArray items = new JsonArray();
            if (users.containsKey(r.path[1])) {
                items.add(profile(users.get(r.path[1]), false));
            }
            return ok(list(items));
        }
        return error(404, "no such call: " + r.method + " /" + String.join("/", r.path));
    }

    // ------------------------------------------------------------------------------------ the work

    private Reply signIn(User u) {
        if (u == null) {
            return error(401, "unknown credentials");
        }
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong());
        tokens.put(token, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return ok(o);
    }

    /** The signed-in user's own profile (self), or the part of it others may see. */
    private JsonObject profile(User u, boolean self) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.add("attributes", u.attributes);
        o.addProperty("status", u.status);
        o.add("organizations", gson.toJsonTree(u.orgs));
        o.addProperty("createdAt", u.createdAt);
        o.addProperty("updatedAt", u.updatedAt);
        if (self) {
            JsonArray permissions = new JsonArray();
            u.roles.forEach(role -> permissions.add(role.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase()));
            o.add("permissions", permissions);
            o.add("subscription", u.subscription);
            o.add("supportNumber", supportNumber(u));
            o.add("installations", gson.toJsonTree(new ArrayList<>(u.installations.values())));
            if (u.location != null) {
                o.add("location", u.location);
            }
        }
        return o;
    }

    /**
     * Whether the user manages the organisation's perimeters and safezones: a role whose permission makes the app's
     * profile privileged (an admin, guard or responder role).
     */
    private static boolean manager(User u) {
        return u.roles.stream().anyMatch(role -> role.matches("(?i).*(admin|guard|responder|superuser).*"));
    }

    /**
     * The present as protected events give their times: the device's wall-clock times shifted by its zone offset
     * (CalendarEvent.devToUtc), so the present is shifted the same way before it is compared with them.
     */
    private static long eventNow() {
        long now = System.currentTimeMillis();
        return now - TimeZone.getDefault().getOffset(now);
    }

    /** The protected events that have begun, or those that have not. */
    private JsonArray begun(JsonArray events, boolean begun) {
        JsonArray rtn = new JsonArray();
        for (JsonElement e : events) {
            Date begin = parse(e.getAsJsonObject().get("begin"));
            if ((begin != null && begin.getTime() <= eventNow()) == begun) {
                rtn.add(e);
            }
        }
        return rtn;
    }

    private Reply touch(User u) {
        u.updatedAt = now();
        return ok(new JsonObject());
    }

    private JsonElement supportNumber(User u) {
        JsonObject org = u.orgs.isEmpty() ? null : orgs.get(u.orgs.get(0));
        return org != null ? org.get("supportNumber") : null;
    }

    /** Stores a UserLocationAndStatusUpdate (or a seed's lastLocation) and says what is near it. */
    private JsonObject saveLocation(User u, JsonObject b) {
        double lat = b.get("latitude").getAsDouble(), lng = b.get("longitude").getAsDouble();
        String now = now();
        if (str(b, "status") != null) {
            u.status = str(b, "status");
        }
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", String.valueOf(lat));
        loc.addProperty("lon", String.valueOf(lng));
        loc.addProperty("speed", b.has("speed") ? b.get("speed").getAsFloat() : 0);
        loc.addProperty("accuracy", b.has("accuracy") ? b.get("accuracy").getAsFloat() : 0);
        loc.addProperty("fixTime", b.has("fixTime") ? format(new Date(b.get("fixTime").getAsLong())) : now);
        loc.addProperty("createdAt", now);
        loc.add("position", point(lat, lng));
        u.location = loc;
        JsonObject ul = new JsonObject();
        ul.addProperty("id", newId("loc"));
        ul.addProperty("createdAt", now);
        ul.addProperty("profileId", u.id);
        ul.addProperty("status", u.status);
        ul.addProperty("installationId", str(b, "installationId"));
        ul.add("position", point(lat, lng));
        userLocations.put(u.id, ul);

        JsonObject answer = new JsonObject();
        answer.addProperty("nearIncident", openIncidents(u).stream()
                .anyMatch(i -> contains(i.getAsJsonObject("lowGeometry"), lat, lng)));
        boolean nearBeacons = false;
        for (JsonObject beacon : beacons.values()) {
            if (u.orgs.contains(str(beacon, "organizationId"))) {
                nearBeacons |= metres(lat, lng, beacon.get("latitude").getAsDouble(),
                        beacon.get("longitude").getAsDouble()) <= BEACON_RANGE;
                for (JsonElement seen : b.has("beacons") ? b.getAsJsonArray("beacons") : new JsonArray()) {
                    nearBeacons |= str(beacon, "id").equalsIgnoreCase(str(seen.getAsJsonObject(), "id"));
                }
            }
        }
        answer.addProperty("nearBeacons", nearBeacons);
        return answer;
    }

    private JsonObject entities(User u, double lat, double lng, Map<String, String> query) {
        // The device's position and the positions of the seeded beacons it reports.
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{lat, lng});
        for (int i = 0; query.containsKey("beaconId" + i); i++) {
            JsonObject beacon = beacons.get(query.get("beaconId" + i).toLowerCase());
            if (beacon != null && u.orgs.contains(str(beacon, "organizationId"))) {
                points.add(new double[]{beacon.get("latitude").getAsDouble(), beacon.get("longitude").getAsDouble()});
            }
        }
        List<JsonObject> open = openIncidents(u);
        JsonArray incidentsOut = new JsonArray(), safezones = new JsonArray(), inEvents = new JsonArray();
        for (JsonObject i : open) {
            incidentsOut.add(i);
            if (points.stream().anyMatch(pt -> contains(i.getAsJsonObject("lowGeometry"), pt[0], pt[1]))) {
                inEvents.add(str(i, "id"));
            }
            incidentSafezones.values().stream().filter(s -> str(i, "id").equals(str(s, "eventId"))).forEach(safezones::add);
        }
        JsonArray orgSz = new JsonArray(), orgPerimeters = new JsonArray(), inPerimeters = new JsonArray();
        // The app takes the organisation's safezones and perimeters as the ones this user manages.
        orgSafezones.values().stream().filter(s -> manager(u) && u.orgs.contains(str(s, "organizationId"))).forEach(orgSz::add);
        for (JsonObject p : perimeters.values()) {
            if (manager(u) && u.orgs.contains(str(p, "organizationId"))) {
                orgPerimeters.add(p);
                if (points.stream().anyMatch(pt -> contains(p.getAsJsonObject("geometry"), pt[0], pt[1]))) {
                    inPerimeters.add(str(p, "id"));
                }
            }
        }
        JsonArray located = new JsonArray();
        for (JsonObject loc : userLocations.values()) {
            User other = users.get(str(loc, "profileId"));
            JsonArray c = loc.getAsJsonObject("position").getAsJsonArray("coordinates");
            if (open.stream().anyMatch(i -> other.orgs.contains(str(i, "organization"))
                    && contains(i.getAsJsonObject("lowGeometry"), c.get(1).getAsDouble(), c.get(0).getAsDouble()))) {
                located.add(loc);
            }
        }
        JsonObject events = new JsonObject();
        for (String role : EVENT_ROLES) {
            JsonArray ids = new JsonArray();
            if (u.roles.contains(role)) {
                open.forEach(i -> ids.add(str(i, "id")));
            }
            events.add(role, ids);
        }
        JsonObject permissionMap = new JsonObject();
        permissionMap.add("events", events);
        JsonObject o = new JsonObject();
        o.add("incidents", incidentsOut);
        o.add("safezones", safezones);
        o.add("orgSafezones", orgSz);
        o.add("orgPerimeters", orgPerimeters);
        o.add("inPerimeters", inPerimeters);
        o.add("inEvents", inEvents);
        o.add("userLocations", located);
        o.add("permissionMap", permissionMap);
        return o;
    }

    /** An incident over the perimeter: its polygon (high) and two rectangles around it (medium, low). */
    private JsonObject raiseIncident(User u, JsonObject perimeter, JsonObject b) {
        JsonObject i = new JsonObject();
        i.addProperty("id", newId("inc"));
        i.addProperty("organization", str(perimeter, "organizationId"));
        i.addProperty("label", str(b, "label") != null ? str(b, "label") : str(perimeter, "label"));
        i.addProperty("description", str(b, "description"));
        i.addProperty("status", "active");
        i.addProperty("isPublic", false);
        i.addProperty("parentPerimeter", str(perimeter, "id"));
        stamp(i, u);
        JsonObject high = perimeter.getAsJsonObject("geometry");
        i.add("highGeometry", high.deepCopy());
        i.add("mediumGeometry", around(high, MEDIUM_MARGIN));
        i.add("lowGeometry", around(high, LOW_MARGIN));
        i.add("updates", new JsonArray());
        JsonObject affected = new JsonObject();
        affected.addProperty("perimeterId", str(perimeter, "id"));
        JsonArray list = new JsonArray();
        list.add(affected);
        i.add("affectedPerimeters", list);
        incidents.put(str(i, "id"), i);
        return i;
    }

    /** The incidents of the user's organisations that are not over ("inactive"). */
    private List<JsonObject> openIncidents(User u) {
        List<JsonObject> rtn = new ArrayList<>();
        incidents.values().stream().filter(i -> u.orgs.contains(str(i, "organization"))
                && !"inactive".equals(str(i, "status"))).forEach(rtn::add);
        return rtn;
    }

    private JsonObject incidentFor(User u, String id) {
        JsonObject i = incidents.get(id);
        return i != null && u.orgs.contains(str(i, "organization")) ? i : null;
    }

    // -------------------------------------------------------------------------------------- geometry

    private static JsonObject point(double lat, double lng) {
        JsonObject g = new JsonObject();
        g.addProperty("type", "Point");
        JsonArray c = new JsonArray();
        c.add(lng);
        c.add(lat);
        g.add("coordinates", c);
        return g;
    }

    private static JsonObject polygon(List<double[]> ring) {
        JsonArray r = new JsonArray();
        for (double[] pt : ring) {
            JsonArray c = new JsonArray();
            c.add(pt[0]);
            c.add(pt[1]);
            r.add(c);
        }
        JsonArray rings = new JsonArray();
        rings.add(r);
        JsonObject g = new JsonObject();
        g.addProperty("type", "Polygon");
        g.add("coordinates", rings);
        return g;
    }

    /** Ring 0 of a Polygon as [lng, lat] pairs. */
    private static List<double[]> ring(JsonObject polygon) {
        List<double[]> rtn = new ArrayList<>();
        for (JsonElement e : polygon.getAsJsonArray("coordinates").get(0).getAsJsonArray()) {
            rtn.add(new double[]{e.getAsJsonArray().get(0).getAsDouble(), e.getAsJsonArray().get(1).getAsDouble()});
        }
        return rtn;
    }

    /** Point-in-polygon by ray casting over ring 0 (a Point geometry holds nothing). */
    static boolean contains(JsonObject polygon, double lat, double lng) {
        if (polygon == null || !"Polygon".equals(str(polygon, "type"))) {
            return false;
        }
        List<double[]> r = ring(polygon);
        boolean in = false;
        for (int i = 0, j = r.size() - 1; i < r.size(); j = i++) {
            double[] a = r.get(i), b = r.get(j);
            if ((a[1] > lat) != (b[1] > lat) && lng < (b[0] - a[0]) * (lat - a[1]) / (b[1] - a[1]) + a[0]) {
                in = !in;
            }
        }
        return in;
    }

    /** The polygon's bounding rectangle grown by the margin in metres. */
    private static JsonObject around(JsonObject polygon, double margin) {
        double minLng = 180, maxLng = -180, minLat = 90, maxLat = -90;
        for (double[] pt : ring(polygon)) {
            minLng = Math.min(minLng, pt[0]);
            maxLng = Math.max(maxLng, pt[0]);
            minLat = Math.min(minLat, pt[1]);
            maxLat = Math.max(maxLat, pt[1]);
        }
        double dLat = margin / 111_320.0, dLng = margin / (111_320.0 * Math.cos(Math.toRadians((minLat + maxLat) / 2)));
        return polygon(Arrays.asList(new double[]{minLng - dLng, minLat - dLat}, new double[]{maxLng + dLng, minLat - dLat},
                new double[]{maxLng + dLng, maxLat + dLat}, new double[]{minLng - dLng, maxLat + dLat},
                new double[]{minLng - dLng, minLat - dLat}));
    }

    /** A closed 24-sided ring of the given radius in metres around [lng, lat]. */
    private static JsonObject circle(double lng, double lat, double radius) {
        List<double[]> r = new ArrayList<>();
        for (int k = 0; k <= 24; k++) {
            double a = 2 * Math.PI * (k % 24) / 24;
            r.add(new double[]{lng + radius * Math.sin(a) / (111_320.0 * Math.cos(Math.toRadians(lat))),
                    lat + radius * Math.cos(a) / 111_320.0});
        }
        return polygon(r);
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    // -------------------------------------------------------------------------------------- helpers

    private boolean is(Request r, String method, String... pattern) {
        if (!r.method.equals(method) || r.path.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(r.path[i])) {
                return false;
            }
        }
        return true;
    }

    /** The JSON object body; an empty body reads as {}. */
    private static JsonObject body(Request r) {
        String s = new String(r.body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Copies the named members that the source holds and that aren't null. */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (from.has(k) && !from.get(k).isJsonNull()) {
                to.add(k, from.get(k).deepCopy());
            }
        }
    }

    private static JsonObject list(JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("count", items.size());
        o.add("items", items);
        return o;
    }

    private void stamp(JsonObject o, User by) {
        String now = now();
        if (by != null) {
            o.addProperty("createdBy", by.id);
        }
        o.addProperty("createdAt", now);
        o.addProperty("updatedAt", now);
    }

    private String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    private String now() {
        return format(new Date());
    }

    private synchronized String format(Date d) {
        return dateFormat.format(d);
    }

    /** A date as the app writes it, or epoch milliseconds. */
    private synchronized Date parse(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        try {
            return dateFormat.parse(e.getAsString());
        } catch (ParseException ex) {
            return new Date(Long.parseLong(e.getAsString()));
        }
    }

    private Reply ok(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
